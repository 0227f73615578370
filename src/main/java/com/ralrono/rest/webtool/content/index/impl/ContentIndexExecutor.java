/*
 * Runs one indexing worker. It pulls domains from the shared GlobalContext and tries up to three
 * content sources in a fixed order: the configured stream function, then the configured path
 * function, then the download service. Each indexed domain goes to GlobalContext.processDomain for
 * batched saving. Outcomes are posted as Message codes on the shared message queue. Server errors
 * lead to requeueing, pausing or stopping, and another thread can end the loop through
 * stopThread().
 */
package com.ralrono.rest.webtool.content.index.impl;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.MDC;

/**
 * Worker that takes domains from the shared context until none are left, a stop is requested or a
 * critical error occurs. Every exit path ends by posting THREAD_STOPPED.
 */
class ContentIndexExecutor extends ContentIndex implements Runnable {
	

	/**
	 * Atomic so that a stopThread() call from another thread is seen by the loop. run() resets it
	 * to false on entry, so a stop set before run starts has no effect.
	 */
	private final AtomicBoolean stopThread = new AtomicBoolean(false);
	private final GlobalContext globalContext;
	
	public ContentIndexExecutor(final GlobalContext globalContext) {
		this.globalContext = globalContext;
	}
	
	/**
	 * The message carries this worker, so whoever reads the queue can tell which thread posted the
	 * code.
	 */
	private void message(int code) {
		globalContext.getMessageQueue().offer(new Message(this, code));
	}
	
	private void processDomain(final MetaDomain metaDomain) throws WhereoilException {
		globalContext.processDomain(metaDomain);
	}
	
	public void stopThread() {
		stopThread.set(true);
	}
	
	private boolean isUseThreadsLoadBalancing() {
		return globalContext.getConfig().isUseThreadsLoadBalancing();
	}
	
