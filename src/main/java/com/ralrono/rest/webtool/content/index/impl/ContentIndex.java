package com.ralrono.rest.webtool.content.index.impl;

import com.google.common.collect.ImmutableSet;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.utils.json.JsonUtil;
import com.ralrono.rest.webtool.content.index.ContentIndexConfig;
import com.ralrono.rest.webtool.content.index.ContentIndexException;
import com.ralrono.wcs.common.http.ContentReport;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReaderInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a file or stream to the content reader service chosen by extension, then stores the
 * returned text and QC flags on the MetaDomain.
 */
class ContentIndex {
  private static final String SKIPPED_CONTENT_ACCESS_DENIED = "SKIPPED_CONTENT_ACCESS_DENIED";
  private static final String NO_CONTENT = "NO_CONTENT";
  private static final String CONTENT_EXCEPTION = "CONTENT_EXCEPTION";
  private static final String MAX_CONTENT_SIZE_REACHED = "MAX_CONTENT_SIZE_REACHED";
  private static final String SKIPPED_CONTENT_PARTIAL_TIMEOUT_CR = "SKIPPED_CONTENT_PARTIAL_TIMEOUT_CR";
  private static final String SKIPPED_CONTENT_SOCKET_TIMEOUT = "SKIPPED_CONTENT_SOCKET_TIMEOUT";
  private static final String SKIPPED_CONTENT_INCORRECT_METADATA = "SKIPPED_CONTENT_INCORRECT_METADATA";
  private static final String SKIPPED_CONTENT_IO_EXCEPTION = "SKIPPED_CONTENT_IO_EXCEPTION";
  private static final String SKIPPED_CONTENT_WHEREOIL_EXCPTN = "SKIPPED_CONTENT_WHEREOIL_EXCPTN";
  private static final String SKIPPED_CONTENT_PARTIAL_TIMEOUT_WRS = "SKIPPED_CONTENT_PARTIAL_TIMEOUT_WRS";
  private static final String SKIPPED_CONTENT_WRS_ERROR = "SKIPPED_CONTENT_WRS_ERROR";
  private static final String EMPTY_FILE = "EMPTY_FILE";
  private static final String SKIPPED_CONTENT_FILE_DOES_NOT_EXIST = "SKIPPED_CONTENT_FILE_DOES_NOT_EXIST";
  private static final String SKIPPED_CONTENT_INPUT_STREAM_NULL = "SKIPPED_CONTENT_INPUT_STREAM_NULL";
  private static final String SKIPPED_CONTENT_EMPTY_METADATA = "SKIPPED_CONTENT_EMPTY_METADATA";
  protected static final Logger LOG = LoggerFactory.getLogger(ContentIndex.class);
  /**
   * All QC flags owned by content indexing; cleanExistingContentQCFlags removes exactly these. Any
   * new flag must be added here too, or it survives reindexing.
   */
  private static final Set<String> CONTENT_QC_FLAGS = ImmutableSet.of(
      SKIPPED_CONTENT_ACCESS_DENIED,
      NO_CONTENT ,
      CONTENT_EXCEPTION ,
      MAX_CONTENT_SIZE_REACHED ,
      SKIPPED_CONTENT_PARTIAL_TIMEOUT_CR,
      SKIPPED_CONTENT_SOCKET_TIMEOUT,
      SKIPPED_CONTENT_INCORRECT_METADATA,
      SKIPPED_CONTENT_IO_EXCEPTION,
      SKIPPED_CONTENT_WHEREOIL_EXCPTN,
      SKIPPED_CONTENT_PARTIAL_TIMEOUT_WRS,
      SKIPPED_CONTENT_WRS_ERROR,
      EMPTY_FILE,
      SKIPPED_CONTENT_FILE_DOES_NOT_EXIST,
      SKIPPED_CONTENT_INPUT_STREAM_NULL,
      SKIPPED_CONTENT_EMPTY_METADATA
  );

  /**
   * Matched by substring against the WCS exception message, and only when the last reader version
   * starts with "Omnipage".
   */
  private static final Set<String> OMNI_CRITICAL_ERRORS = ImmutableSet.of("API_INIT_ERR",
      "API_LICENSE_ERR", "API_EVALDATE_EXPIRED_ERR", "API_LICENSEMGR_ERR",
      "API_LICENSE_PAGECOUNT_ERR", "API_LICENSEMGR_PROTOCOL_ERR");

