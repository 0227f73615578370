package com.ralrono.ksearch.ralrono.schema;

import com.ralrono.ksearch.schema.vocabulary.DataType;

/**
 * The kmeta vocabulary: its namespace, the data types the schemas use, and the namespace URIs.
 * Its nested class names tell validateNamespaces that this is the "kmeta" ontology, whose RDF
 * schema (schema/kmeta.ttl) ships on the classpath.
 */
public class VocabularyKmeta {

	public static class namespaces {
		public static final String XSD = "http://www.w3.org/2001/XMLSchema#";
		public static final String KMETA = "http://www.ralrono.com/kmeta#";
	}

	public static class kmeta {
	}

	public static class datatypes {
		public static final DataType xsd_int = new DataType("int", namespaces.XSD);
		public static final DataType xsd_long = new DataType("long", namespaces.XSD);
		public static final DataType xsd_boolean = new DataType("boolean", namespaces.XSD);
		public static final DataType xsd_date = new DataType("date", namespaces.XSD);
		public static final DataType xsd_dateTime = new DataType("dateTime", namespaces.XSD);
		public static final DataType xsd_double = new DataType("double", namespaces.XSD);
		public static final DataType xsd_float = new DataType("float", namespaces.XSD);
		public static final DataType kmd_string_multiple = new DataType("string_multiple", namespaces.KMETA);
	}
}