	@Override
	public void run() {
		LOG.info("Running new thread...");
		// MDC is thread-local, so the runId that GlobalContext captured on the creating thread is
		// copied into this worker's log context.
		MDC.put("runId", globalContext.getRunId());
		stopThread.set(false);
		int retryCount = 0;
		MetaDomain domain;
		
		try {
			while (!stopThread.get()) {
				// Domains put back on the queue by any worker come out before new ones from the
				// remote iterator.
				domain = globalContext.pollMetaDomain();
				
				if (domain == null) {
					// nothing left to process
					message(MessageCode.DONE);
					break;
				}
				
				try {
					boolean processed = false;
					boolean attemptNextStrategy = true;
					
					// Once a source function returns a non-null value, the later sources are
					// skipped, even if indexing then returns false.
					if (globalContext.getConfig().getComputeDomainInputStream() != null) {
						InputStream inputStream = globalContext.getConfig().getComputeDomainInputStream().apply(domain);
						if (inputStream != null) {
							attemptNextStrategy = false;
							// Try-with-resources on an existing variable closes the stream after
							// indexing, including when indexing throws.
							try (inputStream) {
								processed = indexMetaDomain(inputStream, domain, globalContext.getExtensionToReaderVersion(),
										globalContext.getOkHttpClient(), globalContext.getConfig());
							}
						}
					}
					
					if (attemptNextStrategy) {
						if (globalContext.getConfig().getComputeDomainPath() != null) {
							Path p = globalContext.getConfig().getComputeDomainPath().apply(domain);
							if (p != null) {
								attemptNextStrategy = false;
								
								processed = indexMetaDomain(p, domain, globalContext.getExtensionToReaderVersion(),
										globalContext.getOkHttpClient(), globalContext.getConfig());
							}
						}
					}
					
					// The download service is reached only when neither function is configured or
					// each configured one returned null.
					if (attemptNextStrategy) {
						processed = indexMetaDomainUsingDownloadService(domain,
								globalContext.getExtensionToReaderVersion(), globalContext.getOkHttpClient(),
								globalContext.getConfig());
					}
					
					if (processed) {
						processDomain(domain);
						// Counts consecutive ERROR_CODE_FROM_SERVER and SOCKET_EXCEPTION failures
						// across domains, so it resets only after a success.
						retryCount = 0;
					} else {
						LOG.info("Skipped domain " + domain);
					}
					
				} catch (CriticalException e) {
					LOG.warn("Critical Exception", e);
					message(e.getCode());
					
					stopThread.set(true);
				} catch (NonCriticalException e) {
					switch (e.getCode()) {
					// too many requests
					case MessageCode.TOO_MANY_REQUESTS:
						message(MessageCode.TOO_MANY_REQUESTS);
						
						// The domain is requeued before this worker stops or sleeps, so another
						// worker can retry it.
						globalContext.backToQueue(domain);
						
						// With load balancing on, ending this worker is what lowers the thread
						// count. An interrupt during the sleep escapes to the outer catch and
						// posts HALT.
						if (isUseThreadsLoadBalancing()) {
							LOG.error("Too many requests, decreasing the number of threads...");
							stopThread.set(true);
						} else {
							LOG.error("Too many requests, pause the thread for 10 sec...");
							Thread.sleep(10 * 1000);
						}
						
						break;
					case MessageCode.ERROR_CODE_FROM_SERVER:
					case MessageCode.SOCKET_EXCEPTION:
						globalContext.backToQueue(domain);
						
						// The counter is incremented before the check, so 11 retries with 5 s
						// pauses are allowed. The 12th failure stops the thread.
						if (++retryCount > 11) {
							LOG.error("Maximum retry count reached.");
							message(e.getCode());
							stopThread.set(true);
							
							break;
						}
						
						LOG.error("Pause the thread for 5 sec.");
						Thread.sleep(5 * 1000);
						break;
					// Other codes use a per-domain retry count stored on the domain, not the
					// shared retryCount.
					default:
						LOG.warn("Unexpected NonCriticalException: "
								+ domain.getStringProperty("kmeta:ResourcePath"), e);
						
						this.retryAndBackToQueue(domain);
						break;
					}
				}
			}
		} catch (InterruptedException e) {
			LOG.warn("Interrupted Exception", e);
			message(MessageCode.HALT);
		} catch (Throwable e) {
			LOG.error("Unexpected Exception", e);
			message(MessageCode.HALT);
		}

		// Always reached, so THREAD_STOPPED follows any error message posted above.
		stopThread.set(true);
		message(MessageCode.THREAD_STOPPED);
		LOG.info("Thread stopped.");
	}
	
	/**
	 * The counter on the domain goes null→0, then 1, 2 and 3 on successive failures. A fourth
	 * failure (count already 3) marks the domain as skipped and saves it instead of requeueing it,
	 * and processDomain then strips the counter.
	 */
	private void retryAndBackToQueue(final MetaDomain metaDomain) throws WhereoilException {
		Integer retryCount = metaDomain.getTypedProperty(GlobalContext.RETRY_COUNT);

		if (retryCount == null) {
			retryCount = 0;
		}
		
		if (retryCount >= 3) {
			LOG.debug("Too many retries for the domain " + metaDomain);
			
			// Copying into a HashSet keeps the existing QC values and collapses a repeated skip
			// marker.
			final Set<String> qcSet = new HashSet<>(metaDomain.getMultiStringProperty("kmeta:QC"));
			qcSet.add("SKIPPED_CONTENT_MAX_RETRIES_REACHED");
			
			metaDomain.setProperty("kmeta:QC", qcSet);
			metaDomain.setProperty("kmeta:sysContentProcessed", true);
			
			globalContext.processDomain(metaDomain);
		} else {
			metaDomain.setProperty(GlobalContext.RETRY_COUNT, ++retryCount);

			globalContext.backToQueue(metaDomain);
		}
	}
}