  private void cleanExistingContentQCFlags(MetaDomain domain) {
    Set<String> qcSet = getQCFlags(domain);

    // Removes every flag this class sets, so a rerun never keeps a previous run's result. The set
    // is a copy and must be written back.
    qcSet.removeIf(CONTENT_QC_FLAGS::contains);
    domain.setProperty("kmeta:QC", qcSet);
  }

  /**
   * Inject specified input stream with content into content reader services.
   *
   * @param is {@link InputStream} input stream to be indexed.
   * @param domain {@link MetaDomain} for metadata indexing.
   * @param extensionToReaderVersion to obtain the right reader from the extension of the file
   * @param okHttpClient connection for http client
   * @param config for ContentIndex
   * @return true if the stream is null or a content reader exists for the extension
   * @throws ContentIndexException.
   * @throws WhereoilException.
   */
  boolean indexMetaDomain(InputStream is, MetaDomain domain, Map<String, String> extensionToReaderVersion,
      OkHttpClient okHttpClient, ContentIndexConfig config) throws ContentIndexException, WhereoilException {

    cleanExistingContentQCFlags(domain);
    Set<String> qcSet = getQCFlags(domain);
    // A null stream counts as handled: the domain is flagged and marked processed, and no request
    // is sent.
    if (is == null) {
      qcSet.add(SKIPPED_CONTENT_INPUT_STREAM_NULL);
      domain.setProperty("kmeta:sysContentProcessed", true);
      domain.setProperty("kmeta:QC", qcSet);
      return true;
    }

    return _indexMetaDomain(is, domain, extensionToReaderVersion, okHttpClient, config);
  }

  boolean indexMetaDomainUsingDownloadService(MetaDomain domain, Map<String, String> extensionToReaderVersion,
      OkHttpClient okHttpClient, ContentIndexConfig config) throws ContentIndexException, WhereoilException {
    cleanExistingContentQCFlags(domain);
    return _indexMetaDomainUsingDownloadService(domain, extensionToReaderVersion, okHttpClient, config);
  }

  /**
   * Inject specified file with content into content reader services.
   * @param filePath {@link Path} to the snapshot file
   * @param domain {@link MetaDomain} for metadata indexing
   * @param extensionToReaderVersion to obtain the right reader from the extension of the file
   * @param okHttpClient connection for http client
   * @param config for ContentIndex
   * @return true if a content reader exists for the extension
   * @throws ContentIndexException
   */
  boolean indexMetaDomain(Path filePath, MetaDomain domain, Map<String, String> extensionToReaderVersion,
      OkHttpClient okHttpClient, ContentIndexConfig config) throws ContentIndexException, WhereoilException {
    cleanExistingContentQCFlags(domain);
    return _indexMetaDomain(filePath, domain, extensionToReaderVersion, okHttpClient, config);
  }

  /**
   * Inject specified file with content into content reader services.
   * @param extension The extension of the file
   * @param filePath {@link Path} to the snapshot file
   * @param domain {@link MetaDomain} for metadata indexing
   * @param extensionToReaderVersion to obtain the right reader from the extension of the file
   * @param okHttpClient connection for http client
   * @param config for ContentIndex
   * @return true if a content reader exists for the extension
   * @throws ContentIndexException
   */
  boolean indexMetaDomain(String extension, Path filePath, MetaDomain domain,
      Map<String, String> extensionToReaderVersion, OkHttpClient okHttpClient, ContentIndexConfig config)
      throws ContentIndexException, WhereoilException {
    cleanExistingContentQCFlags(domain);

    return _indexMetaDomain(extension, filePath, domain, extensionToReaderVersion, okHttpClient, config);
  }

  /**
   * Inject specified file with content into content reader services.
   *
   * @param filePath {@link Path} to the snapshot file
   * @param domain {@link MetaDomain} for metadata indexing.
   * @param extensionToReaderVersion to obtain the right reader from the extension of the file
   * @param okHttpClient connection for http client
   * @param config for ContentIndex
   * @return true if a content reader exists for the extension
   * @throws ContentIndexException
   */
  private boolean _indexMetaDomain(Path filePath, MetaDomain domain, Map<String, String> extensionToReaderVersion,
      OkHttpClient okHttpClient, ContentIndexConfig config)
      throws ContentIndexException, WhereoilException {

    // remove the dot before the extension
    String extension = StringUtils.trimToEmpty(FilenameUtils.getExtension(filePath.getFileName().toString()))
        .toLowerCase();

    return _indexMetaDomain(extension, filePath, domain, extensionToReaderVersion, okHttpClient, config);
  }

