/*
 * Runs one end-to-end pass over the 3.1 clients against the test server. An authentication client
 * logs in with the application token, and the ticket it returns authorizes a schema client. The
 * data service is built on that schema client before its own credentials are set. The test then
 * writes five items and reads them back by offset page and through an iterator. It patches and
 * deletes, and ends by checking the namespaces and classes the schema client reports.
 */
package com.ralrono.rest.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.dataservice.DefaultQueryResults;
import com.ralrono.dataservice.query.Pagination;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.ksearch.core.Namespace;
import com.ralrono.ksearch.ralrono.schema.VocabularyKmeta;
import com.ralrono.rest.WrsTestBase;
import com.ralrono.rest.schema.SchemaServiceRemote31;
import com.ralrono.rest.security.AuthenticationServiceRemote31;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** B7: the 3.1 API (enveloped replies, search by GET with offset paging). */
class DataServiceRemote31Test extends WrsTestBase {

	@Test
	void searchesByOffsetWritesAndReadsTheSchema() throws Exception {
		AuthenticationServiceRemote31 auth = new AuthenticationServiceRemote31(wrs.url31());
		auth.setApplicationToken(TOKEN);
		SchemaServiceRemote31 schema = new SchemaServiceRemote31(wrs.url31());
		// The schema client gets its ticket here, before the data service that is handed this
		// client is even built.
		schema.setAuthenticationTicket(auth.login("tool", "tool"));
		DataServiceRemote31 ds = new DataServiceRemote31(wrs.url31(), "example", schema);
		ds.setApplicationToken(TOKEN);
		ds.setUsername("tool");
		ds.setPassword("tool"); // logs in

		ds.registerEntities(Set.of(item("i0", "zero", 0), item("i1", "one", 1), item("i2", "two", 2),
				item("i3", "three", 3), item("i4", "four", 4)));
		// Counts run 0 to 4 in ascending order. Skipping two and taking two leaves i2 and i3,
		// while getTotalLength still reports all 5 matches.
		DefaultQueryResults<MetaDomain> page = ds.search(new SearchRequest(new Query().clas("example:Item"))
				.setPagination(new Pagination(2, 2, "example:count", Pagination.Direction.ASC)));
		assertEquals(5, page.getTotalLength());
		assertEquals(List.of("i2", "i3"), uris(page.getEntities()));
		MetaDomain i2 = page.getEntities().get(0);
		// kmeta:Size comes back as a Long, so the expected value needs the L suffix; an Integer
		// 102 would not be equal to it.
		assertEquals(102L, i2.getProperty("kmeta:Size"));
		assertEquals(DATE, i2.getProperty("example:date"));

		// With a page size of 2 the iterator needs three pages (2, 2 and 1 item) to yield all
		// five. The uris are sorted before comparing because no order is requested.
		DataServiceRemoteIterator31 it = new DataServiceRemoteIterator31(ds, new Query().clas("example:Item"), 2);
		List<MetaDomain> all = new ArrayList<>();
		it.forEachRemaining(all::add);
		assertEquals(List.of("i0", "i1", "i2", "i3", "i4"), uris(all).stream().sorted().collect(Collectors.toList()));

		MetaDomain patch = new MetaDomain();
		patch.setUri("i1");
		patch.setType("example:Item");
		patch.setProperty("example:name", "ONE");
		ds.patchEntities(Set.of(patch));
		// Only i1 carries the patched name, so a search on that name finds exactly one entity.
		assertEquals(List.of("i1"), uris(ds.search(new SearchRequest(new Query().eq("example:name", "ONE"))).getEntities()));
		ds.deleteMetadataEntities(byId("i0"));
		ds.deleteEntities(byId("i1"));
		// Five items less i0 and i1 leaves 3, and an empty SearchRequest matches all of them
		// whichever delete removed the others.
		assertEquals(3, ds.search(new SearchRequest()).getTotalLength());

		assertEquals(Set.of("example:Item", "example:JournalPost"), schema.getNamespace("example").getClasses().stream()
				.map(c -> c.getName()).collect(Collectors.toSet()));
		assertTrue(schema.getMetaClass("example:Item").getMetaProperty("kmeta:Size").isType(VocabularyKmeta.datatypes.xsd_long));
		assertEquals(2, schema.getNamespaces().get("example"));
		assertEquals(Set.of("kmeta", "wrstools", "wrslog", "example"),
				schema.getAll().stream().map(Namespace::getName).collect(Collectors.toSet()));
	}
}
