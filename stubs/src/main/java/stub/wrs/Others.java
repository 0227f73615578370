// Stand-in for WRS (the remote data server, which can't be had here), used for tests and local runs.
package stub.wrs;

import static stub.wrs.Http.arr;
import static stub.wrs.Http.blank;
import static stub.wrs.Http.err;
import static stub.wrs.Http.obj;
import static stub.wrs.Http.str;
import static stub.wrs.Http.values;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The other services: entity validation and dictionaries, email, index maintenance, geo,
 * languages, load (WL), permissions, usage statistics and the anzyz/wavec analysis calls.
 */
final class Others {
    static final List<String> LOAD_STATES = List.of("PENDING_PROCESSING", "PENDING_CANCEL", "CANCELLED", "PENDING_PAUSE",
            "PAUSED", "PROCESSING", "COMPLETED", "COMPLETED_WITH_FAILURES", "FAILED");
    private static final Set<String> FINAL_STATES = Set.of("CANCELLED", "COMPLETED", "COMPLETED_WITH_FAILURES", "FAILED");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?");

    /** A load job: what was received and the state it is in. */
    static final class Job {
        String state = "PENDING_PROCESSING";
        final String fileName;
        final byte[] data;
        final JsonNode domain;

        Job(String fileName, byte[] data, JsonNode domain) {
            this.fileName = fileName;
            this.data = data;
            this.domain = domain;
        }
    }

    private static final class Index {
        boolean optimizing;
        boolean regenerating;
        int progress;
        long regenerated;
        String startDate = "";
    }

    private final WrsStub stub;
    final List<WrsStub.Email> outbox = new ArrayList<>();
    final Map<String, Job> jobs = new LinkedHashMap<>();
    private final Map<String, ObjectNode> loadSettings = new LinkedHashMap<>();
    private final Map<String, Index> index = new HashMap<>();
    final List<ObjectNode> stats = new ArrayList<>();

    Others(WrsStub stub) {
        this.stub = stub;
        stub.settings.path("loadSettings").fields().forEachRemaining(e -> loadSettings.put(e.getKey(), (ObjectNode) e.getValue().deepCopy()));
    }

    void routes(Http.Router r) {
        validation(r);
        r.on("POST", "email/send", this::email);
        indexMaintenance(r);
        r.on("GET", "geo/layers", q -> {
            ArrayNode a = arr();
            for (JsonNode l : stub.settings.path("geoLayers")) if (l.path("enabled").asBoolean(true)) a.add(l.deepCopy());
            return a;
        });
        r.on("GET", "geo/{ns}/{mc}/extent", q -> extent(q.var("ns"), q.var("mc"), q.json().path("query")));
        r.on("GET", "langs/registeredFromConfig", q -> stub.settings.path("languages").deepCopy());
        load(r);
        r.on("GET", "permissions/allowed", q -> {
            if (!Auth.PERMISSIONS.contains(q.param("permission"))) throw err(400, "PERM_1", "Unknown permission " + q.param("permission"));
            return stub.auth.allowed(q.param("permission"), q.param("object"));
        });
        r.on("GET", "permissions/permissions", q -> permissions(q.param("object")));
        r.on("GET", "permissions/metaclass/all", q -> {
            ObjectNode o = obj();
            stub.schema.classNames().forEach(mc -> o.set(mc, permissions(mc)));
            return o;
        });
        statistics(r);
        r.on("GET", "queryproc/anzyz/isEnabled", q -> stub.settings.path("anzyzEnabled").asBoolean());
        r.on("GET", "queryproc/wavec/isEnabled", q -> stub.settings.path("wavecEnabled").asBoolean());
        r.on("POST", "queryproc/anzyz/topicRequest", q -> {
            enabled("anzyzEnabled");
            return topWords("topics", words(str(q.json(), "text")), Set.of(), q.json().path("count").asInt());
        });
        r.on("POST", "queryproc/wavec/queryRequest", q -> {
            enabled("wavecEnabled");
            // related words: those that share the stored entities' texts with the query's words
            List<String> query = words(str(q.json(), "query"));
            List<String> related = new ArrayList<>();
            for (String ns : stub.schema.names()) {
                for (ObjectNode e : stub.data.select(ns, null)) {
                    List<String> texts = new ArrayList<>();
                    collectText(e.path("properties"), texts);
                    if (e.hasNonNull("content")) texts.add(e.get("content").asText());
                    List<String> w = words(String.join(" ", texts));
                    if (w.stream().anyMatch(query::contains)) related.addAll(w);
                }
            }
            return topWords("words", related, Set.copyOf(query), q.json().path("count").asInt());
        });
    }