  private boolean _indexMetaDomain(InputStream is, MetaDomain domain, Map<String, String> extensionToReaderVersion,
      OkHttpClient okHttpClient, ContentIndexConfig config)
      throws ContentIndexException, WhereoilException {
    // Start time, used only for the duration in the trace log.
    long startTime = System.currentTimeMillis();

    String resourcePath = domain.getStringProperty("kmeta:ResourcePath");
    Path filePath = Paths.get(resourcePath);
    // remove the dot before the extension
    String extension = StringUtils.trimToEmpty(FilenameUtils.getExtension(filePath.getFileName().toString()))
        .toLowerCase();

    // Set before the reader lookup, so a domain with no matching reader is still marked processed
    // even though false is returned.
    domain.setProperty("kmeta:sysContentProcessed", true);

    if (extensionToReaderVersion.containsKey(extension)) {

      Set<String> qcSet = getQCFlags(domain);

      // Recorded before the request, so the version stays on the domain even if the request fails.
      domain.setProperty("kmeta:sysContentReaderVersion", extensionToReaderVersion.get(extension));
      LOG.info("Invoking service for " + filePath);

      Request request = new Request.Builder()
          .url(buildPath(config, extension, resourcePath))
          .post(buildRequestBody(is))
          .addHeader("ticket", config.getTicket())
          .build();

      // If sendRequest throws, the following setProperty is skipped, so flags collected so far are
      // not stored on the domain.
      sendRequest(domain, okHttpClient, config, startTime, resourcePath, qcSet, request);

      domain.setProperty("kmeta:QC", qcSet);

      return true;
    } else {
      LOG.info("No content reader for the file " + filePath);
    }

    return false;
  }


  private boolean _indexMetaDomainUsingDownloadService(MetaDomain domain,
      Map<String, String> extensionToReaderVersion,
      OkHttpClient okHttpClient, ContentIndexConfig config)
      throws ContentIndexException, WhereoilException {
    long startTime = System.currentTimeMillis();

    // Namespace is the type up to its first ":". A type without a colon is used whole.
    String namespace = domain.getType().split(":")[0];
    String resourcePath = domain.getStringProperty("kmeta:ResourcePath");
    // remove the dot before the extension
    String extension = StringUtils.trimToEmpty(FilenameUtils.getExtension(resourcePath))
        .toLowerCase();

    domain.setProperty("kmeta:sysContentProcessed", true);

    if (extensionToReaderVersion.containsKey(extension)) {

      Set<String> qcSet = getQCFlags(domain);

      domain.setProperty("kmeta:sysContentReaderVersion", extensionToReaderVersion.get(extension));
      LOG.info("Invoking service for {}", resourcePath);

      Request request = new Request.Builder()
          .url(buildPath(config, extension, resourcePath))
          .post(new RequestBody() {
            @Override
            public long contentLength() {
              // kmeta:Size is trusted as the upload length. A missing or non-numeric size gives
              // -1, which OkHttp treats as an unknown length.
              return getSizeFromDomain(domain);
            }

            @Nullable
            @Override
            public MediaType contentType() {
              return OCTET_STREAM;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
              try {
                config.getDownloadService().downloadFile(
                    downloadFiles -> {
                      try (Source source = Okio.source(downloadFiles.getContent()))  {
                        sink.writeAll(source);
                      } catch (IOException e) {
                        LOG.error("IO exception processing file {}, skipping", resourcePath, e);
                        throw new RuntimeException(e);
                      }
                    }, namespace, domain.getUri());
              } catch (WhereoilException e) {
                // A missing source file is recognised only by this message prefix. It is turned
                // into FileNotFoundException so sendRequest records
                // SKIPPED_CONTENT_FILE_DOES_NOT_EXIST instead of failing the item.
                if (e.getMessage().startsWith("java.nio.file.NoSuchFileException")) {
                  throw new FileNotFoundException();
                } else {
                  LOG.error("Error downloading file {}", resourcePath, e);
                  throw new IOException(e);
                }
              } catch (RuntimeException e) {
                // The lambda passed to downloadFile cannot throw checked exceptions, so
                // IOException travels wrapped in RuntimeException and is unwrapped here.
                // sendRequest can then map it to a QC flag or NonCriticalException(IO_EXCEPTION).
                if (e.getCause() != null && e.getCause() instanceof IOException) {
                  throw (IOException) e.getCause();
                }
                throw e;
              }
            }
          })
          .addHeader("ticket", config.getTicket())
          .build();

      sendRequest(domain, okHttpClient, config, startTime, resourcePath, qcSet, request);

      domain.setProperty("kmeta:QC", qcSet);

      return true;
    } else {
      LOG.info("No content reader for the file {}", resourcePath);
    }

    return false;
  }

