/*
 * Runs a supervising loop that grows a pool of ContentIndexExecutor runners and reacts to the
 * status messages they post on the shared message queue in globalContext. run() starts one
 * executor, then repeatedly waits up to 3 seconds for a message and updates the done,
 * critical-error and back-off state. When load balancing is on, it samples the server's load and
 * adds one executor only while the averaged load stays under the configured limit. Stopped
 * executors are parked for reuse. After completion or a critical error it waits for every active
 * executor to stop, shuts the pool down, flushes the global context and rethrows a critical error
 * as an exception.
 */
package com.ralrono.rest.webtool.content.index.impl;

import com.ralrono.rest.exception.WhereoilException;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes state of ContentIndexExecutors. Adjust the number on the fly by requesting current server load.
 *
 */

class LoadBalancer implements Runnable {
  private static final Logger LOG = LoggerFactory.getLogger(LoadBalancer.class);

  private final GlobalContext globalContext;

  /**
   * Executors that reported THREAD_STOPPED wait here and are resubmitted before a new one is
   * created. Active plus passive executors never exceed the maximum thread count, because a new
   * one is built only when this deque is empty and fewer than that many are active.
   */
  private final Deque<ContentIndexExecutor> passiveExecutors = new LinkedList<>();
  private final Deque<ContentIndexExecutor> activeExecutors = new LinkedList<>();

  private final ExecutorService threadPool;

  private boolean done = false;
  private boolean criticalError = false;

  private static final int SERVER_LOAD_AVERAGE_COUNT = 10; // take last 10 records for average server load calculation
  private static final int SERVER_LOAD_CHECK_SEC = 5; // checking server load every 5 sec
  private static final int TOO_MANY_REQUESTS_DELAY_SEC = 300; // delay if got too many requests error

  public LoadBalancer(GlobalContext globalContext) {
    this.globalContext = globalContext;
    threadPool = Executors.newFixedThreadPool(globalContext.getMaxThreadCount());
  }

  private ContentIndexExecutor getExecutor() {
    ContentIndexExecutor e = passiveExecutors.poll();
    if (e == null) {
      if (activeExecutors.size() < globalContext.getMaxThreadCount()) {
        e = new ContentIndexExecutor(globalContext);
      }
    }
    return e;
  }

  private boolean runAnotherExecutor() {
    ContentIndexExecutor executor = getExecutor();
    if (executor == null)
      return false;
    // Reused executors are simply submitted again as Runnables. The add to activeExecutors happens
    // on this same thread, so it precedes the handling of any THREAD_STOPPED message for that
    // executor.
    threadPool.execute(executor);
    activeExecutors.add(executor);
    return true;
  }

  private void passivateExecutor(ContentIndexExecutor executor) {
    // A THREAD_STOPPED for an executor missing from the active deque is only logged; the executor
    // is still parked and may be resubmitted later.
    if (!activeExecutors.remove(executor)) {
      LOG.warn("No executor in active queue.");
    }
    passiveExecutors.add(executor);
  }

  /**
   * Sends a GET to the configured base URL plus actuator/load with the ticket header. Returns the
   * body parsed as a double, or -1 on a non-200 code, a missing body, an I/O failure or an
   * unparseable value, so callers treat any negative result as no sample.
   */
  private double getServerLoad() {
    Request request = new Request.Builder()
        .url(globalContext.getContentIndexingUrl() + "actuator/load")
        .get()
        .addHeader("ticket", globalContext.getContentIndexingTicket())
        .build();

    try {
      try (Response response = globalContext.getOkHttpClient().newCall(request).execute()) {
        if (response.code() == 200) {
          try (ResponseBody body = response.body()) {
            if (body != null) {
              return Double.parseDouble(body.string());
            }
          }
        } else {
          LOG.error("Error code from server trying to get server load " + response.code());
        }
      }
    } catch (IOException e) {
      LOG.error("Exception trying to get server load", e);
    } catch (Exception e) {
      LOG.error("Error processing server load...", e);
    }

    return -1d;
  }

  private boolean isDone() {
    // done and criticalError only stop new executors from starting; the loop keeps running until
    // each active executor has reported THREAD_STOPPED.
    return ((criticalError || done) && activeExecutors.size() == 0);
  }

  private double getAverageServerLoad() {
    // Until 10 samples exist there is no average, and -1 makes canWeStartAnotherThread refuse to
    // scale.
    if (serverLoads.size() < SERVER_LOAD_AVERAGE_COUNT) {
      return -1;
    }
    double sum = serverLoads.stream().mapToDouble(i -> i).sum();
    return sum / serverLoads.size();
  }