    // ---- validation against the schema and the edit settings ----------------------------------

    private void validation(Http.Router r) {
        r.on("POST", "validation/validateEntities", q -> {
            ObjectNode errors = obj();
            for (JsonNode e : values(q.json())) validate(e, errors);
            return errors.size() == 0 ? obj() : obj().set("errors", errors);
        });
        r.on("GET", "validation/dictionaries/{cls}", q -> {
            ObjectNode cls = classOrFail(q.var("cls"));
            JsonNode constraint = constraint(q.header("validationConstraints"));
            ObjectNode out = obj();
            cls.path("metaProperties").fieldNames().forEachRemaining(p -> {
                ObjectNode s = stub.config.propertySettings(q.var("cls"), p);
                if (s != null && s.hasNonNull("editDataType")) out.set(p, dictionary(q.var("cls"), p, s, constraint));
            });
            return out;
        });
        r.on("POST", "validation/dictionaries/{cls}/{prop}", q -> {
            classOrFail(q.var("cls"));
            String c = null;
            for (String kv : q.text().split("&")) {
                if (kv.startsWith("validationConstraints=")) c = Http.decodeQuery(kv.substring(kv.indexOf('=') + 1));
            }
            return dictionary(q.var("cls"), q.var("prop"), stub.config.propertySettings(q.var("cls"), q.var("prop")), constraint(c));
        });
    }

    private static JsonNode constraint(String base64) throws IOException {
        return blank(base64) ? null : Http.JSON.readTree(Base64.getMimeDecoder().decode(base64));
    }

    private ObjectNode classOrFail(String mc) {
        ObjectNode c = stub.schema.findClass(mc);
        if (c == null) throw err(404, "SCHEMA_2", "Unknown class " + mc);
        return c;
    }

    /** Errors by property: unknown class/property, value not of the schema type, and the edit settings' rules. */
    private void validate(JsonNode e, ObjectNode errors) {
        String type = str(e, "type");
        ObjectNode cls = stub.schema.findClass(type);
        if (cls == null) {
            error(errors, "type", "Unknown class " + type);
            return;
        }
        e.path("properties").fields().forEachRemaining(f -> {
            String name = f.getKey();
            JsonNode mp = cls.path("metaProperties").get(name);
            if (mp == null) {
                error(errors, name, "Unknown property " + name + " of " + type);
                return;
            }
            String t = mp.path("type").asText();
            List<JsonNode> vals = values(f.getValue());
            if (vals.size() > 1 && !"string_multiple".equals(t)) error(errors, name, "Only one value is allowed");
            for (JsonNode v : vals) if (!ofType(v, t)) error(errors, name, "'" + v.asText() + "' is not a valid " + t);
            ObjectNode s = stub.config.propertySettings(type, name);
            if (s == null) return;
            String expr = str(s, "validationExpression");
            for (JsonNode v : vals) if (!blank(expr) && !v.asText().matches(expr)) error(errors, name, "Validation expression error");
            if (s.path("unique").asBoolean()) {
                for (ObjectNode other : stub.data.select(type.split(":")[0], obj().set("clas", arr().add(type)))) {
                    if (other.path("uri").asText().equals(str(e, "uri"))) continue;
                    for (JsonNode ov : values(other.path("properties").get(name))) {
                        for (JsonNode v : vals) if (DataStore.same(ov, v)) error(errors, name, "The value '" + v.asText() + "' is not unique");
                    }
                }
            }
            String edit = str(s, "editDataType");
            if (edit != null && !"LDAP".equals(edit)) {
                ArrayNode dict = dictionary(type, name, s, null);
                for (JsonNode v : vals) {
                    boolean known = false;
                    for (JsonNode d : dict) known |= DataStore.same(d, v);
                    if (!known) error(errors, name, "Refererence data error");
                }
            }
        });
    }

    private static void error(ObjectNode errors, String prop, String description) {
        errors.withArray(prop).add(obj().put("propertyName", prop).put("errorDescription", description));
    }

    private static boolean ofType(JsonNode v, String type) {
        BigDecimal n = DataStore.number(v);
        switch (type) {
            case "int": case "integer": case "long": case "short":
                return n != null && n.stripTrailingZeros().scale() <= 0;
            case "double": case "float": case "decimal":
                return n != null;
            case "boolean":
                return v.isBoolean() || v.asText().equalsIgnoreCase("true") || v.asText().equalsIgnoreCase("false");
            case "date": case "dateTime":
                return Http.parseDate(v.asText()) != null;
            default:
                return true;
        }
    }

