/*
 * Tests ContentIndexService, built by ContentIndexFactory, against WcsStub over HTTP. The stub
 * runs on its own server or mounted under /wcs/ on a WrsStub that also stores uploaded files and
 * domains. Each config points the service at the stub, supplies a fixed ticket, gives a download
 * service, and installs a streamer that records the declared length and the bytes read. Outcomes
 * are read from the MetaDomain: its content and the properties kmeta:sysContentProcessed,
 * kmeta:sysContentReaderVersion and kmeta:QC. The QC flags show which skip or empty-text case
 * applied. The stand-alone server is stopped after each test.
 */
package com.ralrono.rest.webtool.content.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.dataservice.query.Pagination;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.data.DataServiceRemoteIterator;
import com.ralrono.rest.fs.DownloadServiceRemote;
import com.ralrono.rest.fs.UploadServiceRemote;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.wcs.WcsStub;
import stub.wrs.WrsStub;

/**
 * A13 through the real classes against the content-extraction stand-in.
 */
class ContentIndexServiceTest {

  /**
   * Set only by config(int, long); tests that start a WrsStub leave it null, which is why stop()
   * checks it.
   */
  private HttpServer server;
  /**
   * Kept so busyServerAnswers429 can poll the stub's in-flight count.
   */
  private WcsStub stub;
  /**
   * The streamer appends two numbers per call: the declared length, then the number of bytes it
   * read. A synchronized list is used because appends may come from threads other than the test
   * thread.
   */
  private final List<Long> streamed = Collections.synchronizedList(new ArrayList<>());

  @AfterEach
  void stop() {
    if (server != null) {
      // A zero delay stops the server at once, so the next test can start its own.
      server.stop(0);
    }
  }

  /**
   * maxInFlight is how many extractions the stub runs at once, and extractMillis is how long each
   * one takes. Port 0 lets the system choose a free port, which is read back to build the URL.
   */
  private ContentIndexConfig config(int maxInFlight, long extractMillis) throws IOException {
    stub = new WcsStub(maxInFlight, extractMillis);
    server = WcsStub.start(0, stub);
    return config("http://localhost:" + server.getAddress().getPort() + "/wcs",
        new DownloadServiceRemote("http://localhost:1/wrs"));
  }

  private ContentIndexConfig config(String url, DownloadServiceRemote downloads) {
    // The ticket supplier ignores its refresh argument and always returns the same ticket.
    return new ContentIndexConfig()
        .setContentIndexingUrl(url)
        .setTicketSupplier(refresh -> "ticket-1")
        .setDownloadService(downloads)
        .setContentStreamer((content, domain, length) -> {
          try {
            streamed.add(length);
            // Reads the stream to the end, so the second number is the real byte count and can be
            // compared with the declared length. A read failure is rethrown unchecked so the test
            // fails.
            streamed.add((long) content.readAllBytes().length);
            return true;
          } catch (IOException e) {
            throw new IllegalStateException(e);
          }
        });
  }

  private ContentIndexService service() throws Exception {
    // Up to ten concurrent extractions with no delay, so nothing here waits or is refused.
    return ContentIndexFactory.createContentIndexService(config(10, 0));
  }

  private static MetaDomain domain(String uri, String path) {
    MetaDomain d = new MetaDomain();
    d.setUri(uri);
    d.setType("kbox:Document");
    d.setProperty("kmeta:ResourcePath", path);
    return d;
  }