  private boolean canWeStartAnotherThread() {
    // No executor is added for 300 seconds after a TOO_MANY_REQUESTS or IO_EXCEPTION message.
    if (Duration.between(lastTooManyRequestsError, Instant.now()).getSeconds() < TOO_MANY_REQUESTS_DELAY_SEC) {
      return false;
    }
    if (activeExecutors.size() >= globalContext.getMaxThreadCount())
      return false;
    double averageLoad = getAverageServerLoad();
    LOG.info("Average server load=" + averageLoad);
    // Example: ten samples summing to 6.0 give 0.6; with a max server load of 0.8 one more
    // executor is allowed, with 0.5 it is not.
    return averageLoad >= 0 && averageLoad < globalContext.getMaxServerLoad();
  }

  private void checkServerLoad() {
    Instant now = Instant.now();

    if (Duration.between(lastTooManyRequestsError, now).getSeconds() < TOO_MANY_REQUESTS_DELAY_SEC) {
      return;
    }
    // lastServerLoadCheck moves only after a successful sample, so a failed request is retried on
    // the next loop pass rather than 5 seconds later.
    if (Duration.between(lastServerLoadCheck, now).getSeconds() < SERVER_LOAD_CHECK_SEC) {
      return;
    }
    if (activeExecutors.size() >= globalContext.getMaxThreadCount()) // If we already have max number of threads,
      // we do not need to check server load
      return;
    double serverLoad = getServerLoad();
    if (serverLoad < 0)
      return;
    LOG.info("Server load=" + serverLoad);
    lastServerLoadCheck = Instant.now();
    // Keeps a sliding window of the latest 10 samples: the 11th addition drops the oldest.
    serverLoads.add(serverLoad);
    if (serverLoads.size() > SERVER_LOAD_AVERAGE_COUNT) {
      serverLoads.poll();
    }
  }

  private void resetServerLoadStats() {
    serverLoads.clear();
  }

  private void stopAllThreads() {
    for(ContentIndexExecutor executor : activeExecutors) {
      executor.stopThread();
    }
  }

  private boolean isUseThreadsLoadBalancing() {
    return globalContext.getConfig().isUseThreadsLoadBalancing();
  }

  /**
   * Instant.MIN makes both elapsed-time checks pass on first use, so sampling starts at once and
   * no back-off applies until an error message arrives.
   */
  Instant lastTooManyRequestsError = Instant.MIN;
  Instant lastServerLoadCheck = Instant.MIN;
  LinkedList<Double> serverLoads = new LinkedList<>();

  @Override
  public void run() {
    runAnotherExecutor();

    try {
      while (!isDone()) {
        // The 3-second timeout keeps the loop turning, so load sampling and scaling go on when no
        // messages arrive.
        Message msg = globalContext.getMessageQueue().poll(3, TimeUnit.SECONDS);
        if (msg != null) {
          switch (msg.getCode()) {
            case MessageCode.THREAD_STOPPED:
              passivateExecutor(msg.getRunner());
              break;
            case MessageCode.TOO_MANY_REQUESTS:
            // Both codes trigger the same 300-second pause of sampling and scaling.
            case MessageCode.IO_EXCEPTION:
              lastTooManyRequestsError = Instant.now();
              break;
            case MessageCode.HALT:
            case MessageCode.ERROR_CODE_FROM_SERVER:
              criticalError = true;
              break;
            case MessageCode.DONE:
              done = true;
              break;
          }
        }

        if (criticalError) {
          LOG.warn("Got CRITICAL ERROR. Stopping service...");
          // stopThread is sent again on every pass while the flag is set; executors leave
          // activeExecutors only through their THREAD_STOPPED messages.
          stopAllThreads();
          continue;
        }

        if (done)
          continue;

        if (isUseThreadsLoadBalancing()) {
          checkServerLoad();

          if (canWeStartAnotherThread()) {
            if (runAnotherExecutor()) {
              LOG.info("Number of executors increased to " + activeExecutors.size());
              // Clearing the window means the next increase needs 10 fresh samples taken at least
              // 5 seconds apart, at least 45 seconds between the first and the tenth.
              resetServerLoadStats();
            }
          }
        } else {
          // Without load balancing, one executor is added per pass until the maximum is reached;
          // after that getExecutor returns null and this call does nothing.
          runAnotherExecutor();
        }
      }

    } catch (InterruptedException e) {
      LOG.error("Process was interrupted", e);
      // An interrupt skips the flush below; the finally block still shuts the pool down.
      throw new RuntimeException(e);
    } finally {
      threadPool.shutdown();
    }

    try {
      // Flushing happens only after the loop ends, and also after a critical error, before that
      // error is rethrown.
      globalContext.flush();
    } catch (WhereoilException e) {
      LOG.error("Error flushing data to WRS", e);
      throw new RuntimeException(e);
    }

    if (criticalError) {
      throw new RuntimeException("Critical error");
    }
  }
}