    /**
     * Allowed values of a property: COMMA_SEPARATED lists editParameters.values; otherwise the
     * distinct values of editParameters.property (or the property itself) over the entities of
     * editParameters.metaclass (or the class itself) that agree with the constraint domain.
     */
    private ArrayNode dictionary(String cls, String prop, ObjectNode setting, JsonNode constraint) {
        ArrayNode out = arr();
        JsonNode params = setting == null ? obj() : setting.path("editParameters");
        if (setting != null && "COMMA_SEPARATED".equals(str(setting, "editDataType"))) {
            for (String v : String.valueOf(str(params, "values")).split(",")) if (!blank(v) && !"null".equals(v)) out.add(v.trim());
            return out;
        }
        String refClass = blank(str(params, "metaclass")) ? cls : str(params, "metaclass");
        String refProp = blank(str(params, "property")) ? prop : str(params, "property");
        TreeMap<String, JsonNode> distinct = new TreeMap<>();
        for (ObjectNode e : stub.data.select(refClass.split(":")[0], obj().set("clas", arr().add(refClass)))) {
            boolean fits = true;
            if (constraint != null) {
                for (Map.Entry<String, JsonNode> c : (Iterable<Map.Entry<String, JsonNode>>) () -> constraint.path("properties").fields()) {
                    List<JsonNode> have = values(e.path("properties").get(c.getKey()));
                    if (have.isEmpty() || c.getValue().isNull()) continue;
                    boolean any = false;
                    for (JsonNode h : have) for (JsonNode w : values(c.getValue())) any |= DataStore.same(h, w);
                    fits &= any;
                }
            }
            if (fits) values(e.path("properties").get(refProp)).forEach(v -> distinct.putIfAbsent(v.asText(), v));
        }
        distinct.values().forEach(out::add);
        return out;
    }

    // ---- email ---------------------------------------------------------------------------------

    private Object email(Http.Req q) throws IOException {
        List<Http.Part> parts = q.parts();
        Http.Part json = parts.stream().filter(p -> "email".equals(p.name)).findFirst()
                .orElseThrow(() -> err(400, "EMAIL_1", "No email part"));
        JsonNode j = Http.JSON.readTree(json.data);
        WrsStub.Email m = new WrsStub.Email();
        values(j.get("to")).forEach(v -> m.to.add(v.asText()));
        values(j.get("cc")).forEach(v -> m.cc.add(v.asText()));
        values(j.get("bcc")).forEach(v -> m.bcc.add(v.asText()));
        m.from = str(j, "from");
        m.subject = str(j, "subject");
        m.message = str(j, "message");
        m.html = j.path("html").asBoolean();
        List<String> all = new ArrayList<>(m.to);
        all.addAll(m.cc);
        all.addAll(m.bcc);
        if (all.isEmpty()) throw err(400, "EMAIL_1", "The email has no recipient");
        for (String a : all) if (a == null || !a.matches("[^@\\s]+@[^@\\s]+")) throw err(400, "EMAIL_2", "Invalid address " + a);
        for (Http.Part p : parts) {
            if ("attachedFiles".equals(p.name)) m.attachments.put(blank(p.filename) ? "attachment" + m.attachments.size() : p.filename, p.data);
        }
        outbox.add(m);
        return null;
    }

    // ---- index maintenance ---------------------------------------------------------------------

    private void indexMaintenance(Http.Router r) {
        r.on("GET", "functions/data/{ns}", q -> indexStatus(q.var("ns")));
        r.on("POST", "functions/data/{ns}/optimize", q -> {
            stub.data.store(q.var("ns"));
            index.computeIfAbsent(q.var("ns"), k -> new Index()).optimizing = true;
            return null;
        });
        r.on("POST", "functions/data/{ns}/regenerate", q -> regenerate(q.var("ns"), stub.data.store(q.var("ns")).size(), ""));
        r.on("POST", "functions/data/{ns}/regenerateFromIndex",
                q -> regenerate(q.var("ns"), stub.data.select(q.var("ns"), null).size(), " from the index"));
    }

