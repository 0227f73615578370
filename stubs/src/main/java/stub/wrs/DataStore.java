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
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

/**
 * Stores (one per namespace) of entities in MetaDomain JSON form {uri, type, content?,
 * properties{}, wktShape?}, searched with the Query JSON of the model: clas, id, eq, gt, le, or,
 * not, ignoreProperties (all AND-ed).
 */
final class DataStore {
    /** Per store counters the index maintenance reports. */
    static final class Stats {
        int segments = 1;
        long deleted;
        long written;
    }

    private static final class Scroll {
        final List<ObjectNode> hits;
        final int count;
        final boolean geom;
        int pos;

        Scroll(List<ObjectNode> hits, int count, boolean geom) {
            this.hits = hits;
            this.count = count;
            this.geom = geom;
        }
    }

    private final WrsStub stub;
    private final Map<String, Map<String, ObjectNode>> stores = new LinkedHashMap<>();
    private final Map<String, Stats> stats = new LinkedHashMap<>();
    private final Map<String, Scroll> scrolls = new LinkedHashMap<>();

    DataStore(WrsStub stub) {
        this.stub = stub;
    }

    void routes(Http.Router r) {
        r.on("POST", "data/totalCount", q -> {
            List<String> names = q.params("ns").isEmpty() ? stub.schema.names() : q.params("ns");
            String permission = q.param("permission");
            JsonNode query = q.json().path("query");
            ArrayNode out = arr();
            for (String ns : names) {
                long n = select(ns, query).stream()
                        .filter(e -> permission == null || stub.auth.allowed(permission, e.path("type").asText())).count();
                out.add(obj().put("namespace", ns).put("count", n));
            }
            return out;
        });
        r.on("POST", "data/{ns}/_search", q -> search(q.var("ns"), q.json(), true));
        r.on("POST", "data/{ns}/totalCount", q ->
                obj().put("namespace", q.var("ns")).put("count", select(q.var("ns"), q.json().path("query")).size()));
        r.on("POST", "data/{ns}", q -> register(q.var("ns"), q.json()));
        r.on("PUT", "data/{ns}", q -> patch(q.var("ns"), q.json(), q.flag("force")));
        r.on("DELETE", "data/{ns}", q -> delete(q.var("ns"), q.json(), q.flag("deleteFiles")));
        r.on("POST", "data/{ns}/refresh", q -> {
            store(q.var("ns"));
            return null;
        });
        r.on("POST", "data/{ns}/{id}/cancel", q -> closeScroll(q.var("id")));
        r.on("POST", "data/{ns}/{id}/closeScroll", q -> closeScroll(q.var("id")));
        r.on("POST", "data/{ns}/{mc}/batchUpdate", q -> batchUpdate(q.var("ns"), q.var("mc"), q.json()));
        r.on("GET", "data/{ns}/{mc}/{uri*}/content", q -> {
            ObjectNode e = entity(q.var("ns"), q.var("mc"), q.var("uri"));
            return e.hasNonNull("content") ? TextNode.valueOf(e.get("content").asText()) : NullNode.getInstance();
        });
        r.on("POST", "data/{ns}/{mc}/{uri*}/content", q -> {
            ObjectNode e = entity(q.var("ns"), q.var("mc"), q.var("uri"));
            e.put("content", q.text());
            stats(q.var("ns")).written++;
            return "true";
        });
    }

    // ---- store access -------------------------------------------------------------------------

    Map<String, ObjectNode> store(String ns) {
        if (!stub.schema.has(ns)) throw err(404, "DATA_1", "Unknown store (namespace) " + ns);
        return stores.computeIfAbsent(ns, k -> new LinkedHashMap<>());
    }

    Stats stats(String ns) {
        store(ns);
        return stats.computeIfAbsent(ns, k -> new Stats());
    }

    void drop(String ns) {
        stores.remove(ns);
        stats.remove(ns);
    }

    /** The type of the entity with this URI in any store, or null. */
    String typeOf(String uri) {
        for (Map<String, ObjectNode> s : stores.values()) {
            ObjectNode e = s.get(uri);
            if (e != null) return e.path("type").asText();
        }
        return null;
    }

    /** A copy of one entity, or null. */
    ObjectNode get(String ns, String uri) {
        ObjectNode e = store(ns).get(uri);
        return e == null ? null : e.deepCopy();
    }

    /** Stores (replaces) one entity. */
    void put(String ns, JsonNode entity) {
        ObjectNode e = normalize(entity);
        store(ns).put(e.get("uri").asText(), e);
        stats(ns).written++;
    }

    private ObjectNode entity(String ns, String mc, String uri) {
        ObjectNode e = store(ns).get(uri);
        if (e == null || !mc.equals(e.path("type").asText())) {
            throw err(404, "DATA_5", "No entity " + uri + " of class " + mc + " in " + ns);
        }
        return e;
    }

