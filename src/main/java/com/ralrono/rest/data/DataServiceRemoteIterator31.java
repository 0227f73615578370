/*
 * Iterates DataServiceRemote31 search results by offset paging. Each load sets the start to the
 * number of entities already returned and the count to pageSize, then replaces the current page.
 * Every constructor loads the first page, so a search failure surfaces from the constructor as a
 * RuntimeException. hasNext and next move to the next page once pageSize entities of the current
 * one are read. Iteration ends when the position reaches the server's total or the page runs out.
 * An optional ReloginHandler allows one retry after an AUTH_3 error.
 */
package com.ralrono.rest.data;

import com.ralrono.dataservice.DefaultQueryResults;
import com.ralrono.dataservice.query.Pagination;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;

import java.util.Iterator;
import java.util.List;

public class DataServiceRemoteIterator31 implements Iterator<MetaDomain> {

    /**
     * Called before a single retry when a search fails with code AUTH_3.
     */
    public interface ReloginHandler {
        public void relogin();
    }

    private DataServiceRemote31 dataService;

    private final SearchRequest searchRequest;

    private int pageSize;

    private int totalLength = 0;

    /**
     * Entities returned so far across all pages; loadPage uses it as the next start offset.
     */
    private int currentPosition = 0;

    /**
     * Index within the current page; loadPage resets it to 0.
     */
    private int currentPagePosition = 0;

    private List<MetaDomain> resources = null;

    private ReloginHandler reloginHandler = null;

    public DataServiceRemoteIterator31(DataServiceRemote31 dataService, Query query) {
        this(dataService, query, 1000);
    }

    public DataServiceRemoteIterator31(DataServiceRemote31 dataService, Query query, int pageSize) {
        this.dataService = dataService;
        this.searchRequest = new SearchRequest();
        this.searchRequest.setQuery(query);
        this.pageSize = pageSize;
        loadPage();
    }

    public DataServiceRemoteIterator31(DataServiceRemote31 dataService, SearchRequest searchRequest, int pageSize) {
        this.dataService = dataService;
        this.searchRequest = searchRequest;
        this.pageSize = pageSize;
        loadPage();
    }

    public DataServiceRemoteIterator31(DataServiceRemote31 dataService, SearchRequest searchRequest, int pageSize, ReloginHandler reloginHandler) {
        this.dataService = dataService;
        this.searchRequest = searchRequest;
        this.pageSize = pageSize;
        this.reloginHandler = reloginHandler;
        loadPage();
    }

    /**
     * For example, with pageSize 1000, after 1000 calls to next the start is 1000 and the page
     * holds entities 1000 to 1999.
     */
    public void loadPage() {
        currentPagePosition = 0;
        Pagination pagination = searchRequest.getPagination() == null ? new Pagination() : searchRequest.getPagination();
        pagination.setStart(currentPosition);
        pagination.setCount(pageSize);
        searchRequest.setPagination(pagination);
        DefaultQueryResults<MetaDomain> results;
        try {
            results = dataService.search(searchRequest);
        } catch (WhereoilException ex) {
            // try to relogin the user
            if (reloginHandler != null && "AUTH_3".equals(ex.getCode())) {
                reloginHandler.relogin();
                try {
                    // retry the same query
                    results = dataService.search(searchRequest);
                } catch (WhereoilException e) {
                    throw new RuntimeException("An error occured while iterating", e);
                }
            } else {
                throw new RuntimeException("An error occured while iterating", ex);
            }
        }
        // The total is refreshed on every page, so a changing result set moves the end point.
        totalLength = results.getTotalLength();
        resources = results.getEntities();
    }

    public int getTotalLength() {
        return totalLength;
    }

    @Override
    public boolean hasNext() {
        if (currentPagePosition >= pageSize) {
            loadPage();
        }
        // With a total of 2500 and pageSize 1000, the third page starts at 2000 and holds 500
        // entities. After those 500, 500 is less than 1000 so no load happens, and 500 < 500 is
        // false, so hasNext ends the iteration.
        return currentPosition < totalLength && currentPagePosition < resources.size();
    }

    @Override
    public MetaDomain next() {
        // The same page change as in hasNext, for callers that do not call it first.
        if (currentPagePosition >= pageSize) {
            loadPage();
        }
        MetaDomain result = resources.get(currentPagePosition);
        currentPosition++;
        currentPagePosition++;
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        // Takes effect at the next page check and loadPage, for both the page-change threshold and
        // the request count.
        this.pageSize = pageSize;
    }
}
