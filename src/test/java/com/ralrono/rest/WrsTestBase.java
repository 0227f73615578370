package com.ralrono.rest;

import com.ralrono.dataservice.query.Query;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.data.DataServiceRemote;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import stub.wrs.WrsStub;

/**
 * Starts the WRS stand-in once per test class and hands out clients that log in as the tool user
 * (application token and user from stubs/src/main/resources/wrs-stub.json).
 */
public abstract class WrsTestBase {
	public static final String TOKEN = "stub-token";
	public static final Date DATE = new Date(1577934245000L); // 2020-01-02T03:04:05Z

	protected static WrsStub wrs;

	@BeforeAll
	public static void startWrs() throws IOException {
		wrs = WrsStub.start(0, null);
	}

	@AfterAll
	public static void stopWrs() {
		wrs.stop();
	}

	/** The client with the application token; it logs in with its user and password on its first call. */
	protected static <T extends AbstractServiceRemote> T withToken(T client) {
		client.setApplicationToken(TOKEN);
		return client;
	}

	protected static DataServiceRemote data() {
		return withToken(new DataServiceRemote(wrs.url(), "tool", "tool"));
	}

	/** An example:Item (a kmeta:Resource) with a name, a count, a size, a date and two tags. */
	protected static MetaDomain item(String uri, String name, int count) {
		MetaDomain d = new MetaDomain();
		d.setUri(uri);
		d.setType("example:Item");
		d.setProperty("example:name", name);
		d.setProperty("example:count", count);
		d.setProperty("kmeta:Size", 100 + count);
		d.setProperty("example:date", DATE);
		d.setProperty("example:tags", Arrays.asList("t" + count % 3, "all"));
		return d;
	}

	protected static List<String> uris(Collection<MetaDomain> domains) {
		return domains.stream().map(MetaDomain::getUri).collect(Collectors.toList());
	}

	protected static Query byId(String... uris) {
		Query q = new Query();
		for (String uri : uris) {
			q.setId(uri);
		}
		return q;
	}

	/** The codes of every WhereoilException in the cause chain. */
	protected static List<String> codes(Throwable t) {
		List<String> out = new ArrayList<>();
		for (; t != null; t = t.getCause()) {
			if (t instanceof WhereoilException) {
				out.add(((WhereoilException) t).getCode());
			}
		}
		return out;
	}

	/** The text as a stream of UTF-8 bytes. */
	protected static InputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/** A stream's bytes as UTF-8 text. */
	protected static String read(InputStream in) {
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