    /** Copies of the entities of a store matching a Query, in store order. */
    List<ObjectNode> select(String ns, JsonNode query) {
        return store(ns).values().stream().filter(e -> matches(query, e, Collections.emptySet()))
                .map(ObjectNode::deepCopy).collect(Collectors.toList());
    }

    // ---- writes -------------------------------------------------------------------------------

    private ObjectNode normalize(JsonNode e) {
        String uri = str(e, "uri");
        String type = str(e, "type");
        if (blank(uri) || blank(type)) throw err(400, "DATA_2", "Every entity needs a uri and a type");
        if (stub.schema.findClass(type) == null) throw err(400, "DATA_3", "Unknown class " + type);
        ObjectNode o = obj().put("uri", uri).put("type", type);
        if (e.hasNonNull("content")) o.put("content", e.get("content").asText());
        ObjectNode props = o.putObject("properties");
        merge(props, e.path("properties"));
        if (e.hasNonNull("wktShape")) o.put("wktShape", e.get("wktShape").asText());
        return o;
    }

    /** Sets the given properties; a null value removes the property. */
    private static void merge(ObjectNode props, JsonNode changes) {
        changes.fields().forEachRemaining(f -> {
            if (f.getValue().isNull()) props.remove(f.getKey());
            else props.set(f.getKey(), f.getValue());
        });
    }

    Object register(String ns, JsonNode entities) {
        Map<String, ObjectNode> store = store(ns);
        List<ObjectNode> list = new ArrayList<>();
        for (JsonNode e : values(entities)) list.add(normalize(e));
        list.forEach(e -> store.put(e.get("uri").asText(), e));
        stats(ns).segments++;
        stats(ns).written += list.size();
        return null;
    }

    /** Merges properties into stored entities by URI; force=true inserts the missing ones. */
    Object patch(String ns, JsonNode entities, boolean force) {
        Map<String, ObjectNode> store = store(ns);
        for (JsonNode e : values(entities)) {
            String uri = str(e, "uri");
            if (blank(uri)) throw err(400, "DATA_2", "Every entity needs a uri");
            if (!store.containsKey(uri) && !force) {
                throw err(404, "DATA_4", "DocumentMissingException[[_doc][" + uri + "]: document missing]");
            }
            if (!blank(str(e, "type")) && stub.schema.findClass(str(e, "type")) == null) {
                throw err(400, "DATA_3", "Unknown class " + str(e, "type"));
            }
        }
        for (JsonNode e : values(entities)) {
            ObjectNode old = store.get(str(e, "uri"));
            if (old == null) {
                ObjectNode n = normalize(e);
                store.put(n.get("uri").asText(), n);
                continue;
            }
            if (!blank(str(e, "type"))) old.put("type", str(e, "type"));
            if (e.hasNonNull("content")) old.put("content", e.get("content").asText());
            if (e.hasNonNull("wktShape")) old.put("wktShape", e.get("wktShape").asText());
            merge((ObjectNode) old.get("properties"), e.path("properties"));
        }
        stats(ns).segments++;
        stats(ns).written += values(entities).size();
        return null;
    }

    Object delete(String ns, JsonNode query, boolean deleteFiles) {
        List<String> uris = select(ns, query).stream().map(e -> e.get("uri").asText()).collect(Collectors.toList());
        uris.forEach(store(ns)::remove);
        if (deleteFiles) uris.forEach(uri -> stub.files.remove(ns, uri));
        stats(ns).segments++;
        stats(ns).deleted += uris.size();
        return null;
    }

    /** Body {"query": Query, "properties": {name: value}}: sets those properties on the matches of that class. */
    Object batchUpdate(String ns, String mc, JsonNode body) {
        if (!body.path("properties").isObject()) throw err(400, "DATA_6", "A batch update needs properties");
        int n = 0;
        for (ObjectNode e : store(ns).values()) {
            if (mc.equals(e.path("type").asText()) && matches(body.path("query"), e, Collections.emptySet())) {
                merge((ObjectNode) e.get("properties"), body.get("properties"));
                n++;
            }
        }
        stats(ns).segments++;
        stats(ns).written += n;
        return null;
    }

    private Object closeScroll(String id) {
        if (scrolls.remove(id) == null) throw err(404, "DATA_7", "Unknown search/scroll " + id);
        return null;
    }

    // ---- search -------------------------------------------------------------------------------

