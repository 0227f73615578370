/*
 * Holds the state that all worker threads share. Domains come first from a local retry queue, then
 * from a remote iterator obtained from the config supplier, and the iterator is recreated once if
 * a read fails. Processed domains are buffered and saved in batches through the config's consumer,
 * and progress is reported against the iterator's total length. Polling is serialized on one lock
 * and the save buffer on another, while workers post status codes to the message queue.
 */
package com.ralrono.rest.webtool.content.index.impl;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.data.DataServiceRemoteIterator;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.webtool.content.index.ContentIndexConfig;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

class GlobalContext {
	private static final Logger LOG = LoggerFactory.getLogger(GlobalContext.class);
	
	/** Entities to process */
	private final Queue<MetaDomain> indexQueue = new ConcurrentLinkedQueue<>();
	
	private final String runId;
	
	/**
	 * Unbounded, so offer from a worker does not block.
	 */
	private final BlockingQueue<Message> messageQueue = new LinkedBlockingQueue<>();
	
	private final AtomicInteger processedCount = new AtomicInteger(0);
	
	private final Set<MetaDomain> metaDomainBuffer = ConcurrentHashMap.newKeySet();
	private final AtomicLong lastBufferTime = new AtomicLong(0);
	
	private final Map<String, String> extensionToReaderVersion;
	private final OkHttpClient okHttpClient;
	private final ContentIndexConfig config;
	/**
	 * Stays -1 until the first remote domain arrives. It is volatile because processDomain reads
	 * it without holding the poll lock.
	 */
	private volatile int totalCount = -1;
	
	private DataServiceRemoteIterator dataServiceRemoteIterator = null;
	
	/**
	 * Property key for the per-domain retry counter. processDomain removes it before buffering, so
	 * it is not saved.
	 */
	public static final String RETRY_COUNT = "tool_ci_retry_count";
	
	public GlobalContext(final OkHttpClient okHttpClient, final Map<String, String> extensionToReaderVersion, final ContentIndexConfig config) {
		this.config = config;
		// MDC is thread-local, so this captures the runId of the thread that constructs the
		// context.
		runId = MDC.get("runId");
		
		this.okHttpClient = okHttpClient;
		this.extensionToReaderVersion = extensionToReaderVersion;
	}
	
	public ContentIndexConfig getConfig() {
		return config;
	}
	
	public boolean streamContent(InputStream inputStream, MetaDomain domain, long contentSize) throws WhereoilException {
		return config.getContentStreamer().streamContent(inputStream, domain, contentSize);
	}
	
	public OkHttpClient getOkHttpClient() {
		return okHttpClient;
	}
	
	public String getContentIndexingUrl() {
		return config.getContentIndexingUrl();
	}
	
	public String getContentIndexingTicket() {
		return config.getTicket();
	}
	
	public int getMaxThreadCount() {
		return config.getContentIndexingMaxThreadsCount();
	}
	
	public double getMaxServerLoad() {
		return config.getContentIndexingMaxServerLoad();
	}
	
	public Map<String, String> getExtensionToReaderVersion() {
		return extensionToReaderVersion;
	}
	
	public BlockingQueue<Message> getMessageQueue() {
		return messageQueue;
	}

	public String getRunId() {
		return runId;
	}
	
	public int getTotalCountToProcess() {
		return totalCount;
	}
	
	/**
	 * Once the iterator is exhausted, no further remote calls are made. Requeued domains are still
	 * returned because the queue is checked first.
	 */
	private boolean finished = false;
	private final Object POLL_SYNC_OBJECT = new Object();
	public MetaDomain pollMetaDomain() {
		synchronized (POLL_SYNC_OBJECT) {
			if (!indexQueue.isEmpty()) {
				return indexQueue.poll();
			}
			
			if (finished) {
				return null;
			}
			
			// The iterator is created lazily on the first poll that finds the local queue empty.
			if (dataServiceRemoteIterator == null) {
				dataServiceRemoteIterator = config.getDomainsSupplier().get();
			}
			
			try {
				return poll();
			} catch (Exception e) {
				//probably scroll was expired
				LOG.warn("Probably scroll was expired, trying to refresh", e);
				
				dataServiceRemoteIterator = config.getDomainsSupplier().get();
				
				// This second attempt is not guarded, so a second failure propagates to the
				// worker. totalCount keeps its earlier value.
				return poll();
			}
		}
	}
	
	private MetaDomain poll() {
		if (dataServiceRemoteIterator.hasNext()) {
			MetaDomain d = dataServiceRemoteIterator.next();
			
			if (totalCount == -1) {
				totalCount = dataServiceRemoteIterator.getTotalLength();
				LOG.info("To process: " + totalCount);
			}
			return d;
		} else {
			finished = true;
			return null;
		}
	}
	
	public void backToQueue(MetaDomain metaDomain) {
		indexQueue.offer(metaDomain);
	}
	
	private final Object WRS_LOCK_WRITE = new Object();

	/**
	 * Example: when the count reaches 300 of a total of 1200, progress is (100*300)/1200 = 25%.
	 * Reports happen only on multiples of 100.
	 */
	public void processDomain(final MetaDomain domain) throws WhereoilException {
		synchronized (WRS_LOCK_WRITE) {
			domain.getProperties().remove(RETRY_COUNT);
			metaDomainBuffer.add(domain);
		}
		
		final int processed = processedCount.incrementAndGet();
		
		if (processed % 100 == 0) {
			final int progress = (100 * processed) / getTotalCountToProcess();
			if (config.getProgressTracker() != null) {
				config.getProgressTracker().onProgress(progress);
			}
			LOG.info("Processed " + processed + "/" + getTotalCountToProcess() + " (" + progress
					+ "%) entities");
		}

		flushIfNeeded();
	}
	
	/**
	 * Saves whatever is buffered regardless of the thresholds, while holding the lock for the
	 * whole save.
	 */
	public void flush() throws WhereoilException {
		synchronized (WRS_LOCK_WRITE) {
			if (!metaDomainBuffer.isEmpty()) {
				config.getDomainsConsumer().saveToWrs(metaDomainBuffer);
				
				metaDomainBuffer.clear();
				lastBufferTime.set(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Flushes at 250 buffered domains, more than 5 * 1024 * 1024 = 5242880 content characters, or
	 * 5 minutes since the last flush. Because lastBufferTime starts at 0, the first call flushes.
	 * The buffer is copied and cleared under the lock, while the save runs outside it; a failed
	 * save puts the copy back.
	 */
	private void flushIfNeeded() throws WhereoilException {
		Set<MetaDomain> toWrs;
		
		synchronized (WRS_LOCK_WRITE) {
			if (metaDomainBuffer.size() >= 250 || sizeSum(metaDomainBuffer) > (5 * 1024 * 1024)
					|| (System.currentTimeMillis() - lastBufferTime.get() > TimeUnit.MINUTES
							.toMillis(5))) {
				toWrs = new HashSet<>(metaDomainBuffer);
				metaDomainBuffer.clear();
			} else {
				return;
			}
		}
		
		try {
			config.getDomainsConsumer().saveToWrs(toWrs);
		} catch (WhereoilException e) {
			metaDomainBuffer.addAll(toWrs);
			throw e;
		}
		lastBufferTime.set(System.currentTimeMillis());
	}
	
	private long sizeSum(final Set<MetaDomain> metaDomains) {
		// StringUtils.length counts a null content as 0, so domains without content add nothing to
		// the size threshold.
		return metaDomains.stream().mapToLong(d -> StringUtils.length(d.getContent())).sum();
	}
	
}