    /** Starts a regeneration of the index from the store, or (from " from the index") from the index itself. */
    private ObjectNode regenerate(String ns, int docs, String from) {
        Index i = index.computeIfAbsent(ns, k -> new Index());
        if (i.regenerating) throw err(409, "INDEX_1", "A regeneration of " + ns + " is running");
        i.regenerating = true;
        i.progress = 0;
        i.startDate = Http.formatDate(new Date());
        return obj().put("result", "Regeneration of " + ns + from + " started for " + docs + " documents");
    }

    /** The store's counts; each status read moves a running optimize/regeneration on (optimize: 1 read, regenerate: 2). */
    private ObjectNode indexStatus(String ns) throws IOException {
        DataStore.Stats st = stub.data.stats(ns);
        Index i = index.computeIfAbsent(ns, k -> new Index());
        List<ObjectNode> docs = stub.data.select(ns, null);
        long size = Http.JSON.writeValueAsBytes(docs).length;
        int[] shape = stub.schema.shape(ns);
        ObjectNode o = obj().put("indexName", ns).put("indexAlias", ns)
                .put("docCount", docs.size()).put("totalDocCount", docs.size())
                .put("deletedDocCount", st.deleted).put("totalDeletedDocCount", st.deleted)
                .put("numberOfSegments", st.segments).put("optimized", st.segments <= 1 && st.deleted == 0)
                .put("optimizing", i.optimizing).put("regenerating", i.regenerating)
                .put("regenerationProgress", i.progress).put("regeneratedCount", i.regenerated).put("startDate", i.startDate)
                .put("indexSize", size).put("totalIndexSize", size * (1 + shape[1]))
                .put("numberOfShards", shape[0]).put("numberOfReplicas", shape[1]).put("numberOfNodes", 1);
        if (i.optimizing) {
            i.optimizing = false;
            st.segments = 1;
            st.deleted = 0;
        }
        if (i.regenerating && (i.progress += 50) >= 100) {
            i.progress = 100;
            i.regenerating = false;
            i.regenerated = docs.size();
            st.segments = 1;
            st.deleted = 0;
        }
        return o;
    }

    // ---- geo ----------------------------------------------------------------------------------

    /** [minX, minY, maxX, maxY] over the WKT coordinates of the selected entities of that class; [] when none. */
    private ArrayNode extent(String ns, String mc, JsonNode query) {
        double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        boolean any = false;
        for (ObjectNode e : stub.data.select(ns, query)) {
            if (!mc.equals(str(e, "type")) || blank(str(e, "wktShape"))) continue;
            List<Double> n = new ArrayList<>();
            Matcher m = NUMBER.matcher(str(e, "wktShape"));
            while (m.find()) n.add(Double.parseDouble(m.group()));
            for (int k = 0; k + 1 < n.size(); k += 2) {
                any = true;
                box[0] = Math.min(box[0], n.get(k));
                box[1] = Math.min(box[1], n.get(k + 1));
                box[2] = Math.max(box[2], n.get(k));
                box[3] = Math.max(box[3], n.get(k + 1));
            }
        }
        ArrayNode a = arr();
        if (any) for (double d : box) a.add(d);
        return a;
    }

    // ---- load (WL) ----------------------------------------------------------------------------