    /**
     * SearchRequest {query, pagination{start,count,sortField,direction}, group, uniqueTermsPropName,
     * scroll, scrollId, slice, sliceCount, showGeom} -> DefaultQueryResults {entities, totalLength,
     * length, scrollId, params}.
     */
    ObjectNode search(String ns, JsonNode sr, boolean scrolling) {
        boolean geom = !sr.has("showGeom") || sr.get("showGeom").asBoolean();
        String scrollId = sr.path("scrollId").isTextual() ? sr.get("scrollId").asText() : null;
        if (scrolling && !blank(scrollId)) {
            Scroll s = scrolls.get(scrollId);
            if (s == null) throw err(404, "DATA_7", "Unknown scroll " + scrollId);
            return results(nextPage(s), s.hits.size(), scrollId, s.geom, obj());
        }
        List<ObjectNode> hits = select(ns, sr.path("query"));
        int sliceCount = sr.path("sliceCount").asInt(0);
        if (sliceCount > 0) {
            int slice = sr.path("slice").asInt(0);
            hits.removeIf(e -> Math.floorMod(e.get("uri").asText().hashCode(), sliceCount) != slice);
        }
        if (sr.hasNonNull("group")) return group(hits, sr.get("group"));
        JsonNode p = sr.path("pagination");
        int start = p.path("start").asInt(0);
        int count = p.has("count") ? p.get("count").asInt() : 10;
        String unique = str(sr, "uniqueTermsPropName");
        if (!blank(unique)) {
            List<ObjectNode> terms = uniqueTerms(hits, unique);
            return results(terms.subList(Math.min(start, terms.size()), Math.min(start + count, terms.size())),
                    terms.size(), null, true, obj());
        }
        String sortField = str(p, "sortField");
        if (!blank(sortField)) {
            boolean desc = "DESC".equalsIgnoreCase(str(p, "direction"));
            hits.sort((a, b) -> {
                JsonNode va = first(a, sortField);
                JsonNode vb = first(b, sortField);
                if (va == null || vb == null) return va == null ? (vb == null ? 0 : 1) : -1;
                return desc ? -compare(va, vb) : compare(va, vb);
            });
        }
        if (scrolling && sr.path("scroll").asBoolean()) {
            Scroll s = new Scroll(hits, count, geom);
            String id = UUID.randomUUID().toString();
            scrolls.put(id, s);
            return results(nextPage(s), hits.size(), id, geom, obj());
        }
        return results(hits.subList(Math.min(start, hits.size()), Math.min(start + Math.max(count, 0), hits.size())),
                hits.size(), null, geom, obj());
    }


    private static List<ObjectNode> nextPage(Scroll s) {
        int from = Math.min(s.pos, s.hits.size());
        int to = Math.min(from + Math.max(s.count, 0), s.hits.size());
        s.pos = to;
        return s.hits.subList(from, to);
    }

    private static ObjectNode results(List<ObjectNode> page, int total, String scrollId, boolean geom, ObjectNode params) {
        ObjectNode o = obj();
        ArrayNode entities = o.putArray("entities");
        for (ObjectNode e : page) {
            ObjectNode v = e.deepCopy();
            if (!geom) v.remove("wktShape");
            entities.add(v);
        }
        o.put("totalLength", total).put("length", page.size());
        if (scrollId != null) o.put("scrollId", scrollId);
        o.set("params", params);
        return o;
    }

    /** Distinct values of one property as entities {uri: value, type: aggr:unique, properties{prop: value, doc_count}}. */
    private static List<ObjectNode> uniqueTerms(List<ObjectNode> hits, String prop) {
        Map<String, JsonNode> keys = new LinkedHashMap<>();
        Map<String, Long> counts = count(hits, prop, keys);
        List<ObjectNode> out = new ArrayList<>();
        counts.keySet().stream().sorted().forEach(k -> {
            ObjectNode e = obj().put("uri", k).put("type", "aggr:unique");
            e.putObject("properties").put("doc_count", counts.get(k)).set(prop, keys.get(k));
            out.add(e);
        });
        return out;
    }

    private static Map<String, Long> count(List<ObjectNode> hits, String prop, Map<String, JsonNode> keys) {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (ObjectNode e : hits) {
            for (JsonNode v : values(e.path("properties").get(prop))) {
                keys.putIfAbsent(v.asText(), v);
                counts.merge(v.asText(), 1L, Long::sum);
            }
        }
        return counts;
    }

