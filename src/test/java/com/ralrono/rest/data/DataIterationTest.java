/*
 * Fills the test server once with 25 example:Item entities, i00 to i24, and one kmeta:Resource. It
 * then reads them back through each paging route the client offers: the scroll iterator, iterate,
 * sequential and parallel streams, fluxes over HTTP, the all-namespace iterator and the
 * aggregation iterator. Each route's URIs are sorted and compared with the full list, so a missed
 * or repeated entity fails the test. Further tests cover closing or cancelling a scroll, and a
 * second namespace that defines example:Item again.
 */
package com.ralrono.rest.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.dataservice.query.Group;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.ksearch.core.MetaProperty;
import com.ralrono.ksearch.core.Namespace;
import com.ralrono.ksearch.schema.vocabulary.DataType;
import com.ralrono.rest.WrsTestBase;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.schema.SchemaServiceRemote;
import com.ralrono.rest.security.AuthenticationServiceRemote;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import okhttp3.OkHttpClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import reactor.core.publisher.Flux;

/** B4: walking all results of a store (25 example:Item, one kmeta:Resource). */
class DataIterationTest extends WrsTestBase {

	/**
	 * Zero-padded, so the string sort in sorted() gives numeric order and the result can equal
	 * this list directly.
	 */
	private static final List<String> ITEMS = IntStream.range(0, 25).mapToObj(i -> String.format("i%02d", i))
			.collect(Collectors.toList());
	private static DataServiceRemote data;

	@BeforeAll
	static void fill() throws Exception {
		data = data();
		// Each item's count is its number, so "i07" gives count 7. item() then gives it a
		// kmeta:Size of 107 and the tags "t1" and "all".
		data.registerEntities("example", ITEMS.stream().map(u -> item(u, "item " + u, Integer.parseInt(u.substring(1))))
				.collect(Collectors.toList()), true);
		MetaDomain resource = new MetaDomain();
		resource.setUri("r1");
		resource.setType("kmeta:Resource");
		resource.setProperty("kmeta:Size", 1);
		// The resource is stored in its own kmeta namespace. The walks over "example" don't see
		// it, and the all-namespace count rises to 26.
		data.registerEntities("kmeta", true, resource);
	}

	/** The URIs in order, after checking each entity came back converted by the schema. */
	private static List<String> sorted(Stream<MetaDomain> domains) {
		return domains.peek(d -> assertTrue(d.getProperty("kmeta:Size") instanceof Long, d.toString()))
				.map(MetaDomain::getUri).sorted().collect(Collectors.toList());
	}

	@Test
	void scrollIteratorAndIterateWalkEveryPage() throws Exception {
		// With a page size of 10, the 25 items take three pages (10, 10 and 5). getTotalLength
		// already reports all 25 before anything is read.
		try (DataServiceRemoteIterator it = new DataServiceRemoteIterator(data, new Query().clas("example:Item"), 10, "example")) {
			assertEquals(25, it.getTotalLength());
			List<MetaDomain> all = new ArrayList<>();
			it.forEachRemaining(all::add);
			assertEquals(ITEMS, sorted(all.stream()));
		}
		List<MetaDomain> all = new ArrayList<>();
		data.iterate("example", new SearchRequest(), all::add, 7);
		assertEquals(ITEMS, sorted(all.stream()));
	}

	@Test
	void closingTheIteratorClosesItsScrollAndSearchesCanBeCancelled() throws Exception {
		SearchRequest sr = new SearchRequest();
		DataServiceRemoteIterator it = new DataServiceRemoteIterator(data, sr, 5, "example");
		assertTrue(it.hasNext());
		it.next();
		// The scroll id is read only after the first next(), once the iterator has set it on the
		// request it was given.
		String scrollId = sr.getScrollId();
		it.close();
		// After close, continuing that scroll must fail, which shows the close reached the server.
		assertScrollGone(scrollId);

		SearchRequest other = new SearchRequest();
		other.setScroll(true);
		String searchId = data.search("example", other).getScrollId();
		data.cancelSearch("example", searchId);
		assertScrollGone(searchId);
	}

	/**
	 * Continues the scroll by its id and expects DATA_7, which these tests take as the sign that
	 * the server no longer holds the scroll.
	 */
	private static void assertScrollGone(String scrollId) {
		SearchRequest next = new SearchRequest();
		next.setScroll(true);
		next.setScrollId(scrollId);
		assertEquals("DATA_7", assertThrows(WhereoilException.class, () -> data.search("example", next)).getCode());
	}

	@Test
	void streamsWalkEverySlice() {
		assertEquals(ITEMS, sorted(DataUtils.stream("example", new Query().clas("example:Item"), data)));
		// The result must equal ITEMS exactly, duplicates included, so the parallel read must
		// neither miss nor repeat an entity.
		assertEquals(ITEMS, sorted(DataUtils.parallelStream("example", new SearchRequest(), data, 3)));
	}

	@Test
	void fluxesWalkEverySlice() throws Exception {
		OkHttpClient http = new OkHttpClient();
		// The flux routes log in over HTTP themselves, using the given user and password and the
		// shared OkHttpClient.
		assertEquals(ITEMS, sorted(block(DataUtils.flux("example", new SearchRequest(), wrs.url(), TOKEN, "tool", "tool", http))));
		assertEquals(ITEMS, sorted(block(DataUtils.parallelFlux("example", new SearchRequest(), wrs.url(), TOKEN,
				"tool", "tool", 3, http))));
		AuthenticationServiceRemote auth = withToken(new AuthenticationServiceRemote(wrs.url()));
		// Here a ticket fetched beforehand with auth.login is passed in place of the user and
		// password.
		assertEquals(ITEMS, sorted(block(DataUtils.parallelFlux("example", new SearchRequest(), wrs.url(), TOKEN,
				auth.login("tool", "tool"), 3, http))));
		// a login reply without a ticket is an error, not an empty result
		assertEquals(List.of("DSR_LOGIN_01"), codes(assertThrows(RuntimeException.class,
				() -> block(DataUtils.flux("example", new SearchRequest(), wrs.url(), TOKEN, "tool", "wrong", http)))));
	}

