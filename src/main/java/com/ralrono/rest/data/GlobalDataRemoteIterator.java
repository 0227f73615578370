/*
 * Walks the search results of several namespaces as one stream of MetaDomain entries, with one
 * DataServiceRemoteIterator per namespace. The first call to init, hasNext, next or a length
 * getter builds those iterators in parallel, records their counts and keeps only namespaces that
 * have results. Iteration then drains the namespaces one after another, dropping each one once it
 * has no more entries, so the iterator is exhausted when the map is empty. close releases
 * whichever per-namespace iterators are still held.
 */
package com.ralrono.rest.data;

import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.schema.SchemaServiceRemote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

/**
 * Remote GlobalDataService iterator.
 */
public class GlobalDataRemoteIterator implements Iterator<MetaDomain>, AutoCloseable {

    /**
     * Namespaces to search; when left empty, init fills it from the schema service.
     */
    private Queue<String> namespaces = new LinkedList<>();
    private SchemaServiceRemote schemaServiceRemote;
    private final DataServiceRemote dataServiceRemote;
    private final SearchRequest originalSearchRequest;
    private final int pageSize;
    /**
     * Stays null until init finishes without error, so it doubles as the "already initialised"
     * flag and a failed attempt is retried on the next call.
     */
    private Map<String, Integer> totalLengthByNamespace;
    /**
     * Sum of the int counts kept as a long, so many large namespaces cannot overflow it.
     */
    private long totalLength = 0;
    /**
     * Number of parallel rails used by init; changing it after init has run has no effect.
     */
    private int paralel = 4;
    /**
     * Holds only namespaces with at least one result; next always reads from the first key and
     * removes it once that iterator is exhausted.
     */
    private Map<String, DataServiceRemoteIterator> iteratorByNamespace = new LinkedHashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger(GlobalDataRemoteIterator.class);


    public GlobalDataRemoteIterator(DataServiceRemote dataServiceRemote, SearchRequest searchRequest, SchemaServiceRemote schemaServiceRemote, int pageSize) {
        this(dataServiceRemote, searchRequest, schemaServiceRemote, null, pageSize);
    }


    /**
     * A null set means every namespace known to the schema service is searched once init runs.
     */
    public GlobalDataRemoteIterator(DataServiceRemote dataServiceRemote, SearchRequest searchRequest, SchemaServiceRemote schemaServiceRemote, Set<String> namespaces, int pageSize) {
        this.dataServiceRemote = dataServiceRemote;
        this.schemaServiceRemote = schemaServiceRemote;
        this.originalSearchRequest = searchRequest;        
        this.pageSize = pageSize;
        if (namespaces != null) {
            this.namespaces.addAll(namespaces);
        }
    }


    /**
     * Synchronized so concurrent first calls build the iterators only once; every public accessor
     * calls this before reading state.
     */
    synchronized
    public void init() throws WhereoilException {

        if(totalLengthByNamespace == null) {

            Map<String, Integer> result = new HashMap<>();
            // A failed earlier attempt may have left iterators and counts behind: release them.
            iteratorByNamespace.forEach(this::closeIterator);
            iteratorByNamespace.clear();
            totalLength = 0;

            if (namespaces.isEmpty()) {
                if (schemaServiceRemote == null) {
                    throw new RuntimeException("No namespaces defined and SchemaServiceRemote is null");
                }
                namespaces.addAll(schemaServiceRemote.getNamespaces().keySet());
            }

            // Each namespace gets its own clone of the request so parallel iterators never share a
            // mutable query; counts of zero are filtered out here.
            Flux.fromIterable(namespaces)
                .parallel(getParalel()).runOn(Schedulers.parallel())
                .flatMap(ns -> {
                    DataServiceRemoteIterator dsit = new DataServiceRemoteIterator(dataServiceRemote, originalSearchRequest.clone(), pageSize, ns);                    
                    if (dsit.getTotalLength() > 0) 
                        return Flux.just(Pair.of(ns, dsit));
                    
                    return Flux.empty();
                })
                .sequential()
                .doOnNext(pair -> result.put(pair.getKey(), pair.getValue().getTotalLength()))
                .doOnNext(pair -> iteratorByNamespace.put(pair.getKey(), pair.getValue()))
                .doOnNext(pair -> totalLength += pair.getRight().getTotalLength())
                .then()
                .block();

            this.totalLengthByNamespace = result;
        }
    }


    public long getTotalLength() throws WhereoilException {

        init();

        return totalLength;
    }


    public int getTotalLengthByNamespace(String namespace) throws WhereoilException {

        init();

        // Unknown namespaces and those with zero results both give 0, because only non-empty ones
        // were recorded.
        return totalLengthByNamespace.getOrDefault(namespace, 0);
    }


    /**
     * Initialisation errors are rethrown unchecked because Iterator methods cannot declare checked
     * exceptions.
     */
    @Override
    public boolean hasNext() {

        try {
            init();
        } catch (WhereoilException e) {
            throw new RuntimeException("Exception during initialisation: " + e.getMessage(), e);
        }

        return !iteratorByNamespace.isEmpty();
    }


    @Override
    public MetaDomain next() {

        try {
            init();
        } catch (WhereoilException e) {
            throw new RuntimeException("Exception during initialisation: " + e.getMessage(), e);
        }

        // Always takes the first remaining namespace, so entries of one namespace are returned
        // before moving to the next.
        String namespace = iteratorByNamespace.keySet().stream().findFirst().orElseThrow(() -> new RuntimeException("No more elements to iterate through"));
        
        DataServiceRemoteIterator dsit = iteratorByNamespace.get(namespace);

        MetaDomain md = dsit.next();
        // Removing the exhausted namespace right away is what lets hasNext rely only on whether
        // the map is empty.
        if (!dsit.hasNext()) {
            iteratorByNamespace.remove(namespace);
        }

        return md;
    }


    /**
     * Tries to close every held iterator even after one fails, then reports all failed namespaces
     * together, e.g. "GDSIT_01" with "ns1,ns3".
     */
    @Override
    public void close() throws Exception {

        List<String> failedClose = new ArrayList<>();

        for (Map.Entry<String, DataServiceRemoteIterator> entry : iteratorByNamespace.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Exception e) {
                failedClose.add(entry.getKey());                
                LOG.warn("Unable to close DataServiceRemoteIterator for ns: " + entry.getKey());
            }
        }

        if (!failedClose.isEmpty()) {
            throw new WhereoilException("GDSIT_01", "Could not close resources for: " + String.join(",", failedClose));
        }
    }


    /**
     * Used during re-initialisation, where a failed close is only logged so the rebuild can go on.
     */
    private void closeIterator(String namespace, DataServiceRemoteIterator dsit) {
        try {
            dsit.close();
        } catch (Exception e) {
            LOG.warn("Unable to close DataServiceRemoteIterator for ns: " + namespace);
        }
    }


    public int getParalel() {
        return paralel;
    }


    /**
     * Returns this so it can be chained before the first call that triggers init.
     */
    public GlobalDataRemoteIterator setParalel(int paralel) {
        this.paralel = paralel;
        return this;
    }
}
