/*
 * Command that deletes every stored record whose class is the command's metaclass. The namespace
 * is the metaclass prefix before the colon. It first counts the matching records with a search,
 * then deletes by the same query and logs the count. The logged number is what the search reported
 * before deletion.
 */
package com.ralrono.rest.webtool.tool.common;

import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.rest.webtool.tool.AbstractCrawlingCommand;
import com.ralrono.rest.webtool.tool.CommandProperties;
import com.ralrono.rest.webtool.tool.ExecutionContext;
import com.ralrono.rest.webtool.tool.Tool;
import com.ralrono.tool.log.Reporter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoreRemoveByMetaTypeCommand<T extends Tool> extends AbstractCrawlingCommand<T> {

    private static final Logger LOG = LoggerFactory.getLogger(StoreRemoveByMetaTypeCommand.class);
    
    public StoreRemoveByMetaTypeCommand(T tool, String metaclass) {
        super(tool, metaclass);
    }

    @Override
    public String getName() {
        return "store_remove_mt";
    }

    @Override
    public String getDescription() {
        return "Remove records from the store by metatype name - " + getMetaclass();
    }

    @Override
    protected void execute(CommandProperties properties, Reporter reporter, ExecutionContext executionContext) throws Exception {

        Query query = new Query().clas(getMetaclass());
        // Example: "abc:Well" gives namespace "abc". Without a colon, substringBefore returns the
        // whole metaclass.
        String namespace = StringUtils.substringBefore(getMetaclass(), ":");
        // Counted before the delete because the same query matches nothing afterwards.
        int count = getDataService().search(namespace, new SearchRequest(query)).getTotalLength();
        getDataService().deleteMetadataEntities(namespace, query, true);

        LOG.info("Removed " + count + " records from " + getMetaclass());
    }

}
