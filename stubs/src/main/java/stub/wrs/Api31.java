// Stand-in for WRS (the remote data server, which can't be had here), used for tests and local runs.
package stub.wrs;

/**
 * The 3.1 API over the same state: login, search as GET with a body (offset paging, no scroll),
 * register, PATCH, delete and schema reads. The router wraps replies in {"result": ...} and
 * errors in {"error":{"errorCode","errorMessage"}}.
 */
final class Api31 {
    private final WrsStub stub;

    Api31(WrsStub stub) {
        this.stub = stub;
    }

    void routes(Http.Router r) {
        r.open("POST", "security/auth/login", stub.auth::login);
        r.on("GET", "data/{ns}", q -> stub.data.search(q.var("ns"), q.json(), false));
        r.on("POST", "data/{ns}", q -> stub.data.register(q.var("ns"), q.json()));
        r.on("PATCH", "data/{ns}", q -> stub.data.patch(q.var("ns"), q.json(), false));
        r.on("DELETE", "data/{ns}", q -> stub.data.delete(q.var("ns"), q.json(), q.flag("deleteFiles")));
        r.on("GET", "schema/nsp", q -> stub.schema.counts());
        r.on("GET", "schema/nsp/{ns}", q -> stub.schema.namespace(q.var("ns")));
        r.on("GET", "schema/nsp/{ns}/{cls}", q -> stub.schema.metaClass(q.var("ns"), q.var("cls")));
        r.on("GET", "schema/all", q -> stub.schema.all(null));
    }
}
