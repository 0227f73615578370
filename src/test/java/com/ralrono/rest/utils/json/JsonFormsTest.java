/*
 * Checks JSON round trips through JsonUtil for schema types, Query, MetaDomain and SearchRequest.
 * Each test writes an object, sometimes inspects the JsonNode tree, and reads it back or compares
 * fields. This pins both the wire layout (flat label_<language> keys, scroll fields at top level)
 * and the read side. The read side has to skip unknown nested values whole, widen integers to Long
 * and copy a request deeply on clone. toJson31 is checked against toJson to show which fields the
 * older form leaves out.
 */
package com.ralrono.rest.utils.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.ralrono.dataservice.query.Pagination;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.Scroll;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.ksearch.core.MetaProperty;
import com.ralrono.ksearch.core.Namespace;
import com.ralrono.ksearch.ralrono.schema.VocabularyKmeta;
import com.ralrono.ksearch.schema.vocabulary.DataType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class JsonFormsTest {

	@Test
	void namespaceWithClassesAndPropertiesReadsBackWhatItWrites() throws Exception {
		MetaProperty count = new MetaProperty();
		count.setName("ex:count");
		// Built from a local name and a namespace; the isType check below shows it matches the
		// vocabulary's int type after the round trip.
		count.setType(new DataType("int", "http://www.w3.org/2001/XMLSchema"));
		count.setLabel("en", "Count");
		MetaClass item = new MetaClass();
		item.setName("ex:Item");
		item.setLabel("nb", "Ting");
		item.addParentClass("kmeta:Resource");
		item.addProperty(count);
		Namespace ns = new Namespace();
		ns.setName("ex");
		ns.setLabel("en", "Example");
		ns.setClasses(Collections.singleton(item));

		// The whole tree, namespace to class to property, goes through one write and one read.
		Namespace back = JsonUtil.toPojo(JsonUtil.toJson(ns), Namespace.class);

		assertEquals("ex", back.getName());
		assertEquals("Example", back.getLabels().get("en"));
		MetaClass backItem = back.getClasses().iterator().next();
		assertEquals("ex:Item", backItem.getName());
		assertEquals("Ting", backItem.getLabels().get("nb"));
		assertEquals(Collections.singletonList("kmeta:Resource"), backItem.getParents());
		assertTrue(backItem.getMetaProperty("ex:count").isType(VocabularyKmeta.datatypes.xsd_int));
		// the 003 schema client's deserializer reads the same form
		assertTrue(JsonUtil.toPojo(JsonUtil.toJson(item), MetaClass.class).getPropertiesMap().containsKey("ex:count"));
	}

	@Test
	void nestedValuesAreReadWholeSoTheRestOfTheObjectIsKept() throws Exception {
		// Holds three eq values of different shapes: a list, a map and an int.
		Query q = JsonUtil.toPojo(JsonUtil.toJson(new Query().eq("ex:tags", Arrays.asList("a", "b"))
				.eq("ex:range", Collections.singletonMap("from", 1)).eq("ex:count", 3)), Query.class);
		assertEquals(Arrays.asList("a", "b"), q.getEq().get(0).getValue());
		assertEquals(Collections.singletonMap("from", 1), q.getEq().get(1).getValue());
		// An int written as 3 is read back as the Long 3L.
		assertEquals(3L, q.getEq().get(2).getValue());

		// The unknown "extra" value comes before metaProperties and label_nb. A reader that
		// stopped partway through that nested object would lose the fields after it, which the
		// loop below checks for both readers.
		String cls = "{\"name\":\"ex:Item\",\"extra\":{\"a\":[{\"b\":1}]},\"metaProperties\":"
				+ "{\"ex:count\":{\"name\":\"ex:count\",\"type\":\"int\"}},\"label_nb\":\"Ting\"}";
		// A second mapper using only MetaClassDeserializer, so the same JSON is checked with
		// JsonUtil's reader and with that deserializer.
		ObjectMapper rest = new ObjectMapper().registerModule(new SimpleModule()
				.addDeserializer(MetaClass.class, new com.ralrono.rest.schema.MetaClassDeserializer()));
		for (MetaClass mc : Arrays.asList(JsonUtil.toPojo(cls, MetaClass.class), rest.readValue(cls, MetaClass.class))) {
			assertTrue(mc.getPropertiesMap().containsKey("ex:count"));
			assertEquals("Ting", mc.getLabels().get("nb"));
		}
	}

	@Test
	void metaDomainReadsBackFromItsJson() throws Exception {
		MetaDomain d = new MetaDomain();
		d.setUri("ex_Item_1");
		d.setType("ex:Item");
		d.setProperty("ex:tags", Arrays.asList("a", "b"));
		d.setProperty("ex:date", new Date(0));

		JsonNode json = JsonUtil.toJsonNode(JsonUtil.toJson(d));
		// With no content set, the written JSON has no content field at all.
		assertFalse(json.has("content"));
		MetaDomain back = JsonUtil.toPojo(json, MetaDomain.class);

		// The whole domain must compare equal after the round trip, including the list and date
		// properties.
		assertEquals(d, back);
		assertEquals(Arrays.asList("a", "b"), back.getMultiStringProperty("ex:tags"));
		// The Date property is read back as an ISO-8601 UTC string with milliseconds.
		assertEquals("1970-01-01T00:00:00.000Z", back.getStringProperty("ex:date"));
	}

	@Test
	void searchRequestCarriesQueryPageAndScrollAndThe31FormDropsScroll() throws Exception {
		// Combines clas, eq, or and not, with pagination and a sliced scroll, so one write covers
		// every part of the request.
		SearchRequest sr = new SearchRequest(new Query().clas("ex:Item").eq("ex:count", 3)
				.or(new Query().gt("ex:size", 1)).not(new Query().le("ex:size", 0)))
				.setPagination(new Pagination(5, 10, "ex:count", Pagination.Direction.ASC))
				.setScrollObj(new Scroll().setScroll(true).setSlice(1).setSliceCount(2));
		sr.getScrollObj().setScrollId("s1");

		JsonNode json = JsonUtil.toJsonNode(JsonUtil.toJson(sr));
		// Query parts are arrays; an eq entry is an object keyed by the property name, such as
		// /query/eq/0/ex:count.
		assertEquals("ex:Item", json.at("/query/clas/0").asText());
		assertEquals(3, json.at("/query/eq/0/ex:count").asInt());
		assertEquals(1, json.at("/query/or/0/gt/0/ex:size").asInt());
		// Scroll fields are written at the top level of the request, not under a nested scroll
		// object.
		assertEquals("s1", json.get("scrollId").asText());
		assertTrue(json.get("scroll").asBoolean());
		assertEquals(2, json.get("sliceCount").asInt());

		// The clone copies pagination deeply: setting the copy's count to 99 leaves the original
		// at 10. Scroll id, direction and query values are carried over.
		SearchRequest copy = sr.clone();
		copy.getPagination().setCount(99);
		assertEquals(10, sr.getPagination().getCount());
		assertEquals("s1", copy.getScrollObj().getScrollId());
		assertEquals(Pagination.Direction.ASC, copy.getPagination().getDirection());
		assertEquals(3L, copy.getQuery().getEq().get(0).getValue());

		// The 31 form drops scroll, scrollId and showGeom, and drops ignoreProperties from the
		// query, which the normal form keeps.
		JsonNode json31 = JsonUtil.toJsonNode(JsonUtil.toJson31(sr));
		assertFalse(json31.has("scroll") || json31.has("scrollId") || json31.has("showGeom"));
		assertFalse(json31.get("query").has("ignoreProperties"));
		assertTrue(json.get("query").has("ignoreProperties"));
		// Reading an empty object still gives a non-null scroll object, with scroll false.
		assertFalse(JsonUtil.toPojo("{}", SearchRequest.class).getScrollObj().isScroll());
	}
}
