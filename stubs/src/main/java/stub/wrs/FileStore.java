// Stand-in for WRS (the remote data server, which can't be had here), used for tests and local runs.
package stub.wrs;

import static stub.wrs.Http.arr;
import static stub.wrs.Http.blank;
import static stub.wrs.Http.err;
import static stub.wrs.Http.str;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Files of entities (bytes in memory, with kmeta:ResourcePath/Size/Format on the entity): upload,
 * exists, download (one, several as a zip, by query), validate, delete, resource path checks, and
 * the file-system settings (FsConfig JSON) that give an upload its folder.
 */
final class FileStore {
    private static final class Stored {
        final String path;
        final byte[] data;

        Stored(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }

        String name() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    private final WrsStub stub;
    private final Map<String, Map<String, Stored>> files = new LinkedHashMap<>();
    private final ArrayNode fileSystems;

    FileStore(WrsStub stub) {
        this.stub = stub;
        fileSystems = stub.settings.path("fileSystems").isArray() ? stub.settings.get("fileSystems").deepCopy() : arr();
    }

    void routes(Http.Router r) {
        r.on("POST", "upload/file", q -> upload(q, false));
        r.on("POST", "upload/fileTo", q -> upload(q, true));
        r.on("POST", "upload/exists/{ns}", q -> exists(q.var("ns"), q.jsonString(), false));
        r.on("POST", "upload/existsTo/{ns}", q -> exists(q.var("ns"), q.jsonString(), true));
        r.on("GET", "download/file/validate/{ns}/{uri*}", q -> {
            file(q.var("ns"), q.var("uri"));
            return "true";
        });
        r.on("GET", "download/file/{ns}/{uri*}", q -> {
            Stored f = file(q.var("ns"), q.var("uri"));
            return new Http.FileReply(f.name(), f.data);
        });
        r.on("POST", "download/files/query/{ns}", q -> {
            List<String> uris = new ArrayList<>();
            stub.data.select(q.var("ns"), q.json()).forEach(e -> uris.add(e.get("uri").asText()));
            return zip(q.var("ns"), uris, false);
        });
        r.on("POST", "download/files/{ns}", q -> {
            List<String> uris = new ArrayList<>();
            q.json().forEach(u -> uris.add(u.asText()));
            return zip(q.var("ns"), uris, true);
        });
        r.on("DELETE", "fs/file/delete/{ns}/{uri*}", q -> {
            file(q.var("ns"), q.var("uri"));
            remove(q.var("ns"), q.var("uri"));
            return null;
        });
        r.on("POST", "fs/file/checkResourcePath.json", q -> checkResourcePath(q.jsonString()));
        r.on("GET", "fs/file/exists/{ns}/{uri*}", q -> {
            return files.getOrDefault(q.var("ns"), Map.of()).containsKey(q.var("uri"));
        });

        r.on("GET", "fs/all", q -> {
            return fileSystems.deepCopy();
        });
        r.on("POST", "fs/save", q -> saveFs(q.json(), true));
        r.on("PUT", "fs/save", q -> saveFs(q.json(), false));
        r.on("DELETE", "fs/delete", q -> {
            String name = str(q.json(), "name");
            fs(name);
            for (Iterator<JsonNode> it = fileSystems.iterator(); it.hasNext(); ) {
                if (it.next().path("name").asText().equals(name)) it.remove();
            }
            return null;
        });
        r.on("POST", "fs/enable", q -> {
            fs(q.jsonString()).put("enabled", true);
            return null;
        });
        r.on("POST", "fs/disable", q -> {
            fs(q.jsonString()).put("enabled", false);
            return null;
        });
        r.on("POST", "fs/{ns}/assign", q -> assign(q.jsonString(), q.var("ns"), true));
        r.on("POST", "fs/{ns}/remove", q -> assign(q.jsonString(), q.var("ns"), false));
    }

