/*
 * Iterates all entities matching a search through scroll requests to DataServiceRemote, which
 * takes the namespace on each call. The constructor rejects aggregations and forces scroll mode
 * with start 0 and count pageSize. Pages load lazily in hasNext and getTotalLength: each load
 * sends the stored scroll id, stores the returned one, and adds entities to a buffer that next
 * consumes from the front. An empty page stops all further loads, and close releases a scroll that
 * is still open.
 */
package com.ralrono.rest.data;

import com.ralrono.dataservice.DefaultQueryResults;
import com.ralrono.dataservice.query.Pagination;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.Scroll;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.utils.json.JsonUtil;

import java.io.Closeable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataServiceRemoteIterator implements Iterator<MetaDomain>, Closeable {

    private final static Logger LOG = LoggerFactory.getLogger(DataServiceRemoteIterator.class);

    private DataServiceRemote dataService;

    private final SearchRequest searchRequest;

    private int pageSize;

    private int totalLength = 0;

    /**
     * Set when a load returns no entities. From then on loadPage returns at once, so the iteration
     * is finished for good.
     */
    private boolean previousLoadEmpty = false;

    private List<MetaDomain> resources = null;

    private String namespace;

    /**
     * Epoch milliseconds after which hasNext reloads even while entities are still buffered.
     */
    private long nextForcedLoadPage = 0L;

    /**
     * 90 * 60 * 1000 = 5,400,000 ms.
     */
    private final long refreshTimeLimit = 90 * 60 * 1000; // 90min;

    public DataServiceRemoteIterator(DataServiceRemote dataService, Query query, String namespace) {
        this(dataService, query, 1000, namespace);
    }

    public DataServiceRemoteIterator(DataServiceRemote dataService, Query query, int pageSize, String namespace) {
        this(dataService, new SearchRequest(query), pageSize, namespace);
    }

    public DataServiceRemoteIterator(DataServiceRemote dataService, SearchRequest searchRequest, int pageSize, String namespace) {
        this.dataService = dataService;
        this.searchRequest = searchRequest;
        this.pageSize = pageSize;
        this.namespace = namespace;

        if (StringUtils.isNotBlank(searchRequest.getUniqueTermsPropName()) || searchRequest.getGroup() != null) {
            throw new RuntimeException("Aggregations are not supported by DataServiceRemoteIterator");
        }

        // A missing Scroll is created with scroll on. An existing Scroll that was off is switched
        // on and its id cleared, so the first request opens a new scroll.
        if (searchRequest.getScrollObj() == null) {
            this.searchRequest.setScrollObj((new Scroll()).setScroll(true));
        } else if (!searchRequest.getScrollObj().isScroll()) {
            this.searchRequest.setScroll(true);
            this.searchRequest.getScrollObj().setScrollId(null);
        }

        // Start stays 0, because the scroll id, not the offset, moves through the results.
        Pagination pagination = this.searchRequest.getPagination() == null ? new Pagination() : this.searchRequest.getPagination();
        pagination.setStart(0);
        pagination.setCount(pageSize);
        this.searchRequest.setPagination(pagination);
    }

    private void loadPage() {
        if (previousLoadEmpty) {
            return;
        }
        // force the next reload after 1H30min
        this.nextForcedLoadPage = System.currentTimeMillis() + refreshTimeLimit;
        DefaultQueryResults<MetaDomain> qr;
        try {
            qr = dataService.search(namespace, searchRequest);
        } catch (WhereoilException ex) {
            throw new RuntimeException("An error occurred while iterating", ex);
        }
        this.totalLength = qr.getTotalLength();
        // A buffer that is null or empty is replaced. On a timed reload with entities still left,
        // the new page is appended, so the buffer can grow past pageSize.
        if (this.resources == null || this.resources.isEmpty()) {
            this.resources = qr.getEntities();
        } else {
            this.resources.addAll(qr.getEntities());
        }
        this.previousLoadEmpty = qr.getEntities().isEmpty();
        // Get ScrollId
        this.searchRequest.getScrollObj().setScrollId(qr.getScrollId());
    }

    /**
     * Loads the first page if none has been loaded yet; after that it returns the total from the
     * latest page.
     */
    public int getTotalLength() {
        if (resources == null) {
            loadPage();
        }
        return totalLength;
    }

    @Override
    public boolean hasNext() {
        // load when empty, and also every 1H30min
        if (this.resources == null || this.resources.isEmpty() || this.nextForcedLoadPage < System.currentTimeMillis()) {
            loadPage();
        }
        return !resources.isEmpty();
    }

    @Override
    public MetaDomain next() {
        // Relies on hasNext having loaded the buffer: List.remove(0) throws
        // IndexOutOfBoundsException on an empty buffer, and a buffer never loaded is still null.
        return resources.remove(0);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        // Only the stored field changes; the request's count was set in the constructor.
        this.pageSize = pageSize;
    }

    @Override
    public void close() {
        // Runs only while the scroll is not exhausted and has an id. A failure is logged, not
        // thrown. The Scroll is then set to null, so a second close does nothing.
        if (!previousLoadEmpty
                && searchRequest.getScrollObj() != null
                && StringUtils.isNotBlank(searchRequest.getScrollObj().getScrollId())) {
            try {
                //Close the Scroll
                dataService.closeScroll(namespace, searchRequest.getScrollObj().getScrollId());
            } catch (WhereoilException e) {
                LOG.warn("Exception closing Scroll " + JsonUtil.toJson(searchRequest), e);
            } finally {
                searchRequest.setScrollObj(null);
            }
        }
    }
}
