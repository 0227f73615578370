// Stand-in for WRS (the remote data server, which can't be had here), used for tests and local runs.
package stub.wrs;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The WRS stand-in: one JDK HttpServer serving the current clients under /wrs/ and the 3.1
 * clients under /wrs31/, with all state held in memory. Settings come from wrs-stub.json on the
 * classpath unless a file is given; schemas from wrs-schemas.json on the classpath.
 */
public final class WrsStub {
    final ObjectNode settings;
    final Auth auth;
    final Schema schema;
    final DataStore data;
    final Sequences sequences;
    final FileStore files;
    final Settings config;
    final Others others;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** One sent email as the stand-in keeps it. */
    public static final class Email {
        public final List<String> to = new ArrayList<>();
        public final List<String> cc = new ArrayList<>();
        public final List<String> bcc = new ArrayList<>();
        public String from;
        public String subject;
        public String message;
        public boolean html;
        /** Attachment name -> bytes, in the order sent. */
        public final Map<String, byte[]> attachments = new LinkedHashMap<>();
    }

    private WrsStub(int port, ObjectNode settings) throws IOException {
        this.settings = settings;
        auth = new Auth(this);
        schema = new Schema(this);
        data = new DataStore(this);
        sequences = new Sequences();
        files = new FileStore(this);
        config = new Settings(this);
        others = new Others(this);

        Http.Router wrs = new Http.Router("/wrs", false, this, auth::check);
        auth.routes(wrs);
        data.routes(wrs);
        sequences.routes(wrs);
        schema.routes(wrs);
        files.routes(wrs);
        config.routes(wrs);
        others.routes(wrs);
        Http.Router wrs31 = new Http.Router("/wrs31", true, this, auth::check);
        new Api31(this).routes(wrs31);

        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/wrs/", wrs);
        server.createContext("/wrs31/", wrs31);
        server.setExecutor(executor);
        server.start();
    }

    public static WrsStub start(int port, Path settingsFileOrNull) throws IOException {
        ObjectNode settings;
        if (settingsFileOrNull != null) {
            settings = (ObjectNode) Http.JSON.readTree(Files.readAllBytes(settingsFileOrNull));
        } else {
            try (InputStream in = WrsStub.class.getResourceAsStream("/wrs-stub.json")) {
                if (in == null) throw new IOException("wrs-stub.json is not on the classpath");
                settings = (ObjectNode) Http.JSON.readTree(in);
            }
        }
        return new WrsStub(port, settings);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Service URL for the current clients. */
    public String url() {
        return "http://localhost:" + port() + "/wrs";
    }

    /** Service URL for the 3.1 clients. */
    public String url31() {
        return "http://localhost:" + port() + "/wrs31";
    }

    /** The server itself, so other stand-ins (/wcs/, /oep/) can add their contexts. */
    public HttpServer server() {
        return server;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Lifetime of tickets issued from now on (also settable with -Dwrs.stub.ticketLifetimeSeconds). */
    public synchronized void setTicketLifetimeSeconds(long seconds) {
        auth.lifetimeSeconds = seconds;
    }

    /** Emails sent through email/send.json, oldest first. */
    public synchronized List<Email> outbox() {
        return new ArrayList<>(others.outbox);
    }

    /** Load jobs (loadExcel, load/domainFile, load/domain) by id, oldest first, with their current state. */
    public synchronized Map<String, String> loadJobs() {
        Map<String, String> out = new LinkedHashMap<>();
        others.jobs.forEach((id, job) -> out.put(id, job.state));
        return out;
    }

    /** Usage records (stats/*.json) as kept, oldest first: the fields sent, with kind, username and recordedAt (ms). */
    public synchronized List<Map<String, Object>> statistics() {
        List<Map<String, Object>> out = new ArrayList<>();
        others.stats.forEach(s -> out.add(Http.JSON.convertValue(s, Map.class)));
        return out;
    }

    /**
     * Usage: WrsStub [port] [settings.json]; or -Dwrs.stub.port / -Dwrs.stub.settings. Default port 8090.
     * The content-extraction and OEP stand-ins are mounted on the same server under /wcs/ and /oep/.
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("wrs.stub.port", "8090"));
        String file = args.length > 1 ? args[1] : System.getProperty("wrs.stub.settings");
        WrsStub stub = start(port, file == null ? null : Paths.get(file));
        stub.server().createContext("/wcs/", new stub.wcs.WcsStub(10, 0));
        stub.server().createContext("/oep/", new stub.oep.OepStub());
        System.out.println("WRS stand-in at " + stub.url() + " (3.1 clients: " + stub.url31() + "), content extraction at "
                + "http://localhost:" + stub.port() + "/wcs/, OEP journal at http://localhost:" + stub.port() + "/oep/search");
    }
}