    /**
     * Group func "terms", params.field: one bucket entity {uri: key, type: aggr:terms,
     * properties{key, doc_count}} per distinct value, biggest first, at most size of them; with
     * numPartitions only the keys whose floorMod(hashCode, numPartitions) is partition;
     * params.sum_other_doc_count counts the documents of the buckets left out.
     */
    private static ObjectNode group(List<ObjectNode> hits, JsonNode g) {
        if (!"terms".equals(str(g, "func"))) throw err(400, "DATA_8", "Unsupported aggregation function " + str(g, "func"));
        String field = str(g.path("params"), "field");
        if (blank(field)) throw err(400, "DATA_8", "The terms aggregation needs params.field");
        int size = g.path("size").asInt(0) > 0 ? g.get("size").asInt() : 10;
        JsonNode parts = g.has("numPartitions") ? g.get("numPartitions") : g.path("params").path("numPartitions");
        JsonNode part = g.has("partition") ? g.get("partition") : g.path("params").path("partition");
        int numPartitions = parts.asInt(0);
        int partition = part.asInt(0);
        Map<String, JsonNode> keys = new LinkedHashMap<>();
        Map<String, Long> counts = count(hits, field, keys);
        List<String> buckets = counts.keySet().stream()
                .filter(k -> numPartitions <= 0 || Math.floorMod(k.hashCode(), numPartitions) == partition)
                .sorted(Comparator.comparing((String k) -> -counts.get(k)).thenComparing(k -> k))
                .collect(Collectors.toList());
        List<ObjectNode> out = new ArrayList<>();
        long other = 0;
        for (int i = 0; i < buckets.size(); i++) {
            String k = buckets.get(i);
            if (i >= size) {
                other += counts.get(k);
                continue;
            }
            ObjectNode e = obj().put("uri", k).put("type", "aggr:terms");
            e.putObject("properties").put("doc_count", counts.get(k)).set("key", keys.get(k));
            out.add(e);
        }
        return results(out, buckets.size(), null, true, obj().put("sum_other_doc_count", other));
    }

    // ---- query evaluation ---------------------------------------------------------------------

    static boolean matches(JsonNode q, ObjectNode e, Set<String> ignored) {
        if (q == null || !q.isObject()) return true;
        Set<String> ignore = new HashSet<>(ignored);
        values(q.get("ignoreProperties")).forEach(v -> ignore.add(v.asText()));
        if (!values(q.get("clas")).isEmpty() && values(q.get("clas")).stream().noneMatch(c -> c.asText().equals(e.path("type").asText()))) {
            return false;
        }
        if (!values(q.get("id")).isEmpty() && values(q.get("id")).stream().noneMatch(c -> c.asText().equals(e.path("uri").asText()))) {
            return false;
        }
        if (!conditions(q.get("eq"), e, ignore, DataStore::same)) return false;
        if (!conditions(q.get("gt"), e, ignore, (v, w) -> compare(v, w) > 0)) return false;
        if (!conditions(q.get("le"), e, ignore, (v, w) -> compare(v, w) <= 0)) return false;
        List<JsonNode> or = values(q.get("or"));
        if (!or.isEmpty() && or.stream().noneMatch(s -> matches(s, e, ignore))) return false;
        return values(q.get("not")).stream().noneMatch(s -> matches(s, e, ignore));
    }

    /** Each {prop: value} must hold for at least one stored value of prop (a multi-valued property holds several). */
    private static boolean conditions(JsonNode list, ObjectNode e, Set<String> ignore, BiPredicate<JsonNode, JsonNode> test) {
        for (JsonNode cond : values(list)) {
            for (Map.Entry<String, JsonNode> c : (Iterable<Map.Entry<String, JsonNode>>) cond::fields) {
                if (ignore.contains(c.getKey())) continue;
                List<JsonNode> stored = values(e.path("properties").get(c.getKey()));
                boolean ok = false;
                for (JsonNode v : stored) for (JsonNode w : values(c.getValue())) ok |= test.test(v, w);
                if (!ok) return false;
            }
        }
        return true;
    }

    static JsonNode first(ObjectNode e, String prop) {
        List<JsonNode> v = values(e.path("properties").get(prop));
        return v.isEmpty() ? null : v.get(0);
    }

    static BigDecimal number(JsonNode n) {
        if (n.isNumber()) return n.decimalValue();
        if (!n.isTextual()) return null;
        try {
            return new BigDecimal(n.asText().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Loose equality: numbers by value, booleans ignoring case, dates by instant, else text. */
    static boolean same(JsonNode a, JsonNode b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) return x.compareTo(y) == 0;
        if (a.isBoolean() || b.isBoolean()) return a.asText().equalsIgnoreCase(b.asText());
        Date d = Http.parseDate(a.asText());
        Date f = Http.parseDate(b.asText());
        if (d != null && f != null) return d.equals(f);
        return a.asText().equals(b.asText());
    }

    /** Order: numbers numerically, dates by instant, else text. */
    static int compare(JsonNode a, JsonNode b) {
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) return x.compareTo(y);
        Date d = Http.parseDate(a.asText());
        Date f = Http.parseDate(b.asText());
        if (d != null && f != null) return d.compareTo(f);
        return a.asText().compareTo(b.asText());
    }
}
