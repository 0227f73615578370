/*
 * Streaming Jackson deserializer for MetaClass. The main loop walks the object's fields and takes
 * name and labels directly. It hands the parents array and the metaProperties object to helpers
 * that read up to their closing token, and it skips unrecognised fields whole.
 */
package com.ralrono.rest.utils.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.MetaProperty;

import java.io.IOException;

public class MetaClassDeserializer extends JsonDeserializer<MetaClass> {
	private static final MetaPropertyDeserializer METAPROPERTY_DESERIALIZER = new MetaPropertyDeserializer();

	private static final String META_PROPERTIES = "metaProperties";
	private static final String LABEL = "label";
	private static final String NAME = "name";
	private static final String PARENTS = "parents";

	@Override
	public MetaClass deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
		// The parser must sit on the object's START_OBJECT, and anything else is reported as a
		// wrong token.
		JsonToken t = jp.getCurrentToken();

		if (t != JsonToken.START_OBJECT) {
			throw ctx.wrongTokenException(jp, (JavaType) null, t, "Unexpected JSON format");
		}

		MetaClass mc = new MetaClass();
		// Past the class's own START_OBJECT: values of other fields are skipped whole below, so
		// the END_OBJECT that stops the loop is the class's own.
		t = jp.nextToken();

		while (t != null) {
			// getCurrentName gives the field name both on a FIELD_NAME token and on the value
			// after it, so the checks below act on the value. Field-name tokens fall through to
			// skipChildren, which does nothing for them.
			String tokenName = jp.getCurrentName();

			if (t == JsonToken.END_OBJECT)
				break;

			if (NAME.equals(tokenName) && t == JsonToken.VALUE_STRING) {
				mc.setName(jp.getText());
			}

			if (t == JsonToken.VALUE_STRING && tokenName != null && tokenName.equals(LABEL)) {
				mc.setLabel("en", jp.getText());
			} else if (t == JsonToken.VALUE_STRING && tokenName != null && tokenName.startsWith("label_")) {
				// The text between the first and second underscore is the language, so label_de
				// gives de and label_pt_BR gives pt.
				mc.setLabel(tokenName.split("_")[1], jp.getText());
			}

			// Each helper leaves the parser on its container's closing token, so the nextToken
			// below moves on to the next field. Scalar values reach skipChildren, which leaves
			// them as they are.
			if (PARENTS.equals(tokenName) && t == JsonToken.START_ARRAY) {
				processParents(jp, ctx, mc);
			} else if (META_PROPERTIES.equals(tokenName) && t == JsonToken.START_OBJECT) {
				processMetaProperties(jp, ctx, mc);
			} else {
				jp.skipChildren();
			}

			t = jp.nextToken();
		}

		return mc;
	}

	private void processParents(JsonParser jp, DeserializationContext ctx, MetaClass mc) throws IOException {
		JsonToken t = jp.nextToken();

		while (t != null && t != JsonToken.END_ARRAY) {
			// Non-string entries such as numbers or nulls are ignored.
			if (t == JsonToken.VALUE_STRING) {
				mc.addParentClass(jp.getText());
			}

			t = jp.nextToken();
		}
	}

	private void processMetaProperties(JsonParser jp, DeserializationContext ctxt, MetaClass mc) throws IOException {
		JsonToken t = jp.nextToken();

		while (t != null && t != JsonToken.END_OBJECT) {
			if (t == JsonToken.START_OBJECT) {
				// Each property object goes to the shared MetaPropertyDeserializer. It has to stop
				// on that object's END_OBJECT so the next token is the following key. Map keys
				// themselves are ignored.
				MetaProperty metaProperty = METAPROPERTY_DESERIALIZER.deserialize(jp, ctxt);

				if (metaProperty != null) {
					mc.addProperty(metaProperty);
				}
			}

			t = jp.nextToken();
		}
	}
}
