package com.ralrono.rest.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.WrsTestBase;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.fs.UploadServiceRemote;

import org.junit.jupiter.api.Test;

/** B1: log in, log in as another user, validate a ticket, renew an expired one once on AUTH_3. */
class AuthenticationServiceRemoteTest extends WrsTestBase {

	private static AuthenticationServiceRemote auth() {
		return withToken(new AuthenticationServiceRemote(wrs.url()));
	}

	@Test
	void logsInAndValidatesTheTicket() throws Exception {
		String ticket = auth().login("admin", "admin");
		AuthenticationServiceRemote validator = auth();
		validator.setAuthenticationTicket(ticket);
		validator.validateTicket();
		validator.setAuthenticationTicket("no-such-ticket");
		assertEquals("AUTH_1", assertThrows(WhereoilException.class, validator::validateTicket).getCode());

		assertFalse(auth().loginAs("admin", "admin", "reader").isEmpty());
		// the user to act as reaches the server: an unknown one is refused
		assertEquals("AUTH_5", assertThrows(WhereoilException.class, () -> auth().loginAs("admin", "admin", "nobody")).getCode());

		AuthenticationServiceRemote31 auth31 = new AuthenticationServiceRemote31(wrs.url31());
		auth31.setApplicationToken(TOKEN);
		assertFalse(auth31.login("admin", "admin").isEmpty());
	}

	@Test
	void wrongPasswordIsRefused() {
		assertEquals("AUTH_2", assertThrows(WhereoilException.class, () -> auth().login("admin", "wrong")).getCode());
		AuthenticationServiceRemote31 auth31 = new AuthenticationServiceRemote31(wrs.url31());
		auth31.setApplicationToken(TOKEN);
		assertEquals("AUTH_2", assertThrows(WhereoilException.class, () -> auth31.login("admin", "wrong")).getCode());
	}

	@Test
	void expiredTicketIsRenewedOnce() throws Exception {
		wrs.setTicketLifetimeSeconds(1);
		try {
			String ticket = auth().login("admin", "admin");
			DataServiceRemote data = new DataServiceRemote(wrs.url(), "tool", "tool");
			data.setApplicationToken(TOKEN);
			data.refresh("example"); // logs in
			String first = data.getAuthenticationTicket();
			UploadServiceRemote upload = withToken(new UploadServiceRemote(wrs.url(), "tool", "tool"));
			upload.fileNameExists("example", "x.txt"); // logs in
			Thread.sleep(1100);

			// a streamed body was used up by the first send: AUTH_3 stands, and the new ticket serves the next upload
			MetaDomain file = item("up1", "up", 1);
			assertEquals("AUTH_3", assertThrows(WhereoilException.class, () -> upload.uploadStream(text("content"), file, "a.txt")).getCode());
			assertEquals(7L, upload.uploadStream(text("content"), file, "a.txt").getProperty("kmeta:Size"));

			AuthenticationServiceRemote validator = auth();
			validator.setAuthenticationTicket(ticket);
			assertEquals("AUTH_3", assertThrows(WhereoilException.class, validator::validateTicket).getCode());
			data.refresh("example"); // AUTH_3, logs in again and resends
			assertNotEquals(first, data.getAuthenticationTicket());
		} finally {
			wrs.setTicketLifetimeSeconds(1800);
		}
	}
}