  private long getSizeFromDomain(MetaDomain d) {
    String sizeStr = d.getStringProperty("kmeta:Size");
    return NumberUtils.toLong(sizeStr, -1L);
  }

  /**
   * Inject specified file with content into content reader services.
   *
   * @param extension The extension of the file
   * @param filePath {@link Path} to the snapshot file
   * @param domain {@link MetaDomain} for metadata indexing.
   * @param extensionToReaderVersion to obtain the right reader from the extension of the file
   * @param okHttpClient connection for http client
   * @param config for ContentIndex
   * @return true if a content reader exists for the extension
   * @throws ContentIndexException
   */
  private boolean _indexMetaDomain(String extension, Path filePath, MetaDomain domain,
      Map<String, String> extensionToReaderVersion, OkHttpClient okHttpClient, ContentIndexConfig config)
      throws ContentIndexException, WhereoilException {

    long startTime = System.currentTimeMillis();

    domain.setProperty("kmeta:sysContentProcessed", true);

    if (extensionToReaderVersion.containsKey(extension)) {

      Set<String> qcSet = getQCFlags(domain);

      try {
        // FileSystemNotFoundException is thrown only to reach the catch below. A missing or empty
        // file returns true with a flag and no request. The reader version is not recorded in that
        // case.
        if (!Files.exists(filePath)) {
          qcSet.add(SKIPPED_CONTENT_FILE_DOES_NOT_EXIST);
          throw new FileSystemNotFoundException(SKIPPED_CONTENT_FILE_DOES_NOT_EXIST);
        }

        if (Files.size(filePath) == 0) {
          qcSet.add(EMPTY_FILE);
          throw new FileSystemNotFoundException(EMPTY_FILE);
        }
      } catch (IOException | FileSystemNotFoundException e) {
        LOG.warn("File error: " + e.getMessage() + " " + printDomainDebug(domain));
        domain.setProperty("kmeta:QC", qcSet);
        return true;
      }

      domain.setProperty("kmeta:sysContentReaderVersion", extensionToReaderVersion.get(extension));
      LOG.info("Invoking service for " + filePath);

      Request request = new Request.Builder()
          .url(buildPath(config, extension, filePath.toString()))
          .post(buildRequestBody(filePath))
          .addHeader("ticket", config.getTicket())
          .build();

      sendRequest(domain, okHttpClient, config, startTime, filePath.toString(), qcSet, request);

      domain.setProperty("kmeta:QC", qcSet);

      return true;
    } else {
      LOG.info("No content reader for the file " + filePath);
    }

    return false;
  }

  private Set<String> getQCFlags(MetaDomain d) {
    Set<String> qcSet = new HashSet<>(d.getMultiStringProperty("kmeta:QC"));
      // Works on a copy, so the domain keeps its flags until the caller stores the set with
      // setProperty. Every SKIPPED_CONTENT* flag is dropped here, including ones not listed in
      // CONTENT_QC_FLAGS.
      qcSet.removeIf(qc -> qc.startsWith("SKIPPED_CONTENT"));
    return qcSet;
  }

  /**
   * This correctly streams the content to ES without having all in memory
   *
   * @param contentReader reader positioned at the content
   * @param domain the domain the content belongs to
   * @param readerQcFlags QC flags to add failures to
   * @param config to obtain the content streamer
   * @param contentSize the size of the content the WCS has reported
   * @throws WhereoilException
   */
  private void streamContent(Reader contentReader, MetaDomain domain, Set<String> readerQcFlags, ContentIndexConfig
      config, long contentSize) throws WhereoilException {
    // Re-encodes the remaining text as UTF-8 bytes for the streamer. A false return from the
    // streamer is recorded as SKIPPED_CONTENT_WRS_ERROR.
    try (ReaderInputStream inputStream = new ReaderInputStream(contentReader, StandardCharsets.UTF_8)) {
      if (!config.getContentStreamer().streamContent(inputStream, domain, contentSize)) {
        readerQcFlags.add(SKIPPED_CONTENT_WRS_ERROR);
      }
    } catch (WhereoilException we) {
      String exceptionCode = we.getCode();
      // DATA_25 marks a partial timeout and indexing continues. DATA_26 is rethrown because
      // processing cannot continue. Any other code is flagged and swallowed.
      if ("DATA_25".equals(exceptionCode)) {
        // Just mark the metadata in domain.
        readerQcFlags.add(SKIPPED_CONTENT_PARTIAL_TIMEOUT_WRS);
      } else if ("DATA_26".equals(exceptionCode)) {
        // Throw this exception to the toplevel - we cannot continue with DATA_26
        ContentIndex.LOG.error("Critical Elastic Search Failure - Please verify WRS/ES logs. Application will now exit",
            we);
        throw we;
      } else {
        ContentIndex.LOG.error("Reader/Whereoil exception.", we);
        readerQcFlags.add(SKIPPED_CONTENT_WHEREOIL_EXCPTN);
      }
    } catch (IOException e) {
      readerQcFlags.add(SKIPPED_CONTENT_IO_EXCEPTION);
    }
  }