	private static Stream<MetaDomain> block(Flux<MetaDomain> flux) {
		// Waits at most 30 seconds for the whole flux; Reactor's block throws if that time runs
		// out.
		return flux.collectList().block(Duration.ofSeconds(30)).stream();
	}

	@Test
	void globalIteratorWalksEveryNamespace() throws Exception {
		SchemaServiceRemote schema = withToken(new SchemaServiceRemote(wrs.url(), "tool", "tool"));
		GlobalDataRemoteIterator it = new GlobalDataRemoteIterator(data, new SearchRequest(), schema, 10);
		// 26 is the 25 example items plus r1. The kmeta namespace alone counts only that one
		// resource.
		assertEquals(26, it.getTotalLength());
		assertEquals(1, it.getTotalLengthByNamespace("kmeta"));
		List<MetaDomain> all = new ArrayList<>();
		it.forEachRemaining(all::add);
		it.close();
		List<String> expected = new ArrayList<>(ITEMS);
		expected.add("r1");
		assertEquals(expected, sorted(all.stream()));
	}

	@Test
	void aggregationIteratorWalksBucketsAndPartitions() throws Exception {
		Group group = new Group();
		group.setFunc("terms");
		group.getParams().put("field", "example:tags");
		SearchRequest sr = new SearchRequest(new Query().clas("example:Item"));
		sr.setGroup(group);
		Map<String, Long> buckets = new TreeMap<>();
		new AggregationRemoteIterator(sr, "example", data).forEachRemaining(b -> {
			assertEquals("aggr:terms", b.getType());
			buckets.put(b.getStringProperty("key"), ((Number) b.getProperty("doc_count")).longValue());
		});
		// The tags are "t" plus count % 3, and "all". Of the counts 0 to 24, nine have remainder 0
		// (0, 3, … 24) and eight each have remainder 1 and 2, while "all" is on all 25.
		assertEquals(Map.of("all", 25L, "t0", 9L, "t1", 8L, "t2", 8L), buckets);

		AggregationRemoteIterator parts = new AggregationRemoteIterator(sr, "example", data, 0, 2);
		// Split into 2 partitions, the buckets come back over two pages, and together the pages
		// still hold the same four keys.
		assertEquals(2, parts.getTotalPages());
		List<String> keys = new ArrayList<>();
		parts.forEachRemaining(b -> keys.add(b.getStringProperty("key")));
		assertEquals(List.copyOf(buckets.keySet()), keys.stream().sorted().collect(Collectors.toList()));

		// of 10 partitions, 0 to 2 hold no bucket (the four keys fall in 3 to 6)
		List<String> sparse = new ArrayList<>();
		new AggregationRemoteIterator(sr, "example", data, 0, 10).forEachRemaining(b -> sparse.add(b.getStringProperty("key")));
		assertEquals(List.copyOf(buckets.keySet()), sparse.stream().sorted().collect(Collectors.toList()));
	}

	@Test
	void aNamespaceDefiningExampleItemAgainIsCountedOnceAndKeepsItsOwnClass() throws Exception {
		// "copy" does not exist yet, so its lookup fails after example's; the retry counts example once
		GlobalDataRemoteIterator it = new GlobalDataRemoteIterator(data, new SearchRequest(), null,
				new LinkedHashSet<>(List.of("example", "copy")), 10).setParalel(1);
		// The same iterator is used again after "copy" exists, so this failed call must leave it
		// able to count again.
		assertThrows(RuntimeException.class, it::getTotalLength);

		// "copy" defines example:Item with example:count as a string
		MetaProperty count = new MetaProperty();
		count.setName("example:count");
		count.setType(new DataType("string", "http://www.w3.org/2001/XMLSchema"));
		MetaClass item = new MetaClass();
		item.setName("example:Item");
		item.addProperty(count);
		Namespace copy = new Namespace();
		copy.setName("copy");
		copy.setClasses(Set.of(item));
		SchemaServiceRemote schema = withToken(new SchemaServiceRemote(wrs.url(), "tool", "tool"));
		schema.createSchema(copy, 1, 0, false);
		MetaDomain c1 = new MetaDomain();
		c1.setUri("c1");
		c1.setType("example:Item");
		c1.setProperty("example:count", 1);
		// c1 is sent with a numeric count. Under copy's schema, where example:count is a string,
		// it must come back as a String.
		data.registerEntities("copy", true, c1);

		// 26 is the 25 example items plus c1: example is counted only once, even though it was
		// already counted before the earlier failure.
		assertEquals(26, it.getTotalLength());
		it.close();
		OkHttpClient http = new OkHttpClient();
		// "example" is read both before and after "copy", so copy's String definition must not
		// carry over to example's items, whose count stays Integer.
		for (String ns : List.of("example", "copy", "example")) {
			MetaDomain d = block(DataUtils.flux(ns, new SearchRequest(), wrs.url(), TOKEN, "tool", "tool", http)).findFirst().get();
			assertEquals(ns.equals("copy") ? String.class : Integer.class, d.getProperty("example:count").getClass());
		}
		// Removes the extra namespace, so that globalIteratorWalksEveryNamespace, if it runs
		// later, still finds 26 entities.
		schema.deleteSchema("copy");
	}
}
