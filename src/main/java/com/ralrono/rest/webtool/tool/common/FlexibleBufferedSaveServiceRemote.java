/*
 * Batches entities for a remote data service into two concurrent sets, one for register and one
 * for patch. When either set reaches the current buffer size, the whole set is sent in one call
 * while its lock is held. After each successful call the shared size adapts to how long the call
 * took. A patch failing on a missing document drops that record and retries the rest, a call
 * failing after 120 seconds or more is split into four parts and retried, and any other failure
 * propagates. flush sends whatever remains, and counters total the records sent and time spent.
 */
package com.ralrono.rest.webtool.tool.common;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.exception.WhereoilException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlexibleBufferedSaveServiceRemote {

    private final int maxBufferSize;
    private final int defaultBufferSize;
    /**
     * Step by which the buffer size grows or shrinks after a slow or fast call.
     */
    private final int bufferStep = 5;

    //after this time, the save buffer is split in 4 and the operation is reattempted
    private final long esExactTimeoutExceptionMs = 120000L;
    //for every request above this time (in ms), reduce buffer size by bufferStep
    private final long decreaseBufferIfAboveMs = 25000L;
    //for every request below this time (in ms), increase buffer size by bufferStep
    private final long increaseBufferIfBelowMs = 15000L;

    private AtomicLong timeSpentRegister = new AtomicLong(0);
    private AtomicLong timeSpentPatch = new AtomicLong(0);
    private AtomicLong recordsPatched = new AtomicLong(0);
    private AtomicLong recordsRegistered = new AtomicLong(0);


    private final DataServiceRemote dataServiceRemote;
    private final String namespace;

    /**
     * One size shared by both buffers, so a slow patch also shrinks the register batch size.
     */
    private AtomicInteger bufferSize;
    /**
     * Backed by ConcurrentHashMap, so entities carry no insertion order and equal entities
     * collapse into one.
     */
    private final Set<MetaDomain> saveBuffer;
    private final Set<MetaDomain> patchBuffer;

    private final AtomicInteger bufferSplitByTimeoutException;

    private static final Logger LOG = LoggerFactory.getLogger(FlexibleBufferedSaveServiceRemote.class);

    public FlexibleBufferedSaveServiceRemote(DataServiceRemote dataServiceRemote, String namespace) {
        // With 250 as both default and maximum, the size can shrink below 250 but never grow
        // beyond it.
        this(dataServiceRemote, namespace, 250, 250);
    }

    public FlexibleBufferedSaveServiceRemote(DataServiceRemote dataServiceRemote, String namespace, int defaultBufferSize, int maxBufferSize) {
        // The size starts at defaultBufferSize, as it does again after resetBufferSize.
        this.bufferSize = new AtomicInteger(defaultBufferSize);
        this.saveBuffer = ConcurrentHashMap.newKeySet();
        this.patchBuffer = ConcurrentHashMap.newKeySet();
        this.bufferSplitByTimeoutException = new AtomicInteger();
        this.defaultBufferSize = defaultBufferSize;
        // Example: default 500 with maximum 100 gives a maximum of 500, so the starting size is
        // always reachable.
        this.maxBufferSize = Math.max(defaultBufferSize, maxBufferSize);

        this.dataServiceRemote = dataServiceRemote;
        this.namespace = namespace;
    }

    public void registerEntity(MetaDomain d) throws WhereoilException {
        synchronized (saveBuffer){
            saveBuffer.add(d);
        }
        flushSaveIfNeeded();
    }

    public void registerEntities(Collection<MetaDomain> domains) throws WhereoilException {
        synchronized (saveBuffer){
            saveBuffer.addAll(domains);
        }
        flushSaveIfNeeded();
    }

    public void registerEntities(MetaDomain... domains) throws WhereoilException {
        registerEntities(Arrays.asList(domains));
    }

    public void patchEntity(MetaDomain d) throws WhereoilException {
        synchronized (patchBuffer){
            patchBuffer.add(d);
        }
        flushPatchIfNeeded();
    }

    public void patchEntities(MetaDomain... domains) throws WhereoilException {
        patchEntities(Arrays.asList(domains));
    }
    public void patchEntities(Collection<MetaDomain> domains) throws WhereoilException {
        synchronized (patchBuffer){
            patchBuffer.addAll(domains);
        }
        flushPatchIfNeeded();
    }

    private void flushPatchIfNeeded() throws WhereoilException {
        synchronized (patchBuffer){
            // The check runs in a separate lock block from the add, so other threads' additions
            // made in between are sent too.
            if (patchBuffer.size() >= bufferSize.get()) {
                saveDomains(namespace, patchBuffer, false);
            }
        }
    }

    private void flushSaveIfNeeded() throws WhereoilException {
        synchronized (saveBuffer){
            if (saveBuffer.size() >= bufferSize.get()) {
                saveDomains(namespace, saveBuffer, true);
            }
        }
    }

    /**
     * Register buffer first, then patch buffer. Each is handled under its own lock, and an empty
     * buffer makes no remote call.
     */
    public void flush() throws WhereoilException {
        synchronized (saveBuffer){
            if (!saveBuffer.isEmpty()) {
                saveDomains(namespace, saveBuffer, true);
            }
        }
        synchronized (patchBuffer){
            if (!patchBuffer.isEmpty()) {
                saveDomains(namespace, patchBuffer, false);
            }
        }
    }

    private void saveDomains(String namespace, Set<MetaDomain> domainsToSave, boolean register) throws WhereoilException {
        long start = System.currentTimeMillis();
        try {
            if(register){
                // The live buffer is passed and cleared only after success, so a propagated
                // failure leaves its records buffered.
                dataServiceRemote.registerEntities(namespace, domainsToSave, true);
                this.recordsRegistered.addAndGet(domainsToSave.size());
                domainsToSave.clear();
            } else {
                dataServiceRemote.patchEntities(namespace, domainsToSave, true);
                this.recordsPatched.addAndGet(domainsToSave.size());
                domainsToSave.clear();
            }
        }catch(Exception ex){
            //compensate for a DocumentMissingException: drop the missing record and retry the rest
            if(!register && ex instanceof WhereoilException && StringUtils.isNotBlank(ex.getMessage())
                    && ex.getMessage().contains("DocumentMissingException[[_doc]")){
                // The URI is taken from between "[_doc][" and "]". Only the first record with that
                // URI is dropped before the rest is retried. Each further missing document starts
                // another round. If no record has that URI, the failure propagates.
                String uri = StringUtils.substringBetween(ex.getMessage(),"[_doc][","]");
                Iterator<MetaDomain> itMd = domainsToSave.iterator();
                boolean dropped = false;
                while(itMd.hasNext()){
                    MetaDomain md = itMd.next();
                    if(md.getUri().equals(uri)){
                        itMd.remove();
                        dropped = true;
                        break;
                    }
                }
                if(!dropped) throw ex;
                // The retry measures its own time and adjusts the size itself, so this attempt
                // returns without recording time.
                saveDomains(namespace, domainsToSave, register);
                return;
            }
            // Time spent on failed calls is counted in the totals as well.
            long msRequest = System.currentTimeMillis() - start;
            if(register) timeSpentRegister.addAndGet(msRequest); else timeSpentPatch.addAndGet(msRequest);
            if(msRequest >= esExactTimeoutExceptionMs){
                try {
                    // Waits five seconds before retrying the smaller parts. An interruption is
                    // only logged, and the split still goes ahead.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    LOG.warn("Exception sleeping");
                }
                bufferSplitByTimeoutException.incrementAndGet();
                LOG.warn("Timeout exception was hit attempting to save a buffer of " + domainsToSave.size() + " records to the" + " " + namespace + " ns", ex);
                // A single record cannot be split, so its timeout propagates.
                if(domainsToSave.size() == 1){
                    throw ex;
                }
                Set<MetaDomain> bufferOne = new LinkedHashSet<>();
                Set<MetaDomain> bufferTwo = new LinkedHashSet<>();
                Set<MetaDomain> bufferThree = new LinkedHashSet<>();
                Set<MetaDomain> bufferFour = new LinkedHashSet<>();
                // Each record goes to the first part not larger than the next part. 10 records
                // split 4, 3, 2, 1, and 4 records split 2, 1, 1, 0.
                for(MetaDomain md : domainsToSave){
                    if(bufferOne.size() <= bufferTwo.size()) bufferOne.add(md);
                    else if (bufferTwo.size() <= bufferThree.size()) bufferTwo.add(md);
                    else if (bufferThree.size() <= bufferFour.size()) bufferThree.add(md);
                    else bufferFour.add(md);
                }
                // The shared size drops to the first part's size, for example 4 after splitting
                // 10. The recursive saves then adjust it further.
                bufferSize.set(bufferOne.size());
                saveDomains(namespace, bufferOne, register);
                saveDomains(namespace, bufferTwo, register);
                saveDomains(namespace, bufferThree, register);
                saveDomains(namespace, bufferFour, register);
                // Reached only if all four parts were saved without a propagated failure.
                domainsToSave.clear();
                return;
            }
            throw ex;
        }
        long msRequest = System.currentTimeMillis() - start;
        if(register) timeSpentRegister.addAndGet(msRequest); else timeSpentPatch.addAndGet(msRequest);
        // Example: size 250 with a 30-second call drops to 245, size 3 drops to 2, and size 1
        // stays 1. A call under 15 seconds at size 248 rises to 250, capped at the maximum. Calls
        // between 15 and 25 seconds leave the size unchanged.
        if (msRequest > decreaseBufferIfAboveMs) {
            if (bufferSize.get() > bufferStep) {
                bufferSize.addAndGet(-bufferStep);
            } else if (bufferSize.get() > 1) {
                bufferSize.addAndGet(-1);
            }
        } else if (maxBufferSize > bufferSize.get() && msRequest < increaseBufferIfBelowMs) {
            int newBufferValue = bufferSize.get() + bufferStep;
            if(newBufferValue > maxBufferSize) newBufferValue = maxBufferSize;
            bufferSize.set(newBufferValue);
        }
    }

    /**
     * Restores the starting size, undoing any shrinking or splitting.
     */
    public void resetBufferSize(){
        bufferSize.set(defaultBufferSize);
    }

    public long getRecordsPatched(){
        return recordsPatched.get();
    }

    public long getTimeSpentPatching(){
        return timeSpentPatch.get();
    }

    public long getRecordsRegistered(){
        return recordsRegistered.get();
    }

    public long getTimeSpentRegistering(){
        return timeSpentRegister.get();
    }

    /**
     * Current batch threshold shared by register and patch flushes.
     */
    public long getCurrentBufferSize(){
        return bufferSize.get();
    }

    public String getNamespace() {
        return namespace;
    }

}