    /** Parts domain (MetaDomain JSON), destinationPath (file name, or full path for fileTo) and file. */
    private Object upload(Http.Req q, boolean to) {
        Http.Part domainPart = q.part("domain");
        Http.Part destPart = q.part("destinationPath");
        Http.Part filePart = q.part("file");
        if (domainPart == null || destPart == null || filePart == null || blank(destPart.text())) {
            throw err(400, "UPLOAD_1", "An upload needs the parts domain, destinationPath and file");
        }
        ObjectNode domain;
        try {
            domain = (ObjectNode) Http.JSON.readTree(domainPart.data);
        } catch (IOException | ClassCastException e) {
            throw err(400, "UPLOAD_1", "The domain part is no MetaDomain JSON");
        }
        String type = str(domain, "type");
        if (blank(type)) throw err(400, "UPLOAD_1", "The domain has no type");
        String ns = type.split(":")[0];
        String dest = destPart.text().trim();
        String path = to ? dest : folder(ns) + "/" + dest;
        if (blank(str(domain, "uri"))) domain.put("uri", UUID.randomUUID().toString());
        String uri = domain.get("uri").asText();
        String name = path.substring(path.lastIndexOf('/') + 1);
        ObjectNode props = domain.with("properties");
        props.put("kmeta:ResourcePath", path);
        props.put("kmeta:Size", filePart.data.length);
        props.put("kmeta:Format", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toUpperCase() : "");
        stub.data.put(ns, domain);
        files.computeIfAbsent(ns, k -> new LinkedHashMap<>()).put(uri, new Stored(path, filePart.data));
        return stub.data.get(ns, uri);
    }

    /** The upload folder of a namespace: the uploadPath of an enabled file system it is assigned to, else /ns. */
    private String folder(String ns) {
        for (JsonNode fs : fileSystems) {
            boolean assigned = false;
            for (JsonNode n : fs.path("namespaces")) assigned |= n.asText().equals(ns);
            if (assigned && fs.path("enabled").asBoolean() && !blank(str(fs, "uploadPath"))) {
                String p = str(fs, "uploadPath");
                return p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            }
        }
        return "/" + ns;
    }

    private boolean exists(String ns, String value, boolean byPath) {
        stub.data.store(ns);
        for (Stored f : files.getOrDefault(ns, Map.of()).values()) {
            if (byPath ? f.path.equals(value) : f.name().equals(value)) return true;
        }
        return false;
    }

    private Stored file(String ns, String uri) {
        stub.data.store(ns);
        Stored f = files.getOrDefault(ns, Map.of()).get(uri);
        if (f == null) throw err(404, "FS_1", "java.nio.file.NoSuchFileException: no file for " + uri + " in " + ns);
        return f;
    }

    /** Drops the file of an entity (also used when entities are deleted with their files). */
    void remove(String ns, String uri) {
        Map<String, Stored> m = files.get(ns);
        if (m != null) m.remove(uri);
    }

    /** Several files as one zip (entries named by resource path); missing ones fail when asked for by URI. */
    private Http.FileReply zip(String ns, List<String> uris, boolean strict) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String uri : uris) {
                Stored f = files.getOrDefault(ns, Map.of()).get(uri);
                if (f == null && strict) file(ns, uri);
                if (f == null) continue;
                zip.putNextEntry(new ZipEntry(f.path.replaceFirst("^/+", "")));
                zip.write(f.data);
                zip.closeEntry();
            }
        }
        return new Http.FileReply(ns + "-files.zip", out.toByteArray());
    }

    /** How many stored files have this resource path. */
    private int checkResourcePath(String path) {
        int n = 0;
        for (Map<String, Stored> m : files.values()) for (Stored f : m.values()) if (f.path.equals(path)) n++;
        return n;
    }

    private ObjectNode fs(String name) {
        for (JsonNode fs : fileSystems) if (fs.path("name").asText().equals(name)) return (ObjectNode) fs;
        throw err(404, "FSS_1", "Unknown file system " + name);
    }

    /** POST patches an existing file system with the given fields; PUT stores it whole (new or replaced). */
    private Object saveFs(JsonNode config, boolean patch) {
        String name = str(config, "name");
        if (blank(name)) throw err(400, "FSS_2", "A file system needs a name");
        if (patch) {
            fs(name).setAll((ObjectNode) config);
            return null;
        }
        for (int i = 0; i < fileSystems.size(); i++) {
            if (fileSystems.get(i).path("name").asText().equals(name)) {
                fileSystems.set(i, config);
                return null;
            }
        }
        fileSystems.add(config);
        return null;
    }

    private Object assign(String name, String ns, boolean add) {
        stub.data.store(ns);
        ArrayNode namespaces = fs(name).withArray("namespaces");
        for (Iterator<JsonNode> it = namespaces.iterator(); it.hasNext(); ) {
            if (it.next().asText().equals(ns)) it.remove();
        }
        if (add) namespaces.add(ns);
        return null;
    }
}
