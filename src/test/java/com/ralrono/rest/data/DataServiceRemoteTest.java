/*
 * Exercises the plain data client against the test server in the example namespace. It covers
 * searching with schema-typed values, counting per namespace and per permission, single and batch
 * writes, deletes that keep or remove files, the buffering wrapper and sequences. emptyStore
 * clears example before every test, so counts and result lists start from nothing. One test also
 * builds a throwaway tmp schema from Turtle text, to show that a search fails once stored data no
 * longer fits its schema.
 */
package com.ralrono.rest.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.dataservice.DefaultQueryResults;
import com.ralrono.dataservice.TotalCount;
import com.ralrono.dataservice.query.Pagination;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.WrsTestBase;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.fs.FsServiceRemote;
import com.ralrono.rest.permission.Permission;
import com.ralrono.rest.schema.SchemaServiceRemote;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** B2, B3, B5 and B6: search and count, writes, buffered writes and sequences. */
class DataServiceRemoteTest extends WrsTestBase {

	/**
	 * JUnit creates a new test instance for each test method by default, so this initializer runs
	 * again for every test.
	 */
	private final DataServiceRemote data = data();

	@BeforeEach
	void emptyStore() throws Exception {
		// Removes every entity in example that an empty Query matches, so no test sees rows left
		// by another.
		data.deleteMetadataEntities("example", new Query(), true);
	}

	/**
	 * Looks an entity up by uri and turns an empty result into null, which lets tests assert
	 * absence with assertNull.
	 */
	private MetaDomain get(String uri) throws WhereoilException {
		return data.searchOne("example", byId(uri)).orElse(null);
	}

	@Test
	void searchesWithConversionBySchemaAndCounts() throws Exception {
		data.registerEntities("example", true, item("a", "alpha", 1), item("b", "beta", 2), item("c", "gamma", 3));

		// Counts are 1, 2 and 3. gt 1 keeps b and c, and descending order on example:count puts c
		// first.
		DefaultQueryResults<MetaDomain> r = data.search("example", new SearchRequest(new Query().clas("example:Item")
				.gt("example:count", 1)).setPagination(new Pagination(0, 10, "example:count", Pagination.Direction.DESC)));
		assertEquals(List.of("c", "b"), uris(r.getEntities()));
		MetaDomain c = r.getEntities().get(0);
		assertEquals(3, c.getProperty("example:count"));
		assertEquals(103L, c.getProperty("kmeta:Size")); // long in the schema (inherited from kmeta:Resource)
		assertEquals(DATE, c.getProperty("example:date"));
		assertArrayEquals(new String[]{"t0", "all"}, (String[]) c.getProperty("example:tags"));

		assertEquals("b", data.searchOne("example", new Query().eq("example:name", "beta")).get().getUri());
		assertFalse(data.searchOne("example", new Query().eq("example:name", "delta")).isPresent());
		// le 2 keeps a (count 1) and b (count 2), hence a total of 2.
		assertEquals(2, data.getTotalCount("example", new SearchRequest(new Query().le("example:count", 2))).getCount());

		Map<String, Long> global = data.getGlobalCount(new SearchRequest(), "example", "kmeta").stream()
				.collect(Collectors.toMap(TotalCount::getNamespace, TotalCount::getCount));
		// kmeta is asked for explicitly and is reported with 0, so a namespace with no entities
		// still gets its own entry.
		assertEquals(Map.of("example", 3L, "kmeta", 0L), global);
		// example:Item grants no DELETE
		assertEquals(0, data.getGlobalCount(new SearchRequest(), Permission.DELETE, "example").get(0).getCount());
	}

	@Test
	void searchFailsOnUnknownNamespaceOrClass() throws Exception {
		assertEquals("DATA_1", assertThrows(WhereoilException.class,
				() -> data.search("nosuch", new SearchRequest())).getCode());

		// an entity of a class its schema drops afterwards
		SchemaServiceRemote schema = withToken(new SchemaServiceRemote(wrs.url(), "tool", "tool"));
		// The first schema declares tmp:Old and tmp:New, so o1 can be stored as tmp:Old. The
		// second schema declares only tmp:New, which leaves o1 with a class its schema no longer
		// knows.
		schema.createSchema(rdf("Old", "New"), null, 1, 0, true);
		MetaDomain old = new MetaDomain();
		old.setUri("o1");
		old.setType("tmp:Old");
		data.registerEntities("tmp", true, old);
		schema.createSchema(rdf("New"), null, 1, 0, true);
		WhereoilException e = assertThrows(WhereoilException.class, () -> data.search("tmp", new SearchRequest()));
		// The code is looked for in codes(e) rather than e.getCode(), and the whole list is
		// printed as the failure message.
		assertTrue(codes(e).contains("SCHEMA_2"), codes(e).toString());
	}