    private void load(Http.Router r) {
        r.on("GET", "load/settings/mc/{mc}/hasSettings", q -> loadSettings.containsKey(q.var("mc")));
        r.on("GET", "load/settings", q -> {
            ObjectNode o = obj();
            loadSettings.forEach((mc, c) -> o.set(mc, c.deepCopy()));
            return o;
        });
        r.on("GET", "load/settings/ns/{ns}", q -> {
            stub.data.store(q.var("ns"));
            ArrayNode a = arr();
            loadSettings.forEach((mc, c) -> {
                if (mc.startsWith(q.var("ns") + ":")) a.add(c.deepCopy());
            });
            return a;
        });
        r.on("GET", "load/settings/mc/{mc}", q -> loadConfig(q.var("mc")).deepCopy());
        r.on("POST", "load/settings", q -> {
            String mc = str(q.json(), "metaclass");
            classOrFail(mc);
            loadSettings.put(mc, (ObjectNode) q.json());
            return null;
        });
        r.on("GET", "load/folders/{mc}", q -> {
            String dir = str(loadConfig(q.var("mc")), "stagingDir");
            ArrayNode a = arr();
            Path p = Paths.get(dir == null ? "" : dir);
            if (dir != null && Files.isDirectory(p)) {
                try (Stream<Path> list = Files.list(p)) {
                    list.filter(Files::isDirectory).map(x -> x.getFileName().toString()).sorted().forEach(a::add);
                }
            }
            return a;
        });
        r.on("POST", "loadExcel", q -> {
            Http.Part f = q.part("file");
            if (f == null || f.data.length == 0) throw err(400, "LOAD_1", "No Excel file given");
            return job(new Job(f.filename, f.data, null));
        });
        r.on("POST", "load/domainFile", q -> {
            Http.Part d = q.part("domain");
            Http.Part name = q.part("fileName");
            Http.Part f = q.part("file");
            if (d == null || name == null || f == null) throw err(400, "LOAD_1", "load/domainFile needs the parts domain, fileName and file");
            JsonNode domain = Http.JSON.readTree(d.data);
            classOrFail(str(domain, "type"));
            return job(new Job(name.text(), f.data, domain));
        });
        r.on("POST", "load/domain", q -> {
            classOrFail(str(q.json(), "type"));
            return job(new Job(null, null, q.json()));
        });
        r.on("GET", "load/template", q -> template(q.param("metaclass"), q.param("folders"), q.param("language")));
        r.on("GET", "load/failedJob", q -> {
            Job j = jobs.get(q.param("jobId"));
            if (j == null) throw err(404, "LOAD_2", "Unknown job " + q.param("jobId"));
            if (!j.state.equals("FAILED") && !j.state.equals("COMPLETED_WITH_FAILURES")) {
                throw err(409, "LOAD_3", "Job " + q.param("jobId") + " has not failed (" + j.state + ")");
            }
            return j.data != null ? new Http.FileReply(blank(j.fileName) ? q.param("jobId") : j.fileName, j.data)
                    : new Http.FileReply(q.param("jobId") + ".json", Http.JSON.writeValueAsBytes(j.domain));
        });
        r.on("POST", "load/updateStatus", q -> {
            String state = q.jsonString().trim();
            if (!LOAD_STATES.contains(state)) throw err(400, "LOAD_4", "Unknown job state " + state);
            Job j = jobs.get(q.param("jobId"));
            if (j == null || FINAL_STATES.contains(j.state)) return false;
            j.state = state;
            return true;
        });
    }

    private ObjectNode loadConfig(String mc) {
        ObjectNode c = loadSettings.get(mc);
        if (c == null) throw err(404, "LOAD_5", "No load settings for " + mc);
        return c;
    }

    private Object job(Job j) {
        jobs.put("wl-" + (jobs.size() + 1), j);
        return null;
    }

