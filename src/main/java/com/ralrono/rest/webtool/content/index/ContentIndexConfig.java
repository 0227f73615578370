/*
 * Collects the URL, limits, callbacks and remote services for content indexing, with fluent
 * setters that return this for chaining. `verify` checks the members every indexing service needs
 * and normalises the URL. `ContentIndexFactory` runs `verify` before building a service.
 * `verifyForMultithreadingUse` checks the extra members that multithreaded indexing needs. Tickets
 * are read through the supplier, which is passed a refresh flag.
 */
package com.ralrono.rest.webtool.content.index;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.data.DataServiceRemoteIterator;
import com.ralrono.rest.fs.DownloadServiceRemote;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;

public class ContentIndexConfig {

  private String contentIndexingUrl;
  /**
   * Defaults to 10. `verifyForMultithreadingUse` rejects zero or negative values.
   */
  private int contentIndexingMaxThreadsCount = 10;
  /**
   * Defaults to 45.0. Neither verify method checks this value or the timeout below.
   */
  private double contentIndexingMaxServerLoad = 45d;
  private int httpClientTimeout = 600;
  private Interfaces.ProgressTracker progressTracker;
  private Interfaces.DomainsConsumer domainsConsumer;
  private Interfaces.ContentStreamer contentStreamer;
  private Interfaces.TicketSupplier ticketSupplier;
  private Supplier<DataServiceRemoteIterator> domainsSupplier;
  private Function<MetaDomain, InputStream> computeDomainInputStream;
  private Function<MetaDomain, Path> computeDomainPath;
  private DownloadServiceRemote downloadService;
  /**
   * Defaults to true, so load balancing is on unless it is switched off explicitly.
   */
  private boolean useThreadsLoadBalancing = true;

  public DownloadServiceRemote getDownloadService() {
    return downloadService;
  }

  /**
   * Returns this so calls chain, for example `new
   * ContentIndexConfig().setContentIndexingUrl(url).setTicketSupplier(s)`.
   */
  public ContentIndexConfig setDownloadService(DownloadServiceRemote downloadService) {
    this.downloadService = downloadService;
    return this;
  }

  public boolean isUseThreadsLoadBalancing() {
    return useThreadsLoadBalancing;
  }

  public ContentIndexConfig setUseThreadsLoadBalancing(boolean useThreadsLoadBalancing) {
    this.useThreadsLoadBalancing = useThreadsLoadBalancing;
    return this;
  }

  public Interfaces.ProgressTracker getProgressTracker() {
    return progressTracker;
  }

  public ContentIndexConfig setHttpClientTimeout(int httpClientTimeout) {
    this.httpClientTimeout = httpClientTimeout;
    return this;
  }

  public int getHttpClientTimeout() {
    return httpClientTimeout;
  }

  public ContentIndexConfig setProgressTracker(Interfaces.ProgressTracker progressTracker) {
    this.progressTracker = progressTracker;
    return this;
  }

  public Interfaces.DomainsConsumer getDomainsConsumer() {
    return domainsConsumer;
  }

  public ContentIndexConfig setDomainsConsumer(Interfaces.DomainsConsumer domainsConsumer) {
    this.domainsConsumer = domainsConsumer;
    return this;
  }

  public Interfaces.ContentStreamer getContentStreamer() {
    return contentStreamer;
  }

  public ContentIndexConfig setContentStreamer(Interfaces.ContentStreamer contentStreamer) {
    this.contentStreamer = contentStreamer;
    return this;
  }

  public String getContentIndexingUrl() {
    return contentIndexingUrl;
  }

  public String getTicket() {
    // Delegates with refresh false, while `refreshTicket` passes true. Both throw
    // NullPointerException if no supplier was set, which `verify` rules out.
    return ticketSupplier.getTicket(false);
  }

  public String refreshTicket() {
    return ticketSupplier.getTicket(true);
  }

  public ContentIndexConfig setTicketSupplier(Interfaces.TicketSupplier ticketSupplier) {
    this.ticketSupplier = ticketSupplier;
    return this;
  }

  public ContentIndexConfig setContentIndexingUrl(String contentIndexingUrl) {
    this.contentIndexingUrl = contentIndexingUrl;
    return this;
  }

  public int getContentIndexingMaxThreadsCount() {
    return contentIndexingMaxThreadsCount;
  }

  public ContentIndexConfig setContentIndexingMaxThreadsCount(int contentIndexingMaxThreadsCount) {
    this.contentIndexingMaxThreadsCount = contentIndexingMaxThreadsCount;
    return this;
  }

  public double getContentIndexingMaxServerLoad() {
    return contentIndexingMaxServerLoad;
  }

  public ContentIndexConfig setContentIndexingMaxServerLoad(double contentIndexingMaxServerLoad) {
    this.contentIndexingMaxServerLoad = contentIndexingMaxServerLoad;
    return this;
  }

  public Supplier<DataServiceRemoteIterator> getDomainsSupplier() {
    return domainsSupplier;
  }

  public ContentIndexConfig setDomainsSupplier(Supplier<DataServiceRemoteIterator> domainsSupplier) {
    this.domainsSupplier = domainsSupplier;
    return this;
  }

  public void verify() throws ContentIndexException {
    // The commons-lang `isEmpty` rejects only null and "", so a whitespace-only URL passes this
    // check.
    if (StringUtils.isEmpty(contentIndexingUrl)) {
      throw new ContentIndexException("Empty contentIndexingUrl");
    }
    if (!contentIndexingUrl.endsWith("/")) {
      contentIndexingUrl += "/";
    }
    // Checks run in order and the first missing member is the one reported.
    if (ticketSupplier == null) {
      throw new ContentIndexException("Empty ticketSupplier");
    }

    if (contentStreamer == null) {
      throw new ContentIndexException("ContentStreamer required");
    }

    // The domains consumer, the domains supplier and the thread count are not checked here. They
    // are checked only by `verifyForMultithreadingUse`.
    if (downloadService == null) {
      throw new ContentIndexException("DownloadService not set");
    }
  }

  /**
   * Verify fields values when indexing with multithreading.
   *
   * @throws ContentIndexException if a required value is missing or invalid
   */
  public void verifyForMultithreadingUse() throws ContentIndexException {
    // Rejects counts such as 0 or -1, which could not run any worker threads.
    if (contentIndexingMaxThreadsCount <= 0) {
      throw new ContentIndexException("Incorrect contentIndexingMaxThreadsCount value");
    }

    if (domainsConsumer == null) {
      throw new ContentIndexException("DomainConsumer not set");
    }

    if (domainsSupplier == null) {
      throw new ContentIndexException("DomainsSupplier not set");
    }
  }

  /**
   * The stream and path functions are optional; neither verify method requires them.
   */
  public Function<MetaDomain, InputStream> getComputeDomainInputStream() {
    return computeDomainInputStream;
  }

  public ContentIndexConfig setComputeDomainInputStream(Function<MetaDomain, InputStream> computeDomainInputStream) {
    this.computeDomainInputStream = computeDomainInputStream;
    return this;
  }

  public Function<MetaDomain, Path> getComputeDomainPath() {
    return computeDomainPath;
  }

  public ContentIndexConfig setComputeDomainPath(Function<MetaDomain, Path> computeDomainPath) {
    this.computeDomainPath = computeDomainPath;
    return this;
  }
}