  private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

  private RequestBody buildRequestBody(Path path) {
    return new RequestBody() {

      @Override
      public long contentLength() throws IOException {
        long fileSize = Files.size(path);
        ContentIndex.LOG.trace("Sending file " + path + "(" + fileSize + ")");
        return fileSize;
      }

      @Override
      public MediaType contentType() {
        return OCTET_STREAM; //Content-Type: application/octet-stream
      }

      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
          source = Okio.source(path, StandardOpenOption.READ);
          sink.writeAll(source);
        } finally {
          // closeQuietly also covers the case where opening the file failed and source is still
          // null.
          Util.closeQuietly(source);
        }
      }
    };
  }

  /**
   * No contentLength override, so the length is unknown. The stream can be written only once and
   * is closed after writing, including the caller's stream.
   */
  private RequestBody buildRequestBody(InputStream is) {
    return new RequestBody() {
      @Override
      public MediaType contentType() {
        return OCTET_STREAM; //Content-Type: application/octet-stream
      }

      @Override
      public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
          source = Okio.source(is);
          sink.writeAll(source);
        } finally {
          Util.closeQuietly(source);
        }
      }
    };
  }

  private String printDomainDebug(MetaDomain domain) {
    // A missing or non-numeric kmeta:Size is shown as -1 bytes.
    return " Domain: " + domain.getUri() + " Type: " + domain.getType() + " Path: " + domain.getStringProperty("kmeta:ResourcePath") + " " +
        FileUtils.byteCountToDisplaySize(getSizeFromDomain(domain));
  }

  private void sendRequest(MetaDomain domain, OkHttpClient okHttpClient, ContentIndexConfig config, long startTime,
      String resourcePath, Set<String> qcSet, Request request)  throws WhereoilException, NonCriticalException {
    try (Response response = okHttpClient.newCall(request).execute()) {
      if (response.code() != 200) {
        // A 429 response throws without reading the body. Other non-200 codes refresh the ticket
        // only when the body mentions "Ticket", then throw NonCriticalException(ERROR_CODE_FROM_SERVER).
        if (response.code() == 429) {
          LOG.error("Error code from server 429. Too many requests...");
          throw new NonCriticalException(MessageCode.TOO_MANY_REQUESTS, "Too many requests");
        }

        LOG.error("Error response code from server {}", response.code());
        if (response.body() != null) {
          String bodyString = response.body().string();
          if (StringUtils.contains(bodyString, "Ticket")) {
            config.refreshTicket();
          }
        }
        throw new NonCriticalException(MessageCode.ERROR_CODE_FROM_SERVER, "Error response code from server " +
            response.code());
      }

      // The body is one line of JSON ContentReport metadata followed by the extracted text. After
      // readLine, br is positioned at the start of the text.
      try (ResponseBody body = response.body()) {
        if (body != null) {
          // Checking availability of metadata. If metadata is not available in response does not process.

          try (BufferedReader br = new BufferedReader(body.charStream())) {
            String metadata = br.readLine();
            if (metadata == null) {
              qcSet.add(SKIPPED_CONTENT_EMPTY_METADATA);
              throw new ContentIndexException("Empty metadata response from WCS");
            }
            ContentReport contentReport;
            try {
              contentReport = JsonUtil.toPojo(metadata, ContentReport.class);
            } catch (WhereoilException e) {
              qcSet.add(SKIPPED_CONTENT_INCORRECT_METADATA);
              throw new ContentIndexException("Error parsing metadate response from WCS", e);
            }
            if (LOG.isTraceEnabled()) {
              LOG.trace("ContentReport: {}", contentReport);
            }

            if (contentReport.getIsTimeoutReached()) {
              qcSet.add(SKIPPED_CONTENT_PARTIAL_TIMEOUT_CR);
            }
            if (contentReport.isMaxContentSizeLimitExtracted()) {
              qcSet.add(MAX_CONTENT_SIZE_REACHED);
            }

            String exceptionMessage = contentReport.getExceptionMessage();
            if (StringUtils.isNotBlank(exceptionMessage)) {
              LOG.error("WCS exception: " +  exceptionMessage);
              qcSet.add(CONTENT_EXCEPTION);
              // An Omnipage reader failing with any OMNI_CRITICAL_ERRORS substring raises
              // CriticalException(111), which is not caught in this class. CONTENT_EXCEPTION is
              // then never written to the domain, because the caller's setProperty is skipped.
              if (StringUtils.startsWith(contentReport.getLastReaderVersion(), "Omnipage") && OMNI_CRITICAL_ERRORS.stream().anyMatch(exceptionMessage::contains)) {
                throw new CriticalException(111, exceptionMessage);
              }
            }

            String namespace = StringUtils.substringBefore(domain.getType(), ":");
            boolean isKbox = namespace.startsWith("kbox");
            // Only for kbox namespaces, and only when isScanned already exists: plain text from
            // this PDF reader resets it to false.
            if (isKbox && "pdf".equals(contentReport.getExtension()) && StringUtils.startsWith(contentReport.getLastReaderVersion(), "PdfToTextExternalReader")) {
              if (domain.getProperty(namespace + ":isScanned") !=  null) {
                domain.setProperty(namespace + ":isScanned", false);
              }
            }

            //If content is more than 5MB we stream it
            boolean streamed = false;
            // Threshold is 5 * 1024 * 1024 = 5,242,880. Larger output is streamed from br without
            // loading it. Sizes from 1 up to the threshold are read fully into memory. A size of 0
            // or less stores no content and flags NO_CONTENT.
            if (contentReport.getSizeContentOutput() > 5 * 1024 * 1024) {
              streamContent(br, domain, qcSet, config, contentReport.getSizeContentOutput());
              streamed = true;
            } else if (contentReport.getSizeContentOutput() > 0) {
              domain.setContent(IOUtils.toString(br));
            } else {
              qcSet.add(NO_CONTENT);
            }
            LOG.trace("Content indexed " + resourcePath + " in " + (System.currentTimeMillis() - startTime) + "ms - " +
                (streamed ? "streamed" : "inline"));
          } catch (ContentIndexException e) {
            LOG.warn(e.getMessage(), e);
          }
        }
      }
    } catch (FileNotFoundException e) {
      LOG.info("File was not found {}. Skipping CI...", resourcePath);
      qcSet.add(SKIPPED_CONTENT_FILE_DOES_NOT_EXIST);
    } catch (SocketException | SocketTimeoutException e) {
      LOG.error("SocketException caught: " + resourcePath + ", continuing... ", e);
      // Only a read timeout, or a socket error whose message contains "timeout", is flagged and
      // swallowed. Any other socket error refreshes the ticket and propagates as
      // NonCriticalException(SOCKET_EXCEPTION).
      if (e instanceof SocketTimeoutException || e.getMessage() != null && e.getMessage().contains("timeout")) {
        qcSet.add(SKIPPED_CONTENT_SOCKET_TIMEOUT);
      } else {
        config.refreshTicket();
        throw new NonCriticalException(MessageCode.SOCKET_EXCEPTION, "SocketException caught", e);
      }
    } catch (AccessDeniedException e) {
      LOG.warn("AccessDeniedException (permission issue) for file {}. Skipping CI...", resourcePath);
      qcSet.add(SKIPPED_CONTENT_ACCESS_DENIED);
    } catch (IOException e) {
      LOG.error("IO Exception", e);
      throw new NonCriticalException(MessageCode.IO_EXCEPTION, "IO Exception", e);
    }
  }

  private HttpUrl buildPath(ContentIndexConfig config, String extension, String path) {
    // getContentIndexingUrl must end with "/". For extension "pdf" this gives a base plus
    // "services/pdf/index?tag=<path>". If the joined text is not a valid http(s) URL,
    // HttpUrl.parse returns null and newBuilder throws NullPointerException.
    return HttpUrl.parse(config.getContentIndexingUrl() + "services/" + extension + "/index")
        .newBuilder()
        .addQueryParameter("tag", path)
        .build();
  }
}