    /** A CSV template: kmeta:ResourcePath then the configured template columns (or the class's properties),
     *  labelled in the language asked for, with one row per folder given. */
    private Http.FileReply template(String mc, String folders, String language) {
        ObjectNode cls = classOrFail(mc);
        List<String> cols = new ArrayList<>();
        cols.add("kmeta:ResourcePath");
        JsonNode template = loadSettings.containsKey(mc) ? loadSettings.get(mc).path("template") : arr();
        if (template.size() > 0) template.forEach(c -> cols.add(c.asText()));
        else cls.path("metaProperties").fieldNames().forEachRemaining(cols::add);
        String lang = blank(language) || "null".equals(language) ? "en" : language;
        StringBuilder csv = new StringBuilder();
        csv.append(cols.stream().distinct().map(c -> {
            String label = str(cls.path("metaProperties").path(c), "label_" + lang);
            return csv(label == null ? c : label);
        }).collect(Collectors.joining(","))).append("\r\n");
        long n = cols.stream().distinct().count();
        if (!blank(folders) && !"null".equals(folders)) {
            for (String f : folders.split(",")) {
                if (!blank(f)) csv.append(csv(f.trim())).append(",".repeat((int) n - 1)).append("\r\n");
            }
        }
        return new Http.FileReply(mc.substring(mc.indexOf(':') + 1) + "-template.csv", csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String csv(String s) {
        return s.matches(".*[,\"\r\n].*") ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    // ---- permissions ---------------------------------------------------------------------------

    private ObjectNode permissions(String object) {
        Set<String> granted = stub.auth.granted(object);
        ObjectNode o = obj();
        Auth.PERMISSIONS.forEach(p -> o.put(p, granted.contains(p)));
        return o;
    }

    // ---- statistics ----------------------------------------------------------------------------

    private void statistics(Http.Router r) {
        r.on("POST", "stats/appClick/{app}", q -> record(q, "appClick", obj().put("app", q.var("app"))));
        r.on("POST", "stats/metaclassClick/{mc}", q -> record(q, "metaclassClick", obj().put("metaclass", q.var("mc"))));
        for (String kind : List.of("download", "downloadFailed", "export", "preview", "previewFailed", "previewRenderingTime")) {
            r.on("POST", "stats/" + kind, q -> record(q, kind, q.json().isObject() ? (ObjectNode) q.json() : obj()));
        }
        r.on("GET", "stats/download", q -> query(List.of("download", "downloadFailed"), q.param("from"), q.param("to"), null));
        r.on("GET", "stats/preview", q -> query(List.of("preview", "previewFailed"), q.param("from"), q.param("to"), null));
        r.on("GET", "stats/downloadExt", q -> query(List.of("download", "downloadFailed"), null, null, Http.JSON.readTree(q.param("filter"))));
        r.on("GET", "stats/previewExt", q -> query(List.of("preview", "previewFailed"), null, null, Http.JSON.readTree(q.param("filter"))));
    }

    /** Keeps what was sent, with the user of the ticket and a timestamp. */
    private Object record(Http.Req q, String kind, ObjectNode fields) {
        ObjectNode s = fields.deepCopy();
        s.put("kind", kind).put("username", q.session.user).put("recordedAt", System.currentTimeMillis());
        stats.add(s);
        return null;
    }

    /** Records of those kinds between from and to (yyyyMMddHHmmss), or selected and sorted by a Filter JSON. */
    private ObjectNode query(List<String> kinds, String from, String to, JsonNode filter) throws ParseException {
        long lo = Long.MIN_VALUE;
        long hi = Long.MAX_VALUE;
        String user = null;
        String file = null;
        String sortBy = "timestamp";
        boolean desc = true;
        if (filter == null) {
            if (!blank(from)) lo = new SimpleDateFormat("yyyyMMddHHmmss").parse(from).getTime();
            if (!blank(to)) hi = new SimpleDateFormat("yyyyMMddHHmmss").parse(to).getTime();
        } else {
            lo = time(filter.get("from"), lo);
            hi = time(filter.get("to"), hi);
            user = str(filter, "user");
            file = str(filter, "filePath");
            sortBy = filter.path("sortBy").asText("timestamp");
            desc = !"asc".equals(filter.path("sorDirection").asText("desc"));
        }
        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode s : stats) {
            long t = s.get("recordedAt").asLong();
            if (!kinds.contains(s.get("kind").asText()) || t < lo || t > hi) continue;
            if (user != null && !user.equals(str(s, "username"))) continue;
            if (file != null && !String.valueOf(str(s, "file")).contains(file)) continue;
            hits.add(s);
        }
        String field = sortBy;
        Comparator<ObjectNode> cmp = "timestamp".equals(field) ? Comparator.comparingLong(s -> s.get("recordedAt").asLong())
                : Comparator.comparing(s -> String.valueOf(str(s, field)));
        hits.sort(desc ? cmp.reversed() : cmp);
        ArrayNode out = arr();
        for (ObjectNode s : hits) {
            ObjectNode o = s.deepCopy();
            o.put("timestamp", Http.formatDate(new Date(o.remove("recordedAt").asLong())));
            out.add(o);
        }
        return obj().set("result", out);
    }

    private static long time(JsonNode n, long def) {
        if (n == null || n.isNull()) return def;
        if (n.isNumber()) return n.asLong();
        Date d = Http.parseDate(n.asText());
        return d == null ? def : d.getTime();
    }

    // ---- anzyz / wavec -------------------------------------------------------------------------

    private void enabled(String key) {
        if (!stub.settings.path(key).asBoolean()) throw err(503, "QPROC_1", "The service is not enabled (" + key + ")");
    }

    /** Lower-case words of three letters or more. */
    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : String.valueOf(text).toLowerCase().split("[^\\p{L}\\p{N}]+")) if (w.length() > 2) out.add(w);
        return out;
    }

    /** {list: [word, ...]}: the most frequent words (ties alphabetical) but the excluded ones, at most count (10 when 0). */
    private static ObjectNode topWords(String list, List<String> words, Set<String> excluded, int count) {
        Map<String, Integer> counts = new TreeMap<>();
        words.stream().filter(w -> !excluded.contains(w)).forEach(w -> counts.merge(w, 1, Integer::sum));
        ObjectNode o = obj();
        ArrayNode a = o.putArray(list);
        counts.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(count > 0 ? count : 10).forEach(e -> a.add(e.getKey()));
        return o;
    }

    private static void collectText(JsonNode n, List<String> into) {
        if (n.isTextual()) into.add(n.asText());
        n.forEach(c -> collectText(c, into));
    }
}
