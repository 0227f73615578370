// Stand-in for WRS (the remote data server, which can't be had here), used for tests and local runs.
package stub.wrs;

import static stub.wrs.Http.arr;
import static stub.wrs.Http.blank;
import static stub.wrs.Http.err;
import static stub.wrs.Http.obj;
import static stub.wrs.Http.str;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.riot.Lang;
import org.apache.jena.riot.RDFDataMgr;
import org.apache.jena.vocabulary.OWL;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.apache.jena.vocabulary.XSD;

/**
 * Namespaces and their classes, held in the wire form the clients read: namespace {name, label_xx,
 * classes[]}, class {name, parents[], label_xx, metaProperties{name:{name, type, label_xx}}} where
 * type is an XML Schema local name (string, int, long, boolean, dateTime, double, ...) or
 * string_multiple for multi-valued strings.
 */
final class Schema {
    private static final class Ns {
        final String name;
        final ObjectNode labels = obj();
        Map<String, ObjectNode> classes = new LinkedHashMap<>();
        int shards = 1;
        int replicas = 0;
        int reindexProgress = -1;

        Ns(String name) {
            this.name = name;
        }
    }

    private final WrsStub stub;
    private final Map<String, Ns> namespaces = new LinkedHashMap<>();

    Schema(WrsStub stub) {
        this.stub = stub;
        try (InputStream in = Schema.class.getResourceAsStream("/wrs-schemas.json")) {
            if (in == null) throw new IllegalStateException("wrs-schemas.json is not on the classpath");
            for (JsonNode ns : Http.JSON.readTree(in)) put(ns.path("name").asText(), ns, 1, 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read wrs-schemas.json", e);
        }
    }

    void routes(Http.Router r) {
        r.on("GET", "schema/nsp", q -> counts());
        r.on("GET", "schema/nsp/{ns}", q -> namespace(q.var("ns")));
        r.on("GET", "schema/nsp/{ns}/{cls}", q -> metaClass(q.var("ns"), q.var("cls")));
        r.on("GET", "schema/all", q -> all(q.param("permission")));
        r.on("POST", "schema/create", this::createFromRdf);
        r.on("POST", "schema/create/{name}", q -> {
            JsonNode body = q.json();
            if (!body.isObject()) throw err(400, "SCHEMA_6", "No namespace given");
            Ns old = namespaces.get(q.var("name"));
            if (old != null && !q.flag("acceptReindex") && needsReindex(old, body)) {
                throw err(409, "SCHEMA_4", "Changing namespace " + old.name + " needs a reindex; acceptReindex is false");
            }
            put(q.var("name"), body, q.intParam("shardCount", 1), q.intParam("replicaCount", 0)).reindexProgress = 0;
            return null;
        });
        r.on("GET", "schema/reindex/{name}/progress", q -> {
            Ns ns = namespaces.get(q.var("name"));
            if (ns == null || ns.reindexProgress < 0) return -1;
            int p = ns.reindexProgress;
            ns.reindexProgress = Math.min(100, p + 50);
            return p;
        });
        r.on("DELETE", "schema/delete/{ns}", q -> {
            if (namespaces.remove(q.var("ns")) == null) throw unknownNs(q.var("ns"));
            stub.data.drop(q.var("ns"));
            return null;
        });
        r.on("POST", "schema/validate", q -> {
            Http.Part file = q.part("file");
            if (file == null) throw err(400, "SCHEMA_6", "No schema file given");
            List<String> errors = new ArrayList<>();
            readRdf(file.data, null, errors);
            if (!errors.isEmpty()) throw err(400, "SCHEMA_6", String.join("; ", errors));
            return null;
        });
        r.on("POST", "schema/labels/metaclasses", q -> {
            q.json().fields().forEachRemaining(e -> setLabels(classOrFail(e.getKey()), e.getValue()));
            return null;
        });
        r.on("POST", "schema/labels/metaclasses/{cls}", q -> {
            ObjectNode mps = (ObjectNode) classOrFail(q.var("cls")).get("metaProperties");
            q.json().fields().forEachRemaining(e -> {
                JsonNode p = mps.get(e.getKey());
                if (p == null) throw err(404, "SCHEMA_3", "Unknown property " + e.getKey() + " in " + q.var("cls"));
                setLabels((ObjectNode) p, e.getValue());
            });
            return null;
        });
        r.on("POST", "schema/labels", q -> {
            q.json().fields().forEachRemaining(e -> {
                Ns ns = namespaces.get(e.getKey());
                if (ns == null) throw unknownNs(e.getKey());
                setLabels(ns.labels, e.getValue());
            });
            return null;
        });
    }

    boolean has(String ns) {
        return namespaces.containsKey(ns);
    }

    /** {namespace: number of classes}. */
    ObjectNode counts() {
        ObjectNode o = obj();
        namespaces.values().forEach(ns -> o.put(ns.name, ns.classes.size()));
        return o;
    }

    /** {shards, replicas} a namespace was created with. */
    int[] shape(String name) {
        Ns ns = namespaces.get(name);
        if (ns == null) throw unknownNs(name);
        return new int[]{ns.shards, ns.replicas};
    }

    List<String> names() {
        return new ArrayList<>(namespaces.keySet());
    }

    ObjectNode namespace(String name) {
        Ns ns = namespaces.get(name);
        if (ns == null) throw unknownNs(name);
        ObjectNode o = obj().put("name", ns.name);
        o.setAll(ns.labels);
        ArrayNode classes = o.putArray("classes");
        ns.classes.values().forEach(c -> classes.add(view(c)));
        return o;
    }

    ObjectNode metaClass(String ns, String cls) {
        Ns n = namespaces.get(ns);
        if (n == null) throw unknownNs(ns);
        ObjectNode c = n.classes.get(cls);
        if (c == null) throw err(404, "SCHEMA_2", "Unknown class " + cls + " in namespace " + ns);
        return view(c);
    }

    ArrayNode all(String permission) {
        ArrayNode out = arr();
        for (String name : namespaces.keySet()) {
            if (permission == null || stub.auth.granted(name).contains(permission)) out.add(namespace(name));
        }
        return out;
    }

    /** A class (with its inherited properties) by its full name, or null. */
    ObjectNode findClass(String name) {
        ObjectNode c = find(name);
        return c == null ? null : view(c);
    }

    /** Every class name of every namespace. */
    List<String> classNames() {
        List<String> out = new ArrayList<>();
        namespaces.values().forEach(ns -> out.addAll(ns.classes.keySet()));
        return out;
    }

    private ObjectNode find(String name) {
        if (name == null) return null;
        Ns ns = namespaces.get(name.split(":")[0]);
        if (ns != null && ns.classes.containsKey(name)) return ns.classes.get(name);
        for (Ns n : namespaces.values()) if (n.classes.containsKey(name)) return n.classes.get(name);
        return null;
    }

    private ObjectNode classOrFail(String name) {
        ObjectNode c = find(name);
        if (c == null) throw err(404, "SCHEMA_2", "Unknown class " + name);
        return c;
    }

    private static Http.WrsError unknownNs(String name) {
        return err(404, "SCHEMA_1", "Unknown namespace " + name);
    }

    /** The class as served: its own properties plus those inherited from its parents. */
    private ObjectNode view(ObjectNode c) {
        ObjectNode v = c.deepCopy();
        ObjectNode props = obj();
        collect(c, props, new HashSet<>());
        v.set("metaProperties", props);
        return v;
    }

    private void collect(ObjectNode c, ObjectNode into, Set<String> seen) {
        if (!seen.add(c.path("name").asText())) return;
        for (JsonNode p : c.path("parents")) {
            ObjectNode parent = find(p.asText());
            if (parent != null) collect(parent, into, seen);
        }
        into.setAll((ObjectNode) c.get("metaProperties"));
    }

    private static void setLabels(ObjectNode target, JsonNode labels) {
        labels.fields().forEachRemaining(e -> target.put("label_" + e.getKey(), e.getValue().asText()));
    }

    /** Stores a namespace given in Namespace JSON (lenient about label and property forms). */
    private Ns put(String name, JsonNode body, int shards, int replicas) {
        Ns ns = namespaces.computeIfAbsent(name, Ns::new);
        ns.shards = shards;
        ns.replicas = replicas;
        copyLabels(body, ns.labels);
        Map<String, ObjectNode> classes = new LinkedHashMap<>();
        for (JsonNode c : body.path("classes")) {
            ObjectNode mc = obj().put("name", c.path("name").asText());
            ArrayNode parents = mc.putArray("parents");
            c.path("parents").forEach(p -> parents.add(p.asText()));
            copyLabels(c, mc);
            ObjectNode mps = mc.putObject("metaProperties");
            JsonNode props = c.has("metaProperties") ? c.get("metaProperties") : c.path("properties");
            for (JsonNode p : props) {
                ObjectNode mp = obj().put("name", p.path("name").asText()).put("type", typeName(p.get("type")));
                copyLabels(p, mp);
                mps.set(mp.get("name").asText(), mp);
            }
            classes.put(mc.get("name").asText(), mc);
        }
        ns.classes = classes;
        return ns;
    }

    private static void copyLabels(JsonNode from, ObjectNode to) {
        from.fields().forEachRemaining(e -> {
            if (e.getKey().equals("label")) to.put("label_en", e.getValue().asText());
            else if (e.getKey().startsWith("label_")) to.put(e.getKey(), e.getValue().asText());
        });
        from.path("labels").fields().forEachRemaining(e -> to.put("label_" + e.getKey(), e.getValue().asText()));
    }

    /** A type given as a local name, a prefixed or full URI, or a {name: ...} object: its local name. */
    private static String typeName(JsonNode t) {
        String s = t == null || t.isNull() ? null : t.isObject() ? str(t, t.has("name") ? "name" : "localName") : t.asText();
        if (blank(s)) return "string";
        return s.substring(Math.max(s.lastIndexOf('#'), s.lastIndexOf(':')) + 1);
    }

    /** True when a property already in the namespace would change its type. */
    private static boolean needsReindex(Ns old, JsonNode body) {
        for (JsonNode c : body.path("classes")) {
            ObjectNode oc = old.classes.get(c.path("name").asText());
            if (oc == null) continue;
            JsonNode props = c.has("metaProperties") ? c.get("metaProperties") : c.path("properties");
            for (JsonNode p : props) {
                JsonNode op = oc.path("metaProperties").get(p.path("name").asText());
                if (op != null && !op.path("type").asText().equals(typeName(p.get("type")))) return true;
            }
        }
        return false;
    }

    private Object createFromRdf(Http.Req q) {
        Http.Part file = q.part("file");
        if (file == null) throw err(400, "SCHEMA_6", "No schema file given");
        Http.Part suffix = q.part("suffix");
        Http.Part shards = q.part("shards");
        Http.Part replicas = q.part("replicas");
        List<String> errors = new ArrayList<>();
        ObjectNode ns = readRdf(file.data, suffix == null ? null : suffix.text().trim(), errors);
        if (!errors.isEmpty()) throw err(400, "SCHEMA_6", String.join("; ", errors));
        Ns old = namespaces.get(ns.get("name").asText());
        Http.Part accept = q.part("acceptReindex");
        if (old != null && (accept == null || !Boolean.parseBoolean(accept.text().trim())) && needsReindex(old, ns)) {
            throw err(409, "SCHEMA_4", "Changing namespace " + old.name + " needs a reindex; acceptReindex is false");
        }
        put(ns.get("name").asText(), ns, shards == null ? 1 : Integer.parseInt(shards.text().trim()),
                replicas == null ? 0 : Integer.parseInt(replicas.text().trim())).reindexProgress = 0;
        return null;
    }

    /**
     * Reads an RDF schema (RDF/XML or Turtle) with Jena into Namespace JSON: the namespace is the
     * prefix most classes use (plus "_suffix"), classes are its rdfs:Class/owl:Class resources,
     * properties the rdf:Property/owl:*Property with that rdfs:domain, typed by their XSD rdfs:range.
     */
    private ObjectNode readRdf(byte[] data, String suffix, List<String> errors) {
        Model m = ModelFactory.createDefaultModel();
        String head = new String(data, 0, Math.min(data.length, 200), StandardCharsets.UTF_8).trim();
        try {
            RDFDataMgr.read(m, new ByteArrayInputStream(data), head.startsWith("<") ? Lang.RDFXML : Lang.TURTLE);
        } catch (RuntimeException e) {
            errors.add("Cannot parse the schema: " + e.getMessage());
            return null;
        }
        Map<String, Resource> classes = new LinkedHashMap<>();
        for (Resource t : new Resource[]{RDFS.Class, OWL.Class}) {
            m.listSubjectsWithProperty(RDF.type, t).forEachRemaining(r -> {
                if (r.isURIResource()) classes.put(r.getURI(), r);
            });
        }
        if (classes.isEmpty()) errors.add("The schema declares no rdfs:Class or owl:Class");
        Map<String, Integer> prefixes = new LinkedHashMap<>();
        for (Resource c : classes.values()) {
            String p = m.getNsURIPrefix(c.getNameSpace());
            if (p == null) errors.add("No prefix is declared for " + c.getNameSpace());
            else prefixes.merge(p, 1, Integer::sum);
        }
        if (!errors.isEmpty()) return null;
        String prefix = prefixes.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        String name = blank(suffix) ? prefix : prefix + "_" + suffix;

        ObjectNode ns = obj().put("name", name);
        ArrayNode out = ns.putArray("classes");
        Map<String, ObjectNode> byUri = new LinkedHashMap<>();
        for (Resource c : classes.values()) {
            if (!prefix.equals(m.getNsURIPrefix(c.getNameSpace()))) continue;
            ObjectNode mc = obj().put("name", qname(m, c.getURI(), prefix, name));
            ArrayNode parents = mc.putArray("parents");
            c.listProperties(RDFS.subClassOf).forEachRemaining(s -> {
                if (s.getObject().isURIResource()) parents.add(qname(m, s.getResource().getURI(), prefix, name));
            });
            labels(c, mc);
            mc.putObject("metaProperties");
            out.add(mc);
            byUri.put(c.getURI(), mc);
        }
        Set<Resource> props = new HashSet<>();
        for (Resource t : new Resource[]{RDF.Property, OWL.DatatypeProperty, OWL.ObjectProperty}) {
            m.listSubjectsWithProperty(RDF.type, t).forEachRemaining(props::add);
        }
        for (Resource p : props) {
            if (!p.isURIResource()) continue;
            String pname = qname(m, p.getURI(), prefix, name);
            List<Statement> domains = p.listProperties(RDFS.domain).toList();
            if (domains.isEmpty()) errors.add("Property " + pname + " has no rdfs:domain");
            String type = "string";
            Statement range = p.getProperty(RDFS.range);
            if (range != null && range.getObject().isURIResource()) {
                Resource rr = range.getResource();
                if (rr.getURI().startsWith(XSD.getURI()) || "string_multiple".equals(rr.getLocalName())) {
                    type = rr.getLocalName();
                } else if (!classes.containsKey(rr.getURI()) && find(qname(m, rr.getURI(), prefix, name)) == null) {
                    errors.add("Property " + pname + " has an unknown rdfs:range " + rr.getURI());
                }
            }
            for (Statement d : domains) {
                RDFNode dom = d.getObject();
                String duri = dom.isURIResource() ? dom.asResource().getURI() : String.valueOf(dom);
                ObjectNode mc = byUri.get(duri);
                if (mc == null) {
                    if (!classes.containsKey(duri) && find(qname(m, duri, prefix, name)) == null) {
                        errors.add("Property " + pname + " has an unknown rdfs:domain " + duri);
                    }
                    continue;
                }
                ObjectNode mp = obj().put("name", pname).put("type", type);
                labels(p, mp);
                ((ObjectNode) mc.get("metaProperties")).set(pname, mp);
            }
        }
        return ns;
    }

    private static String qname(Model m, String uri, String prefix, String name) {
        Resource r = m.createResource(uri);
        String p = m.getNsURIPrefix(r.getNameSpace());
        if (p == null) return uri;
        return (p.equals(prefix) ? name : p) + ":" + r.getLocalName();
    }

    private static void labels(Resource r, ObjectNode into) {
        r.listProperties(RDFS.label).forEachRemaining(s -> {
            if (!s.getObject().isLiteral()) return;
            String lang = s.getLiteral().getLanguage();
            into.put("label_" + (blank(lang) ? "en" : lang), s.getLiteral().getLexicalForm());
        });
    }
}
