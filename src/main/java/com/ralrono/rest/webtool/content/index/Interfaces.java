package com.ralrono.rest.webtool.content.index;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;

import java.io.InputStream;
import java.util.Set;

/**
 * Functional interfaces that are used in the ContentIndexService.
 */
public interface Interfaces {


  interface ProgressTracker {
    /**
     * Receives progress as a percentage.
     */
    void onProgress(int progressPercent);
  }

  interface DomainsConsumer {

    /**
     * Failures are reported as WhereoilException.
     */
    void saveToWrs(Set<MetaDomain> metaDomainSet) throws WhereoilException;
  }

  interface TicketSupplier {
    /**
     * ContentIndexConfig passes false for the current ticket and true to force a new one.
     */
    String getTicket(boolean refreshTicket);
  }

  interface ContentStreamer {
    /**
     * @param content       Content stream
     * @param contentLength content stream length
     * @return true if content has been stream, false otherwise
     */
    boolean streamContent(InputStream content, MetaDomain metaDomain, long contentLength) throws WhereoilException;
  }
}
