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

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Role-service settings, data (store) settings and the edit/validation settings of metaclasses. */
final class Settings {
    private final WrsStub stub;
    private final Map<String, ObjectNode> roleSettings = new LinkedHashMap<>();
    private final Map<String, ObjectNode> dataSettings = new LinkedHashMap<>();
    private final Map<String, ObjectNode> editSettings = new LinkedHashMap<>();

    Settings(WrsStub stub) {
        this.stub = stub;
    }

    void routes(Http.Router r) {
        r.on("POST", "settings/rolesettings/validate", q -> {
            validateRole(q.json());
            return null;
        });
        r.on("GET", "settings/rolesettings/names", q -> {
            ArrayNode a = arr();
            roleSettings.keySet().forEach(a::add);
            return a;
        });
        r.on("POST", "settings/rolesettings/{name}", q -> {
            validateRole(q.json());
            roleSettings.put(q.var("name"), (ObjectNode) q.json());
            return null;
        });
        r.on("GET", "settings/rolesettings/{name}", q -> {
            ObjectNode s = roleSettings.get(q.var("name"));
            if (s == null) throw err(404, "ROLE_2", "Unknown role service " + q.var("name"));
            ObjectNode out = s.deepCopy();
            if (q.flag("hidePassword")) {
                s.fieldNames().forEachRemaining(k -> {
                    if (k.toLowerCase().contains("password")) out.put(k, "********");
                });
            }
            return out;
        });
        r.on("DELETE", "settings/rolesettings/{name}", q -> {
            if (roleSettings.remove(q.var("name")) == null) throw err(404, "ROLE_2", "Unknown role service " + q.var("name"));
            return null;
        });

        r.on("GET", "settings/hstores", q -> {
            ArrayNode a = arr();
            stub.schema.names().forEach(a::add);
            return obj().set("result", a);
        });
        r.on("GET", "settings/data/{ns}", q -> {
            stub.data.store(q.var("ns"));
            return obj().set("result", dataSettings.getOrDefault(q.var("ns"), obj()).deepCopy());
        });
        r.on("POST", "settings/data/{ns}", q -> {
            stub.data.store(q.var("ns"));
            dataSettings.put(q.var("ns"), (ObjectNode) q.json());
            return null;
        });
        r.on("DELETE", "settings/data/{ns}", q -> {
            if (dataSettings.remove(q.var("ns")) == null) throw err(404, "DSET_1", "No data settings for " + q.var("ns"));
            return null;
        });
        r.on("POST", "settings/index/{ns}/validate", q -> {
            stub.data.store(q.var("ns"));
            List<String> errors = new ArrayList<>();
            q.json().fields().forEachRemaining(e -> {
                String k = e.getKey().toLowerCase();
                if ((k.contains("shards") || k.contains("replicas")) && !e.getValue().asText().trim().matches("\\d+")) {
                    errors.add(e.getKey() + " must be a whole number >= 0, not '" + e.getValue().asText() + "'");
                }
            });
            if (!errors.isEmpty()) throw err(400, "DSET_2", String.join("; ", errors));
            return null;
        });
        r.on("GET", "settings/checkstate", q -> {
            // indexExists: the directory holds something (an index would be files in it)
            Path p = Paths.get(q.param("path") == null ? "" : q.param("path"));
            boolean dir = Files.isDirectory(p);
            boolean index = false;
            if (dir) {
                try (Stream<Path> list = Files.list(p)) {
                    index = list.findAny().isPresent();
                } catch (IOException e) {
                    index = false;
                }
            }
            return obj().put("dirPath", q.param("path")).put("directoryExists", dir).put("indexExists", index);
        });

        r.on("GET", "validation/settings/all", q -> {
            ArrayNode a = arr();
            editSettings.values().forEach(s -> a.add(s.deepCopy()));
            if (q.param("withPropertiesSettings") == null) return obj().set("result", a);
            if (!q.flag("withPropertiesSettings")) a.forEach(s -> ((ObjectNode) s).putArray("propertySettings"));
            return a;
        });
        r.on("POST", "validation/settings/save", q -> {
            for (JsonNode s : q.json()) {
                classOrFail(str(s, "metaClassName"));
                editSettings.put(str(s, "metaClassName"), (ObjectNode) s);
            }
            return null;
        });
        r.on("GET", "validation/settings/ns/{ns}", q -> {
            stub.data.store(q.var("ns"));
            ArrayNode a = arr();
            editSettings.forEach((mc, s) -> {
                if (mc.startsWith(q.var("ns") + ":")) a.add(s.deepCopy());
            });
            return a;
        });
        r.on("POST", "validation/settings/{mc}/{prop}", q -> {
            ObjectNode mc = editSettings.computeIfAbsent(classOrFail(q.var("mc")),
                    k -> obj().put("metaClassName", k).set("propertySettings", arr()));
            ObjectNode p = (ObjectNode) q.json();
            p.put("metaClassName", q.var("mc")).put("metaPropertyName", q.var("prop"));
            ArrayNode props = mc.withArray("propertySettings");
            for (int i = 0; i < props.size(); i++) {
                if (q.var("prop").equals(str(props.get(i), "metaPropertyName"))) props.remove(i--);
            }
            props.add(p);
            return null;
        });
        r.on("GET", "validation/settings/{mc}", q -> {
            classOrFail(q.var("mc"));
            ObjectNode s = editSettings.get(q.var("mc"));
            return s == null ? "" : s.deepCopy();
        });
    }

    /** The edit settings of one property (PropertyEditSettings JSON), or null. */
    ObjectNode propertySettings(String mc, String prop) {
        ObjectNode s = editSettings.get(mc);
        if (s == null) return null;
        for (JsonNode p : s.path("propertySettings")) if (prop.equals(str(p, "metaPropertyName"))) return (ObjectNode) p;
        return null;
    }

    private String classOrFail(String mc) {
        if (stub.schema.findClass(mc) == null) throw err(404, "SCHEMA_2", "Unknown class " + mc);
        return mc;
    }

    /** Role-service settings need at least one entry, no blank value, and a url (when given) that is an absolute URI. */
    private static void validateRole(JsonNode s) {
        List<String> errors = new ArrayList<>();
        if (!s.isObject() || s.size() == 0) errors.add("No settings given");
        s.fields().forEachRemaining(e -> {
            if (blank(e.getValue().asText())) errors.add(e.getKey() + " has no value");
            else if (e.getKey().toLowerCase().endsWith("url")) {
                try {
                    if (!URI.create(e.getValue().asText()).isAbsolute()) errors.add(e.getKey() + " is not an absolute URL");
                } catch (IllegalArgumentException x) {
                    errors.add(e.getKey() + " is not a URL: " + x.getMessage());
                }
            }
        });
        if (!errors.isEmpty()) throw err(400, "ROLE_1", String.join("; ", errors));
    }
}
