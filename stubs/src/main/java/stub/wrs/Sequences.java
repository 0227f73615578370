// Stand-in for WRS (the remote data server, which can't be had here), used for tests and local runs.
package stub.wrs;

import static stub.wrs.Http.err;

import java.util.HashMap;
import java.util.Map;

/** Named sequences: create (optionally with a start value, default 1), next (a bare number), delete. */
final class Sequences {
    private final Map<String, Long> next = new HashMap<>();

    void routes(Http.Router r) {
        r.on("POST", "seq/create/{name}", q -> {
            if (next.containsKey(q.var("name"))) throw err(409, "SEQ_2", "Sequence " + q.var("name") + " exists");
            String start = q.param("startValue");
            next.put(q.var("name"), start == null ? 1L : Long.parseLong(start.trim()));
            return null;
        });
        r.on("GET", "seq/next/{name}", q -> {
            Long v = next.get(q.var("name"));
            if (v == null) throw unknown(q.var("name"));
            next.put(q.var("name"), v + 1);
            return v;
        });
        r.on("DELETE", "seq/{name}", q -> {
            if (next.remove(q.var("name")) == null) throw unknown(q.var("name"));
            return null;
        });
    }

    private static Http.WrsError unknown(String name) {
        return err(404, "SEQ_1", "Unknown sequence " + name);
    }
}
