package com.ralrono.rest;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.security.AuthenticationServiceRemote;

import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the tests of the "other services" clients (JOBS.md B9-B23): the WRS stand-in of
 * {@link WrsTestBase} and a ticket of the admin user that {@link #client} puts on a client.
 */
public abstract class OtherServicesTestBase extends WrsTestBase {

    protected static String url;
    private static String ticket;

    @BeforeAll
    static void loginAsAdmin() throws Exception {
        url = wrs.url();
        AuthenticationServiceRemote auth = new AuthenticationServiceRemote(url);
        auth.setApplicationToken(TOKEN);
        ticket = auth.login("admin", "admin");
    }

    /** The client with the application token and the admin's ticket. */
    protected static <T extends AbstractServiceRemote> T client(T remote) {
        remote.setApplicationToken(TOKEN);
        remote.setAuthenticationTicket(ticket);
        return remote;
    }

    /** An entity of example:Item with the given properties (name/value pairs). */
    protected static MetaDomain entity(String uri, Object... properties) {
        MetaDomain d = new MetaDomain();
        d.setUri(uri);
        d.setType("example:Item");
        for (int i = 0; i + 1 < properties.length; i += 2) {
            d.setProperty((String) properties[i], properties[i + 1]);
        }
        return d;
    }

    /** Stores entities in the stand-in's example store (test data for the services under test). */
    protected static void register(MetaDomain... items) throws Exception {
        client(new DataServiceRemote(url)).registerEntities("example", true, items);
    }
}
