// Stand-in for WRS (the remote data server, which can't be had here), used for tests and local runs.
package stub.wrs;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shared router and helpers: path matching, JSON/text/file replies, error replies, ticket checks. */
final class Http {
    static final ObjectMapper JSON = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS);

    private Http() {
    }

    /** An error reply: HTTP status plus the code and message the clients read. */
    static final class WrsError extends RuntimeException {
        final int status;
        final String code;

        WrsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static WrsError err(int status, String code, String message) {
        return new WrsError(status, code, message);
    }

    static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    static ArrayNode arr() {
        return JSON.createArrayNode();
    }

    static String str(JsonNode n, String field) {
        JsonNode v = n == null ? null : n.get(field);
        return v == null || v.isNull() ? null : v.asText();
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Values of a JSON node as a list: an array gives its elements, a single value itself, null nothing. */
    static List<JsonNode> values(JsonNode n) {
        List<JsonNode> out = new ArrayList<>();
        if (n == null || n.isNull() || n.isMissingNode()) return out;
        if (n.isArray()) n.forEach(out::add);
        else out.add(n);
        return out;
    }

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss:SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyyMMddHHmmss"};

    /** Lenient date reading (ISO 8601 forms and the ones the clients write); null when it is no date. */
    static Date parseDate(String s) {
        if (s == null || !s.matches("\\d{4}-?\\d{2}-?\\d{2}.*")) return null;
        for (String p : DATE_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return d;
        }
        return null;
    }

    static String formatDate(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(d);
    }

    /** One part of a multipart body. */
    static final class Part {
        final String name;
        final String filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** A file reply with Content-Disposition. */
    static final class FileReply {
        final String name;
        final byte[] data;

        FileReply(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /** One request: method, decoded path variables, query parameters, body and the caller's session. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final Map<String, String> vars = new LinkedHashMap<>();
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final byte[] body;
        Auth.Session session;

        Req(HttpExchange ex, byte[] body) {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            this.body = body;
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    if (kv.isEmpty()) continue;
                    int i = kv.indexOf('=');
                    String k = decodeQuery(i < 0 ? kv : kv.substring(0, i));
                    String v = i < 0 ? "" : decodeQuery(kv.substring(i + 1));
                    query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
                }
            }
        }

        String var(String name) {
            return vars.get(name);
        }

        String param(String name) {
            List<String> v = query.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> params(String name) {
            return query.getOrDefault(name, new ArrayList<>());
        }

        boolean flag(String name) {
            return Boolean.parseBoolean(param(name));
        }

        int intParam(String name, int def) {
            String v = param(name);
            return blank(v) ? def : Integer.parseInt(v.trim());
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonNode json() {
            if (body.length == 0) return MissingNode.getInstance();
            try {
                return JSON.readTree(body);
            } catch (IOException e) {
                throw err(400, "JSON_1", "Malformed JSON body: " + e.getMessage());
            }
        }

        /** A body that is a JSON string ("x"), or else the raw text. */
        String jsonString() {
            JsonNode n;
            try {
                n = JSON.readTree(body);
            } catch (IOException e) {
                return text();
            }
            return n != null && n.isTextual() ? n.asText() : text();
        }

        /** Splits a multipart body (a multipart/* Content-Type) on the boundary of its Content-Type. */
        List<Part> parts() {
            String ct = header("Content-Type");
            Matcher m = Pattern.compile("boundary=\"?([^\";,]+)\"?").matcher(ct == null ? "" : ct);
            if (!m.find() || !ct.toLowerCase().startsWith("multipart/")) {
                throw err(400, "MULTIPART_1", "The body is not multipart (no multipart type or boundary)");
            }
            byte[] delim = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            List<Part> out = new ArrayList<>();
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2;
                int next = indexOf(body, delim, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                out.add(new Part(headerParam(head, "name"), headerParam(head, "filename"),
                        Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2))));
                pos = next;
            }
            return out;
        }

        Part part(String name) {
            return parts().stream().filter(p -> name.equals(p.name)).findFirst().orElse(null);
        }
    }

    private static String headerParam(String head, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String decodeQuery(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String decodePath(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String encodeName(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] pattern;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.pattern = pattern.split("/");
            this.open = open;
            this.handler = handler;
        }

        /** Literal segments, {var} for one segment, {var*} for one or more segments joined with '/'. */
        boolean match(List<String> path, Map<String, String> vars) {
            int rest = -1;
            for (int i = 0; i < pattern.length; i++) if (pattern[i].endsWith("*}")) rest = i;
            if (rest < 0 ? path.size() != pattern.length : path.size() < pattern.length) return false;
            int extra = path.size() - pattern.length;
            for (int i = 0, p = 0; i < pattern.length; i++) {
                String seg = pattern[i];
                if (i == rest) {
                    vars.put(seg.substring(1, seg.length() - 2), String.join("/", path.subList(p, p + extra + 1)));
                    p += extra + 1;
                } else {
                    String v = path.get(p++);
                    if (seg.startsWith("{")) vars.put(seg.substring(1, seg.length() - 1), v);
                    else if (!seg.equals(v)) return false;
                }
            }
            return true;
        }
    }

    /**
     * Serves one base path. Handlers return a JsonNode (JSON), a String/Boolean/Number (bare text),
     * a FileReply (bytes with Content-Disposition) or null (bare "true"). The 3.1 flavour wraps every
     * success in {"result": payload} and every error in {"error":{"errorCode","errorMessage"}}.
     */
    static final class Router implements HttpHandler {
        private final String base;
        private final boolean v31;
        private final Object lock;
        private final Consumer<Req> ticketCheck;
        private final List<Route> routes = new ArrayList<>();

        /** Every handler runs holding the lock, so the held state needs no other synchronization. */
        Router(String base, boolean v31, Object lock, Consumer<Req> ticketCheck) {
            this.base = base;
            this.v31 = v31;
            this.lock = lock;
            this.ticketCheck = ticketCheck;
        }

        /** A route that needs a valid ticket. */
        Router on(String method, String pattern, Handler h) {
            routes.add(new Route(method, pattern, false, h));
            return this;
        }

        /** A route that checks no ticket (login, ticket validation). */
        Router open(String method, String pattern, Handler h) {
            routes.add(new Route(method, pattern, true, h));
            return this;
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            try (ex) {
                byte[] body = ex.getRequestBody().readAllBytes();
                Object result;
                int status = 200;
                try {
                    result = dispatch(ex, body);
                } catch (WrsError e) {
                    status = e.status;
                    result = error(e.code, e.getMessage());
                } catch (Exception e) {
                    status = 500;
                    result = error("UNK_01", e.getClass().getName() + ": " + e.getMessage());
                }
                send(ex, status, result);
            }
        }

        private ObjectNode error(String code, String message) {
            ObjectNode o = obj();
            if (v31) {
                o.putObject("error").put("errorCode", code).put("errorMessage", message);
            } else {
                o.put("code", code).put("message", message);
            }
            return o;
        }

        private Object dispatch(HttpExchange ex, byte[] body) throws Exception {
            String raw = ex.getRequestURI().getRawPath();
            String rel = raw.length() > base.length() ? raw.substring(base.length()) : "";
            while (rel.startsWith("/")) rel = rel.substring(1);
            if (rel.endsWith(".json")) rel = rel.substring(0, rel.length() - 5);
            List<String> path = new ArrayList<>();
            for (String s : rel.split("/", -1)) path.add(decodePath(s));
            Req req = new Req(ex, body);
            boolean pathKnown = false;
            for (Route route : routes) {
                Map<String, String> vars = new LinkedHashMap<>();
                if (!route.match(path, vars)) continue;
                pathKnown = true;
                if (!route.method.equals(req.method)) continue;
                req.vars.putAll(vars);
                Object result;
                synchronized (lock) {
                    if (!route.open) ticketCheck.accept(req);
                    result = route.handler.handle(req);
                }
                if (v31 && !(result instanceof FileReply)) {
                    ObjectNode env = obj();
                    env.set("result", result == null ? JSON.valueToTree(true) : JSON.valueToTree(result));
                    return env;
                }
                return result;
            }
            throw pathKnown ? err(405, "HTTP_405", req.method + " not allowed on " + rel)
                    : err(404, "HTTP_404", "No service at " + rel);
        }

        private static void send(HttpExchange ex, int status, Object result) throws IOException {
            byte[] bytes;
            String type;
            if (result == null) {
                bytes = "true".getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=UTF-8";
            } else if (result instanceof FileReply) {
                FileReply f = (FileReply) result;
                bytes = f.data;
                type = "application/octet-stream";
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + encodeName(f.name) + "\"");
            } else if (result instanceof JsonNode) {
                bytes = JSON.writeValueAsBytes(result);
                type = "application/json; charset=UTF-8";
            } else {
                bytes = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
                type = "text/plain; charset=UTF-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(bytes);
                }
            }
        }
    }
}
