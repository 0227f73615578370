package example.tool;

import com.ralrono.rest.webtool.tool.annotation.PropertyDefinition;
import com.ralrono.rest.webtool.tool.common.oep.OepCommand;

/**
 * Crawls the OEP journal site whose first list page is oep.url into example:JournalPost entities
 * of the tool's store: every document, or in update mode (an update period in days) the documents
 * published since the start of the day that many days ago.
 */
public class OepJournalCommand extends OepCommand<ExampleTool> {

    static final String JOURNAL_CLASS = "example:JournalPost";

    @PropertyDefinition(propertyName = "oep.url", humanName = "OEP list page", required = true,
            description = "URL of the first list page of the OEP journal site")
    private String url;

    public OepJournalCommand(ExampleTool tool) {
        super(tool, JOURNAL_CLASS);
    }

    public OepJournalCommand(ExampleTool tool, int updatePeriodDays) {
        super(tool, JOURNAL_CLASS, updatePeriodDays);
    }

    @Override
    public String getName() {
        return "oep";
    }

    @Override
    public String getDescription() {
        return "Crawl the OEP journal at oep.url into " + JOURNAL_CLASS + " entities";
    }

    @Override
    protected String getUrl() {
        return url;
    }
}
