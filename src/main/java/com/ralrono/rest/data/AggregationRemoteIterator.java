/*
 * Walks the result buckets of a remote grouped search one MetaDomain at a time, stamping each with
 * the group function name prefixed by "aggr:". The first fetch asks for up to 10000 groups. If the
 * reply reports a "sum_other_doc_count" above zero, the total is split into numbered partitions
 * and the request is run again, one partition per page. hasNext drives the paging through
 * loadPage, which lets init do the first fetch and moves to the next partition only after that.
 * partNr, totalParts and resources are shared state, and every change to the partition numbers is
 * also written into the cloned request's group.
 */
package com.ralrono.rest.data;

import com.ralrono.dataservice.DefaultQueryResults;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.utils.json.JsonUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregationRemoteIterator implements Iterator<MetaDomain> {

    private final SearchRequest searchRequest;
    private final String namespace;
    private final DataServiceRemote dataServiceRemote;
    private List<MetaDomain> resources = null;

    private long partNr = 0;
    private long totalParts = 0;

    private final String mdAggFunc;

    private final static Logger LOG = LoggerFactory.getLogger(AggregationRemoteIterator.class);

    public AggregationRemoteIterator( final SearchRequest searchRequest, final String namespace, final DataServiceRemote dataServiceRemote, long partNr, long totalParts) {
        this.partNr = partNr;
        this.totalParts = totalParts;
        // init and the partition updates later write size and partition settings into this
        // request's group, so they go to the result of clone() and not to the caller's object.
        this.searchRequest = searchRequest.clone();
        this.namespace = namespace;
        this.dataServiceRemote = dataServiceRemote;

        // A request needs a group with a non-blank function, and an "include" key in the group
        // params is rejected.
        if( this.searchRequest.getGroup() == null ) {
            throw new RuntimeException("No aggregation defined in the search request");
        }
        if( StringUtils.isBlank(searchRequest.getGroup().getFunc()) ) {
            throw new RuntimeException("No aggregation function has been defined within the aggregation");
        }
        if( this.searchRequest.getGroup().getParams().containsKey("include")) {
            throw new RuntimeException("The include key in the aggregation params should not be supplied for the aggregation iterator");
        }
        mdAggFunc = "aggr:"+searchRequest.getGroup().getFunc();
    }

    public AggregationRemoteIterator(final SearchRequest searchRequest, final String namespace, final DataServiceRemote dataServiceRemote) {
        this(searchRequest, namespace, dataServiceRemote, 0, 0);
    }

    @Override
    public boolean hasNext() {
        // Before the first load, resources is null. A new page is fetched only when the current
        // one is used up, and partitions that return no buckets are passed over.
        while( resources == null || resources.isEmpty() && partNr+1 < totalParts ) {
            loadPage();
        }
        // Once the loop ends, an empty list means the last partition has been read, or that the
        // first fetch returned no buckets.
        return !resources.isEmpty();
    }

    @Override
    public MetaDomain next() {
        // hasNext must have returned true first; on an empty list, remove(0) throws
        // IndexOutOfBoundsException.
        return resources.remove(0).setAggFunc(mdAggFunc);
    }

    /**
     * Both getters call init, so calling either one before iteration starts triggers the first
     * fetch, and with it the partition count.
     */
    public long getTotalPages() {
        init();
        return totalParts;
    }

    public long getCurrentPage() {
        init();
        return partNr;
    }

    /**
     * updatePartNr writes the partition params with the old total, and updateTotalParts then
     * rewrites them, so both new values are in the group only after the second call.
     */
    public void updateParts(final long partitionNr, final long partitions) {
        updatePartNr(partitionNr);
        updateTotalParts(partitions);
    }

    private void updatePartNr(final long partNr) {
        this.partNr = partNr;
        this.searchRequest.getGroup().setPartitionParams(this.partNr, this.totalParts);
    }

    private void updateTotalParts(final long totalParts) {
        this.totalParts = totalParts;
        this.searchRequest.getGroup().setPartitionParams(this.partNr, this.totalParts);
    }

    private void loadPage() {
        // When init does the first fetch, that fetch counts as this load; only later calls move on
        // to partition partNr+1, and nothing is fetched once partNr+1 reaches totalParts.
        if( !init() ) {
            final long incPartNr = partNr+1;
            if( incPartNr < totalParts ) {
                updatePartNr(incPartNr);
                try {

                    final DefaultQueryResults<MetaDomain> qr = getDataServiceRemote().search(this.namespace, this.searchRequest);
                    long otherDocCount = 0;
                    this.resources = qr.getEntities();

                    otherDocCount = getOtherDocCount(otherDocCount, qr);

                    // A partition that still reports other documents is only logged, and those
                    // documents are not fetched.
                    if( otherDocCount > 0 ) {
                        LOG.warn("Aggregation iterator found more other doc counts: "+otherDocCount+" Page: "+getCurrentPage()+"/"+getTotalPages()+" JsonSr: "+JsonUtil.toJson(searchRequest));
                    }

                } catch(final WhereoilException we) {
                    throw new RuntimeException("Error attempting to iterate aggregationr: "+we.getMessage(), we);
                }
            }
        }
    }

    /**
     * Returns true only when it has just done the first fetch because resources was still null,
     * and false when it has already run.
     */
    private boolean init() {

        if( resources == null ) {
            // for initiation we want a much larger size so we can count the actual number of items we can iterate over
            this.searchRequest.getGroup().setSize(10000);
            this.searchRequest.getGroup().setShardSize(10000);
            this.searchRequest.getGroup().setShardMinDocCount(1);

            DefaultQueryResults<MetaDomain> qr;

            // here we want to do the first fetch
            if( this.partNr == 0 && this.totalParts == 0) {
                long otherDocCount = 0;
                try {
                    qr = getDataServiceRemote().search(this.namespace, this.searchRequest);
                    otherDocCount = getOtherDocCount(otherDocCount, qr);

                    // we need to refetch
                    if( otherDocCount > 0) {
                        // if there are more than 10000 groups then we should try to split up the aggregation
                        final Double numPartsDouble = otherDocCount / (10000.0 * 0.875);
                        final long totalParts = numPartsDouble.longValue() + 1; // add an additional set for the 'other' doc count
                        // For example, 20000 other documents give 20000 / 8750 ≈ 2.29, which
                        // truncates to 2, plus 1 makes 3 partitions, and the request is rerun as
                        // partition 0 of 3.
                        updateParts(0, totalParts );
                        qr = getDataServiceRemote().search(this.namespace, this.searchRequest);
                    }

                    this.resources = qr.getEntities();

                    return true;
                } catch(final WhereoilException we) {
                    throw new RuntimeException("Error while initialising iterator: "+we.getMessage(), we);
                }
            } else {
                // we are expecting a certain part
                updateParts(this.partNr, this.totalParts);

                try {
                    // When the caller passed nonzero partition numbers, that partition is fetched
                    // directly and the other document count is not checked.
                    qr = getDataServiceRemote().search(this.namespace, this.searchRequest);

                    this.resources = qr.getEntities();

                    return true;
                } catch(final WhereoilException we) {
                    throw new RuntimeException("Error while initialising iterator: "+we.getMessage(), we);
                }
            }
        }

        return false;
    }

    /**
     * Reads "sum_other_doc_count" from the result params when it is an Integer or a Long, and
     * otherwise returns the passed-in default, which every caller sets to 0.
     */
    private long getOtherDocCount(long otherDocCount, final DefaultQueryResults<MetaDomain> qr) {
        if( qr.getParams() != null && qr.getParams().containsKey("sum_other_doc_count")) {
            Object obj = qr.getParams().get("sum_other_doc_count");
            if( obj instanceof Integer ) {
                otherDocCount = ((Integer)obj);
            }
            else if( obj instanceof  Long ) {
                otherDocCount = ((Long)obj);
            }
        }
        return otherDocCount;
    }

    public DataServiceRemote getDataServiceRemote() {
        return this.dataServiceRemote;
    }
}
