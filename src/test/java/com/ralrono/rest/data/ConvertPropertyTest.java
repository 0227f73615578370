/*
 * Checks MappingDataService.convertProperty, which turns a raw value into the Java type that its
 * property's schema data type names. A value that doesn't fit that type is rejected with a
 * WhereoilException. of() builds a bare MetaProperty named ex:p that carries only the type under
 * test.
 */
package com.ralrono.rest.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralrono.ksearch.core.MetaProperty;
import com.ralrono.ksearch.ralrono.schema.VocabularyKmeta;
import com.ralrono.ksearch.schema.vocabulary.DataType;
import com.ralrono.rest.exception.WhereoilException;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

class ConvertPropertyTest {

	private static MetaProperty of(DataType type) {
		MetaProperty p = new MetaProperty();
		p.setName("ex:p");
		p.setType(type);
		return p;
	}

	@Test
	void valuesBecomeTheJavaTypeOfTheirSchemaType() throws Exception {
		// A number given for an int property loses its fraction: 3.9 gives 3. The string "3.5" for
		// the same type fails in the test below.
		assertEquals(3, MappingDataService.convertProperty(of(VocabularyKmeta.datatypes.xsd_int), 3.9));
		assertEquals(7L, MappingDataService.convertProperty(of(VocabularyKmeta.datatypes.xsd_long), "7"));
		assertEquals(true, MappingDataService.convertProperty(of(VocabularyKmeta.datatypes.xsd_boolean), "true"));
		assertEquals(2.5, MappingDataService.convertProperty(of(VocabularyKmeta.datatypes.xsd_double), "2.5"));
		assertEquals(new Date(0), MappingDataService.convertProperty(of(VocabularyKmeta.datatypes.xsd_dateTime), "1970-01-01T00:00:00.000Z"));
		// For a multiple-valued string, "a,,b" is split on commas and the empty piece between them
		// is dropped, leaving two elements.
		assertArrayEquals(new String[]{"a", "b"}, (String[]) MappingDataService.convertProperty(of(VocabularyKmeta.datatypes.kmd_string_multiple), "a,,b"));
		// A "string" type in a different namespace turns a list into its elements joined by
		// commas: [1, 2] gives "1,2".
		assertEquals("1,2", MappingDataService.convertProperty(of(new DataType("string", "x")), Arrays.asList(1, 2)));
		// A blank string converts to null instead of failing, even for an int property.
		assertNull(MappingDataService.convertProperty(of(VocabularyKmeta.datatypes.xsd_int), " "));
	}

	@Test
	void malformedValuesFail() {
		assertThrows(WhereoilException.class, () -> MappingDataService.convertProperty(of(VocabularyKmeta.datatypes.xsd_int), "3.5"));
		assertThrows(WhereoilException.class, () -> MappingDataService.convertProperty(of(VocabularyKmeta.datatypes.xsd_boolean), "yes"));
		assertThrows(WhereoilException.class, () -> MappingDataService.convertProperty(of(VocabularyKmeta.datatypes.xsd_date), "someday"));
	}
}