	/**
	 * Builds a Turtle document with the tmp and rdfs prefixes and one line per name declaring it
	 * an rdfs:Class. For example, rdf("New") yields the two prefix lines plus "tmp:New a
	 * rdfs:Class .".
	 */
	private static ByteArrayInputStream rdf(String... classes) {
		StringBuilder ttl = new StringBuilder("@prefix tmp: <http://example.org/tmp#> .\n"
				+ "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n");
		for (String c : classes) {
			ttl.append("tmp:").append(c).append(" a rdfs:Class .\n");
		}
		return new ByteArrayInputStream(ttl.toString().getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void writesPatchesUpsertsAndDeletes() throws Exception {
		data.registerEntities("example", List.of(item("a", "alpha", 1), item("b", "beta", 2)), true);
		MetaDomain patch = new MetaDomain();
		patch.setUri("a");
		patch.setProperty("example:name", "ALPHA");
		data.patchEntities("example", List.of(patch));
		// The patch sets only example:name, and the next line shows example:count keeps its stored
		// 1: a patch leaves unsent properties as they were.
		assertEquals("ALPHA", get("a").getProperty("example:name"));
		assertEquals(1, get("a").getProperty("example:count"));
		MetaDomain missing = item("z", "zeta", 9);
		// z is not stored yet, so patching it throws; upsertEntities on the next line creates it
		// instead.
		assertThrows(WhereoilException.class, () -> data.patchEntities("example", List.of(missing)));
		data.upsertEntities("example", List.of(missing));
		assertEquals("zeta", get("z").getProperty("example:name"));

		data.batchUpdate("example", "example:Item", new BatchUpdate(new Query().gt("example:count", 1),
				Map.of("example:name", "big")));
		// Stored counts are a 1, b 2 and z 9, so gt 1 renames b and z, giving 2.
		assertEquals(2, data.getTotalCount("example", new SearchRequest(new Query().eq("example:name", "big"))).getCount());

		assertTrue(data.saveContent("example", "example:Item", "a",
				new ByteArrayInputStream("text of a".getBytes(StandardCharsets.UTF_8))));
		assertEquals("text of a", data.getContent("example", "example:Item", "a"));
		data.refresh("example");

		// files: deleteMetadataEntities keeps them, deleteEntities removes them
		FsServiceRemote fs = withToken(new FsServiceRemote(wrs.url(), "tool", "tool"));
		fs.uploadStream(new ByteArrayInputStream(new byte[]{1}), item("f1", "file 1", 4), "f1.bin");
		fs.uploadStream(new ByteArrayInputStream(new byte[]{2}), item("f2", "file 2", 5), "f2.bin");
		data.deleteMetadataEntities("example", byId("f1"), true);
		data.deleteEntities("example", byId("f2"), true);
		// f1 and f2 both drop out of the search whichever delete is used; the difference shows
		// only in the file checks below.
		assertEquals(List.of("a", "b", "z"), uris(data.search("example", new SearchRequest()).getEntities()));
		assertTrue(fs.fileExists("example", "f1"));
		assertFalse(fs.fileExists("example", "f2"));
	}

	@Test
	void bufferedServiceSendsFullBuffersAndFlushes() throws Exception {
		// Holds writes and sends them in groups of 2, or when flush is called.
		BufferedDataService buffered = new BufferedDataService(data, "example", 2);
		buffered.registerEntity(item("a", "alpha", 1));
		// a alone does not fill the buffer, so nothing has reached the server yet.
		assertNull(get("a"));
		buffered.registerEntities(item("b", "beta", 2));
		assertEquals(List.of("a", "b"), uris(data.search("example", new SearchRequest()).getEntities()));

		buffered.registerEntity(item("c", "gamma", 3));
		MetaDomain patch = new MetaDomain();
		patch.setUri("a");
		patch.setType("example:Item");
		patch.setProperty("example:name", "ALPHA");
		buffered.patchEntity(patch);
		buffered.upsertEntity(item("d", "delta", 4));
		// Still 2 although c and d are pending, so a register and an upsert do not fill one shared
		// buffer of two between them.
		assertEquals(2, data.getTotalCount("example", new SearchRequest()).getCount());
		buffered.flush();
		// flush sends everything still held, including the patch of a checked on the next line.
		assertEquals(List.of("a", "b", "c", "d"), uris(data.search("example", new SearchRequest()).getEntities()));
		assertEquals("ALPHA", get("a").getProperty("example:name"));
	}

	@Test
	void sequencesCountFromTheirStart() throws Exception {
		SequenceServiceRemote seq = withToken(new SequenceServiceRemote(wrs.url(), "tool", "tool"));
		// s starts at 5, so its first value is 5 and the next 6. t is created with null and begins
		// at 1.
		seq.createSequence("s", 5L);
		seq.createSequence("t", null);
		assertEquals(5, seq.nextSequence("s"));
		assertEquals(6, seq.nextSequence("s"));
		assertEquals(1, seq.nextSequence("t"));
		seq.deleteSequence("s");
		// Once deleted, the sequence is unknown and asking for its next value throws.
		assertThrows(WhereoilException.class, () -> seq.nextSequence("s"));
	}
}
