// Stand-in for WRS (the remote data server, which can't be had here), used for tests and local runs.
package stub.wrs;

import static stub.wrs.Http.blank;
import static stub.wrs.Http.err;
import static stub.wrs.Http.str;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Authentication (application tokens, users, tickets) and the permissions of the settings. */
final class Auth {
    static final List<String> PERMISSIONS = Arrays.asList("VISIBLE_IN_WD", "VISIBLE", "EDIT_IN_WD", "DELETE_IN_WD",
            "EDIT", "DELETE", "DOWNLOAD", "DOWNLOAD_IN_WD", "PREVIEW", "EVERYTHING");

    /** A logged-in user: the user acted as, the one who logged in, and when the ticket expires. */
    static final class Session {
        final String ticket;
        final String user;
        final String realUser;
        final long expiresAt;

        Session(String ticket, String user, String realUser, long expiresAt) {
            this.ticket = ticket;
            this.user = user;
            this.realUser = realUser;
            this.expiresAt = expiresAt;
        }
    }

    private final WrsStub stub;
    private final Map<String, Session> tickets = new ConcurrentHashMap<>();
    volatile long lifetimeSeconds;

    Auth(WrsStub stub) {
        this.stub = stub;
        lifetimeSeconds = Long.getLong("wrs.stub.ticketLifetimeSeconds", stub.settings.path("ticketLifetimeSeconds").asLong(1800));
    }

    void routes(Http.Router r) {
        r.open("POST", "security/auth/login", this::login);
        r.open("GET", "security/auth/validate", q -> {
            check(q);
            return Http.obj().put("valid", "true");
        });
    }

    /** Body {userName, password[, pretendAs]} with the application token header; replies {ticket, userName}. */
    ObjectNode login(Http.Req q) {
        String token = q.header("ralrono.security.token");
        if (blank(token)) throw err(401, "AUTH_4", "No application token given");
        boolean known = false;
        for (JsonNode t : stub.settings.path("applicationTokens")) known |= t.asText().equals(token);
        if (!known) throw err(401, "AUTH_4", "Unknown application token");
        JsonNode body = q.json();
        String user = str(body, "userName");
        String password = str(body, "password");
        JsonNode u = user == null ? null : stub.settings.path("users").get(user);
        if (u == null || password == null || !password.equals(u.path("password").asText())) {
            throw err(401, "AUTH_2", "Wrong user name or password");
        }
        String as = str(body, "pretendAs");
        if (!blank(as) && !stub.settings.path("users").has(as)) throw err(401, "AUTH_5", "Unknown user to log in as: " + as);
        Session s = new Session(UUID.randomUUID().toString(), blank(as) ? user : as, user,
                System.currentTimeMillis() + lifetimeSeconds * 1000L);
        tickets.put(s.ticket, s);
        return Http.obj().put("ticket", s.ticket).put("userName", s.user);
    }

    /** Every call but login: a known, unexpired ticket (AUTH_1 unknown, AUTH_3 expired). */
    void check(Http.Req q) {
        String ticket = q.header("ticket");
        if (blank(ticket)) throw err(401, "AUTH_1", "No ticket given");
        Session s = tickets.get(ticket);
        if (s == null) throw err(401, "AUTH_1", "Unknown ticket");
        if (System.currentTimeMillis() >= s.expiresAt) throw err(401, "AUTH_3", "The ticket has expired");
        q.session = s;
    }

    /** Permissions granted on an object (a URI, a metaclass or a namespace name) from the settings. */
    Set<String> granted(String object) {
        Set<String> out = new LinkedHashSet<>();
        if (object == null) return out;
        JsonNode perms = stub.settings.path("permissions");
        JsonNode p = perms.get(object);
        if (p == null) {
            // an entity URI: the permissions of its metaclass
            String type = stub.data.typeOf(object);
            if (type != null) p = perms.get(type);
        }
        if (p != null) {
            p.forEach(v -> out.add(v.asText()));
        } else if (stub.schema.has(object)) {
            // a namespace: what any of its metaclasses grants
            perms.fields().forEachRemaining(e -> {
                if (e.getKey().startsWith(object + ":")) e.getValue().forEach(v -> out.add(v.asText()));
            });
        }
        if (out.contains("EVERYTHING")) out.addAll(PERMISSIONS);
        return out;
    }

    boolean allowed(String permission, String object) {
        return granted(object).contains(permission);
    }
}
