// Stand-in for the OEP journal site (the public postal journal, which can't be had here), used for tests and local runs.
package stub.oep;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Serves the pages the OepCommand crawls, built from the journal entries of oep-journal.json,
 * newest published first: list pages {base}search?page=N (a table id="content" whose second
 * column links to the document, and a title="Neste side" link while pages are left) and document
 * pages {base}document?id=X (a table class="defaultTable" of label/value rows and a hidden
 * journalPostId). An entry marked
 * "removed" is listed but its page is a notice, not a document page. Mount it under its own base
 * path ("/oep/") or run it alone with start(port) or main.
 */
public class OepStub implements HttpHandler {

	/** The document page rows, in the site's order; the labels are the keys of the data file. */
	private static final String[] LABELS = {"Sak", "Dokumenttittel", "Saksnummer", "Dokumentnummer", "Dokumenttype", "Avsender",
			"Mottaker", "Dokumentdato", "Journaldato", "Unntaksgrunnlag dokument", "Arkivkode", "Publisert i OEP"};
	private static final String PUBLISHED = "Publisert i OEP";
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private final List<Map<String, Object>> entries;
	private final int pageSize;

	/** The page size is the system property oep.pageSize, 3 when unset. */
	public OepStub() throws IOException {
		this(Integer.getInteger("oep.pageSize", 3));
	}

	public OepStub(int pageSize) throws IOException {
		this.pageSize = pageSize;
		try (InputStream in = OepStub.class.getResourceAsStream("/oep-journal.json")) {
			entries = new ObjectMapper().readValue(in, new TypeReference<List<Map<String, Object>>>() {});
		}
		entries.sort(Comparator.comparing((Map<String, Object> e) -> LocalDate.parse(text(e, PUBLISHED), DATE)).reversed());
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String base = exchange.getHttpContext().getPath();
		String path = StringUtils.removeStart(exchange.getRequestURI().getPath(), base);
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		if ("search".equals(path)) {
			int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
			reply(exchange, 200, listPage(base, page));
		} else if ("document".equals(path)) {
			Map<String, Object> entry = entries.stream().filter(e -> Objects.equals(text(e, "journalPostId"), query.get("id")))
					.findFirst().orElse(null);
			if (entry == null || Boolean.TRUE.equals(entry.get("removed"))) {
				reply(exchange, entry == null ? 404 : 200, page("Journalpost", "<p>Journalposten finnes ikke eller er ikke lenger tilgjengelig.</p>"));
			} else {
				reply(exchange, 200, documentPage(entry));
			}
		} else {
			reply(exchange, 404, page("Ikke funnet", "<p>Siden finnes ikke.</p>"));
		}
	}

	private String listPage(String base, int page) {
		StringBuilder rows = new StringBuilder("<table id=\"content\">\n<tr><th>Publisert</th><th>Dokument</th><th>Saksnummer</th></tr>\n");
		int from = (page - 1) * pageSize;
		for (Map<String, Object> e : entries.subList(Math.min(from, entries.size()), Math.min(from + pageSize, entries.size()))) {
			rows.append("<tr><td>").append(text(e, PUBLISHED)).append("</td><td>\n<a href=\"").append(base)
					.append("document?id=").append(text(e, "journalPostId")).append("\">").append(escape(text(e, "Dokumenttittel")))
					.append("</a>\n</td><td>").append(escape(text(e, "Saksnummer"))).append("</td></tr>\n");
		}
		rows.append("</table>\n");
		if (from + pageSize < entries.size()) {
			rows.append("<a href=\"").append(base).append("search?page=").append(page + 1).append("\" title=\"Neste side\">Neste side</a>\n");
		}
		return page("Offentlig journal - side " + page, rows.toString());
	}

	private String documentPage(Map<String, Object> entry) {
		StringBuilder rows = new StringBuilder("<table class=\"defaultTable\">\n");
		for (String label : LABELS) {
			rows.append("<tr><th>").append(escape(label)).append("</th><td>").append(escape(text(entry, label))).append("</td></tr>\n");
		}
		rows.append("</table>\n<form><input type=\"hidden\" name=\"journalPostId\" value=\"")
				.append(text(entry, "journalPostId")).append("\"/></form>\n");
		return page(escape(text(entry, "Dokumenttittel")), rows.toString());
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n" + body + "</body></html>\n";
	}

	/** Markup characters and the letters beyond ASCII go as entities, as the site sends them. */
	private static String escape(String s) {
		return StringEscapeUtils.escapeHtml4(s);
	}

	private static String text(Map<String, Object> entry, String key) {
		Object value = entry.get(key);
		return value == null ? "" : value.toString();
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		for (String pair : StringUtils.split(StringUtils.defaultString(rawQuery), '&')) {
			params.put(StringUtils.substringBefore(pair, "="), StringUtils.substringAfter(pair, "="));
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String html) throws IOException {
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Starts a server on localhost:port (0 for any free port) with this stand-in under /oep/. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/oep/", new OepStub());
		server.start();
		return server;
	}

	/** Argument: the port, 8091 when none; the list starts at http://localhost:PORT/oep/search. */
	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("OEP stand-in on http://localhost:" + server.getAddress().getPort() + "/oep/search");
	}
}