  private static InputStream text(String s) {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void listsReaderVersions() throws Exception {
    Map<String, String> readers = service().getExtensionToReaderVersions();
    assertEquals("TxtReader-1.0", readers.get("txt"));
    assertEquals("HtmlReader-1.0", readers.get("html"));
  }

  @Test
  void indexesStreamAndSetsProperties() throws Exception {
    MetaDomain d = domain("u1", "/docs/notes.txt");
    // Starts with two skip or empty-text flags and one unrelated flag. A successful extraction
    // removes the first two and keeps MANUAL_CHECK.
    d.setProperty("kmeta:QC", List.of("NO_CONTENT", "SKIPPED_CONTENT_IO_EXCEPTION", "MANUAL_CHECK"));

    // The reader is chosen by the extension of kmeta:ResourcePath, here txt.
    assertTrue(service().indexMetaDomain(text("first line\nsecond line"), d));
    assertEquals("first line\nsecond line", d.getContent());
    assertEquals(true, d.getProperty("kmeta:sysContentProcessed"));
    assertEquals("TxtReader-1.0", d.getProperty("kmeta:sysContentReaderVersion"));
    assertEquals(List.of("MANUAL_CHECK"), d.getMultiStringProperty("kmeta:QC"));
  }

  @Test
  void indexesPathAndFlagsEmptyText(@TempDir Path dir) throws Exception {
    Path page = Files.writeString(dir.resolve("page.html"), "<html><body><h1>Title</h1><p>A &amp; B</p></body></html>");
    Path blank = Files.writeString(dir.resolve("blank.html"), "<p></p>");
    ContentIndexService service = service();
    MetaDomain d = domain("u2", page.toString());
    MetaDomain b = domain("u3", blank.toString());

    assertTrue(service.indexMetaDomain(page, d));
    assertTrue(service.indexMetaDomain(blank, b));
    // Tags are removed, the entity is decoded and the two blocks are joined by one space: "Title A
    // & B".
    assertEquals("Title A & B", d.getContent());
    assertEquals("HtmlReader-1.0", d.getProperty("kmeta:sysContentReaderVersion"));
    // A page with no text still returns true but leaves content null and sets only NO_CONTENT.
    assertNull(b.getContent());
    assertEquals(List.of("NO_CONTENT"), b.getMultiStringProperty("kmeta:QC"));
  }

  @Test
  void indexesPathWithGivenExtension(@TempDir Path dir) throws Exception {
    Path file = Files.writeString(dir.resolve("export.dat"), "<b>bold</b> text");
    MetaDomain d = domain("u4", file.toString());

    // The given extension selects the HTML reader even though the file name ends in .dat.
    assertTrue(service().indexMetaDomain("html", file, d));
    assertEquals("bold text", d.getContent());
  }

  @Test
  void indexesFileDownloadedFromWrs() throws Exception {
    // The stub is mounted under /wcs/ on the same server, so its URL is the WRS URL with /wrs
    // replaced. The upload client also serves as the download service.
    WrsStub wrs = WrsStub.start(0, null);
    try {
      wrs.server().createContext("/wcs/", new WcsStub(10, 0));
      UploadServiceRemote files = new UploadServiceRemote(wrs.url(), "tool", "tool");
      files.setApplicationToken("stub-token");
      MetaDomain d = new MetaDomain();
      d.setUri("doc-1");
      d.setType("example:Item");
      MetaDomain stored = files.uploadStream(text("<p>Report &lt;2024&gt;</p>"), d, "report.html");
      ContentIndexService service = ContentIndexFactory.createContentIndexService(
          config(wrs.url().replace("/wrs", "/wcs"), files));

      // The one-argument overload has no stream or path, so it fetches the stored file through the
      // download service before extraction; the escaped angle brackets come back decoded.
      assertTrue(service.indexMetaDomain(stored));
      assertEquals("Report <2024>", stored.getContent());
      assertEquals("HtmlReader-1.0", stored.getProperty("kmeta:sysContentReaderVersion"));
    } finally {
      wrs.stop();
    }
  }

  @Test
  void streamsLargeContentThroughStreamer() throws Exception {
    // Just over 5 MiB. With this size the content is not set on the domain; it goes to the
    // streamer instead.
    int size = 5 * 1024 * 1024 + 1024;
    MetaDomain d = domain("u5", "/docs/big.txt");

    assertTrue(service().indexMetaDomain(new ByteArrayInputStream("x".repeat(size).getBytes()), d));
    assertNull(d.getContent());
    // One streamer call, in which both the declared length and the bytes read equal size.
    assertEquals(List.of((long) size, (long) size), streamed);
  }

  @Test
  void noReaderForExtension() throws Exception {
    MetaDomain d = domain("u6", "/docs/scan.xyz");

    // With no reader for the extension the call returns false, but the domain is still marked
    // processed and gets no reader version.
    assertFalse(service().indexMetaDomain(text("data"), d));
    assertEquals(true, d.getProperty("kmeta:sysContentProcessed"));
    assertNull(d.getProperty("kmeta:sysContentReaderVersion"));
    assertNull(d.getContent());
  }

  @Test
  void emptyMetadataLineIsFlagged() throws Exception {
    MetaDomain d = domain("u7", "/docs/empty.txt");

    // An empty input still returns true and gets only SKIPPED_CONTENT_EMPTY_METADATA.
    assertTrue(service().indexMetaDomain(text(""), d));
    assertEquals(List.of("SKIPPED_CONTENT_EMPTY_METADATA"), d.getMultiStringProperty("kmeta:QC"));
    assertNull(d.getContent());
  }

  @Test
  void skippedInputsReplaceEarlierFlags(@TempDir Path dir) throws Exception {
    ContentIndexService service = service();
    MetaDomain d = domain("u10", "/docs/gone.txt");
    d.setProperty("kmeta:QC", List.of("NO_CONTENT", "MANUAL_CHECK"));
    MetaDomain missing = domain("u11", dir.resolve("gone.txt").toString()); // no kmeta:Size

    // A null stream replaces NO_CONTENT with SKIPPED_CONTENT_INPUT_STREAM_NULL and keeps
    // MANUAL_CHECK; the order is not fixed, hence the HashSet.
    assertTrue(service.indexMetaDomain((InputStream) null, d));
    // The path does not exist, so SKIPPED_CONTENT_FILE_DOES_NOT_EXIST is set and the call still
    // returns true.
    assertTrue(service.indexMetaDomain(dir.resolve("gone.txt"), missing));
    assertEquals(Set.of("MANUAL_CHECK", "SKIPPED_CONTENT_INPUT_STREAM_NULL"), new HashSet<>(d.getMultiStringProperty("kmeta:QC")));
    assertEquals(List.of("SKIPPED_CONTENT_FILE_DOES_NOT_EXIST"), missing.getMultiStringProperty("kmeta:QC"));
  }

  @Test
  void readTimeoutIsFlagged() throws Exception {
    // The client timeout is set to 1 while each extraction takes 1500 ms, so the read times out
    // and the domain is flagged rather than an exception thrown.
    ContentIndexService service = ContentIndexFactory.createContentIndexService(config(10, 1500).setHttpClientTimeout(1));
    MetaDomain d = domain("u12", "/docs/slow.txt");

    assertTrue(service.indexMetaDomain(text("slow"), d));
    assertEquals(List.of("SKIPPED_CONTENT_SOCKET_TIMEOUT"), d.getMultiStringProperty("kmeta:QC"));
    assertNull(d.getContent());
  }

  @Test
  void busyServerAnswers429() throws Exception {
    // The stub runs one extraction at a time, each taking 1000 ms.
    ContentIndexService service = ContentIndexFactory.createContentIndexService(config(1, 1000));
    service.getExtensionToReaderVersions();
    CompletableFuture<Boolean> first = CompletableFuture.supplyAsync(() -> {
      try {
        return service.indexMetaDomain(text("slow"), domain("u8", "/docs/a.txt"));
      } catch (ContentIndexException e) {
        throw new IllegalStateException(e);
      }
    });
    // Waits until the stub reports the first extraction as running, so the second request is
    // certain to find the slot taken.
    while (stub.inFlight() == 0) {
      Thread.sleep(10);
    }

    // The refusal reaches the caller as a ContentIndexException with the stub's message, while the
    // first request still completes with true.
    ContentIndexException e = assertThrows(ContentIndexException.class,
        () -> service.indexMetaDomain(text("second"), domain("u9", "/docs/b.txt")));
    assertEquals("Too many requests", e.getMessage());
    assertTrue(first.get());
  }

  /**
   * Domains and files come from the WRS stand-in. One executor starts; the balancer reads
   * actuator/load every 5 s and, once it has 10 readings below the maximum load (about 57 s),
   * starts a second one. Each extraction takes 320 ms, so one executor alone needs over 64 s for
   * the 200 files; the test runs about a minute.
   */
  @Test
  void indexesMultithreadedWithLoadBalancing() throws Exception {
    WrsStub wrs = WrsStub.start(0, null);
    try {
      wrs.server().createContext("/wcs/", new WcsStub(10, 320));
      UploadServiceRemote files = new UploadServiceRemote(wrs.url(), "tool", "tool");
      files.setApplicationToken("stub-token");
      DataServiceRemote data = new DataServiceRemote(wrs.url(), "tool", "tool");
      data.setApplicationToken("stub-token");
      // Uploads 200 items, each with text derived from its URI, so the content check below can
      // rebuild the expected text per domain.
      for (int i = 0; i < 200; i++) {
        MetaDomain d = new MetaDomain();
        d.setUri("m" + i);
        d.setType("example:Item");
        files.uploadStream(text("text of m" + i), d, i + ".txt");
      }
      Set<String> threads = ConcurrentHashMap.newKeySet();
      Set<MetaDomain> saved = Collections.synchronizedSet(new HashSet<>());
      List<Integer> progress = Collections.synchronizedList(new ArrayList<>());
      // The ticket supplier records each calling thread's name, which lets the test count executor
      // threads afterwards.
      ContentIndexConfig config = config(wrs.url().replace("/wrs", "/wcs"), files)
          .setTicketSupplier(refresh -> {
            threads.add(Thread.currentThread().getName());
            return "ticket-1";
          })
          .setContentIndexingMaxThreadsCount(2)
          .setDomainsSupplier(() -> new DataServiceRemoteIterator(data, new Query().clas("example:Item"), 50, "example"))
          .setDomainsConsumer(saved::addAll)
          .setProgressTracker(progress::add);

      ContentIndexFactory.createContentIndexService(config).indexMultithreaded();

      assertEquals(200, saved.size());
      assertTrue(saved.stream().allMatch(d -> ("text of " + d.getUri()).equals(d.getContent())));
      // The progress tracker receives exactly 50 and then 100.
      assertEquals(List.of(50, 100), progress);
      threads.remove(Thread.currentThread().getName()); // the balancer's actuator/load calls
      assertEquals(2, threads.size()); // two executors
      // Waits up to three seconds for each recorded executor thread; any thread still alive fails
      // with its name.
      for (Thread t : Thread.getAllStackTraces().keySet()) {
        if (threads.contains(t.getName())) {
          t.join(3000); // the pool is shut down once indexing is over
          assertFalse(t.isAlive(), t.getName());
        }
      }
    } finally {
      wrs.stop();
    }
  }

  @Test
  void buildsPredefinedRequest() throws Exception {
    // Other file types use the size limit 2, so TXT gets 1 MiB and HTML gets 2 MiB; "htm" in the
    // last set shows up under the HTML format.
    SearchRequest sr = service().buildPredefinedRequest(Map.of("txt", 1L), 2, true, " ",
        Set.of(), Set.of("htm"));

    // Candidates are sorted by kmeta:Size ascending, and the first condition is a greater-than on
    // kmeta:Size.
    assertEquals("kmeta:Size", sr.getPagination().getSortField());
    assertEquals(Pagination.Direction.ASC, sr.getPagination().getDirection());
    Query q = sr.getQuery();
    assertEquals("kmeta:Size", q.getGt().get(0).getName());
    // Each or branch starts with an eq on the format, which is used as the key here.
    Map<Object, Query> byFormat = q.getOr().stream()
        .collect(Collectors.toMap(o -> o.getEq().get(0).getValue(), o -> o));
    assertEquals(Set.of("TXT", "HTML"), byFormat.keySet());
    // Limits are stored in bytes: 1 becomes 1024 * 1024 and 2 becomes 2 * 1024 * 1024.
    assertEquals(1024L * 1024, byFormat.get("TXT").getLe().get(0).getValue());
    assertEquals(2L * 1024 * 1024, byFormat.get("HTML").getLe().get(0).getValue());
    Query html = byFormat.get("HTML");
    // An HTML item qualifies when its reader version differs from HtmlReader-1.0, or when the flag
    // tested in the second alternative is not true.
    assertEquals("HtmlReader-1.0", html.getOr().get(0).getNot().get(0).getEq().get(0).getValue());
    assertEquals(true, html.getOr().get(1).getNot().get(0).getEq().get(0).getValue());
    // six small-image exclusions, then the kbox folder and well-log-curve classes
    assertEquals(8, q.getNot().size());
    // The exclusions after the six image ones are for the two kbox classes; their order is not
    // fixed, hence a set.
    assertEquals(Set.of("kbox:WellLogCurve", "kbox:Folder"),
        q.getNot().subList(6, 8).stream().map(n -> n.getClas().get(0)).collect(Collectors.toSet()));
  }
}
