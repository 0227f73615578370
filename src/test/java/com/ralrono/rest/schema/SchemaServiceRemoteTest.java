/*
 * Runs the schema client against the test server. It covers namespace and class reads, schema
 * creation from a Turtle stream and from a Namespace object, validation, deletion and label
 * registration. Creation is checked twice per form: a first call succeeds, and a changed property
 * type is refused with SCHEMA_4 unless acceptReindex is true. The last test compares the plain
 * client with SchemaServiceCached. The cached client returns the same objects on repeat reads and
 * does not pick up labels registered after its first read.
 */
package com.ralrono.rest.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.MetaProperty;
import com.ralrono.ksearch.core.Namespace;
import com.ralrono.ksearch.ralrono.schema.VocabularyKmeta;
import com.ralrono.rest.WrsTestBase;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.permission.Permission;
import com.ralrono.rest.utils.json.JsonUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** B8: schema reads, create (RDF file and Namespace JSON), delete, validate, labels, and the cached schema. */
class SchemaServiceRemoteTest extends WrsTestBase {

	/**
	 * One class with an English label and one int property whose domain is that class. Created
	 * with version "v2", its names are read back under the tst_v2 prefix.
	 */
	private static final String TTL = "@prefix tst: <http://example.org/tst#> .\n"
			+ "@prefix rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#> .\n"
			+ "@prefix rdfs: <http://www.w3.org/2000/01/rdf-schema#> .\n"
			+ "@prefix xsd: <http://www.w3.org/2001/XMLSchema#> .\n"
			+ "tst:Doc a rdfs:Class ; rdfs:label \"Document\"@en .\n"
			+ "tst:pages a rdf:Property ; rdfs:domain tst:Doc ; rdfs:range xsd:int .\n";

	/**
	 * Logs in as admin, so the EDIT-filtered namespace list below reflects that user.
	 */
	private final SchemaServiceRemote schema = withToken(new SchemaServiceRemote(wrs.url(), "admin", "admin"));

	/**
	 * Reduces namespaces to their names, so set equality does not depend on Namespace equality.
	 */
	private static Set<String> names(Set<Namespace> namespaces) {
		return namespaces.stream().map(Namespace::getName).collect(Collectors.toSet());
	}

	@Test
	void readsNamespacesAndClasses() throws Exception {
		Map<String, Integer> counts = schema.getNamespaces();
		assertEquals(4, counts.get("wrstools"));
		assertEquals(2, counts.get("example"));

		Namespace example = schema.getNamespace("example");
		assertEquals("Example", example.getLabels().get("en"));
		MetaClass item = example.getClasses().iterator().next();
		assertEquals("example:Item", item.getName());
		assertEquals(List.of("kmeta:Resource"), item.getParents());

		MetaClass read = schema.getMetaClass("example:Item");
		// The class also answers for kmeta:Size, which is outside the example prefix; its only
		// listed parent is kmeta:Resource.
		assertTrue(read.getMetaProperty("example:count").isType(VocabularyKmeta.datatypes.xsd_int));
		assertTrue(read.getMetaProperty("kmeta:Size").isType(VocabularyKmeta.datatypes.xsd_long));

		assertTrue(names(schema.getAll()).containsAll(Set.of("kmeta", "wrstools", "wrslog", "example")));
		// The unfiltered list holds at least four namespaces, but only wrstools and example are
		// returned for EDIT.
		assertEquals(Set.of("wrstools", "example"), names(schema.getAll(Permission.EDIT)));
	}

	@Test
	void createsFromRdfAndJsonValidatesAndDeletes() throws Exception {
		// A null second argument is accepted; text from the base class turns the string into a
		// stream.
		schema.validateSchema(text(TTL), null);
		// Text that is not a schema is refused with a WhereoilException before anything is stored.
		assertThrows(WhereoilException.class, () -> schema.validateSchema(text("tst:Doc is no schema"), null));

		schema.createSchema(text(TTL), "v2", 2, 1, false);
		MetaClass doc = schema.getMetaClass("tst_v2:Doc");
		assertEquals("Document", doc.getLabels().get("en"));
		assertTrue(doc.getMetaProperty("tst_v2:pages").isType(VocabularyKmeta.datatypes.xsd_int));
		String longPages = TTL.replace("xsd:int", "xsd:long"); // a changed type needs acceptReindex
		// Same version, only the pages type changed from int to long: without acceptReindex the
		// server refuses with SCHEMA_4; the next call with true replaces the type.
		assertEquals("SCHEMA_4", assertThrows(WhereoilException.class, () -> schema.createSchema(text(longPages), "v2", 2, 1, false)).getCode());
		schema.createSchema(text(longPages), "v2", 2, 1, true);
		assertTrue(schema.getMetaClass("tst_v2:Doc").getMetaProperty("tst_v2:pages").isType(VocabularyKmeta.datatypes.xsd_long));

		Namespace notes = new Namespace();
		notes.setName("notes");
		MetaClass note = new MetaClass();
		note.setName("notes:Note");
		MetaProperty words = new MetaProperty();
		words.setName("notes:words");
		words.setType(VocabularyKmeta.datatypes.xsd_int);
		note.addProperty(words);
		notes.setClasses(Set.of(note));
		// The Namespace overload takes no version string, so the names stay under the notes
		// prefix.
		schema.createSchema(notes, 1, 0, false); // waits for the reindex to finish
		assertTrue(schema.getSchemaReindexProgress("notes") >= 100);
		assertTrue(schema.getMetaClass("notes:Note").getMetaProperty("notes:words").isType(VocabularyKmeta.datatypes.xsd_int));
		// Changes the same MetaProperty object that is already inside notes, so the resend carries
		// xsd_long.
		words.setType(VocabularyKmeta.datatypes.xsd_long); // a changed type needs acceptReindex
		assertEquals("SCHEMA_4", assertThrows(WhereoilException.class, () -> schema.createSchema(notes, 1, 0, false)).getCode());

		schema.deleteSchema("tst_v2");
		// After deletion the namespace is unknown and reads fail with SCHEMA_1.
		assertEquals("SCHEMA_1", assertThrows(WhereoilException.class, () -> schema.getNamespace("tst_v2")).getCode());
	}

	@Test
	void registersLabelsWhileTheCachedSchemaKeepsWhatItRead() throws Exception {
		// Filled on first read; the later assertSame checks show repeat reads return the held
		// instances rather than fetching again.
		SchemaServiceCached cached = withToken(new SchemaServiceCached(wrs.url(), "admin", "admin", null));
		Namespace example = cached.getNamespace("example");
		assertSame(example, cached.getNamespace("example"));
		assertSame(example.getClasses().iterator().next(), cached.getMetaClass("example", "example:Item"));

		schema.registerNamespaceLabels("example", Map.of("no", "Eksempel"));
		schema.registerClassLabels(Map.of("example:Item", Map.of("no", "Ting")));
		schema.registerPropertyLabels("example:Item", Map.of("example:name", Map.of("no", "Navn")));
		assertEquals("Eksempel", schema.getNamespace("example").getLabels().get("no"));
		MetaClass item = schema.getMetaClass("example:Item");
		assertEquals("Ting", item.getLabels().get("no"));
		// A property label is serialized as a flat label_<language> key rather than a nested map.
		assertTrue(JsonUtil.toJson(item.getMetaProperty("example:name")).contains("\"label_no\":\"Navn\""));

		// The cached client still holds the namespace and class it read before registration, so
		// the new Norwegian labels are absent there.
		assertNull(cached.getNamespace("example").getLabels().get("no"));
		assertNull(cached.getMetaClass("example", "example:Item").getLabels().get("no"));
	}
}
