package example.tool;

import com.ralrono.dataservice.query.Pagination;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.exception.WhereoilException;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import stub.wrs.WrsStub;

/**
 * What the WRS stand-in holds, read and written as its admin through DataServiceRemote, and a
 * wait for what a tool does in its own threads.
 */
public final class WrsData {

    public static final String TOKEN = "stub-token";

    private final DataServiceRemote admin;

    public WrsData(WrsStub stub) {
        admin = new DataServiceRemote(stub.url(), "admin", "admin");
        admin.setApplicationToken(TOKEN);
    }

    public DataServiceRemote remote() {
        return admin;
    }

    /** The entities of the store ns that match query (at most 10,000). */
    public List<MetaDomain> find(String ns, Query query) {
        try {
            return admin.search(ns, new SearchRequest(query).setPagination(new Pagination(0, 10_000))).getEntities();
        } catch (WhereoilException e) {
            throw new IllegalStateException(e);
        }
    }

    public void register(String ns, MetaDomain... entities) {
        try {
            admin.registerEntities(ns, true, entities);
        } catch (WhereoilException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(String ns, Query query) {
        try {
            admin.deleteMetadataEntities(ns, query, true);
        } catch (WhereoilException e) {
            throw new IllegalStateException(e);
        }
    }

    public static MetaDomain entity(String type, String uri, Object... nameValues) {
        MetaDomain d = new MetaDomain();
        d.setType(type);
        d.setUri(uri);
        for (int i = 0; i < nameValues.length; i += 2) {
            d.setProperty((String) nameValues[i], nameValues[i + 1]);
        }
        return d;
    }

    /** Polls value until it meets condition (20 s at most) and returns it. */
    public static <T> T await(Supplier<T> value, Predicate<T> condition) {
        long end = System.currentTimeMillis() + 20_000;
        T last = value.get();
        while (!condition.test(last)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Still not reached after 20 s; last value: " + last);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
            last = value.get();
        }
        return last;
    }
}
