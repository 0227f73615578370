/*
 * Reads a single-field JSON object into a Property whose name is the key and whose value is a
 * plain Java object, and returns null for an empty object.
 */
package com.ralrono.rest.utils.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.ralrono.dataservice.query.Property;

import java.io.IOException;

public class PropertyDeserializer extends JsonDeserializer<Property> {
    @Override
    public Property deserialize(JsonParser jp, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        JsonToken t = jp.getCurrentToken();

        // Works whether it is called on the opening brace or already on the first field name,
        // skipping the brace in the first case.
        if (t == JsonToken.START_OBJECT)
            t = jp.nextToken();

        // An empty object {} produces no Property at all.
        if (t == JsonToken.END_OBJECT)
            return null;

        Property property = new Property();
        String propName = null;
        Object propValue = null;

        // Reads up to the object's own END_OBJECT: a list or map value is read whole. With several
        // fields, the last name and the last non-null value are kept, so a later JSON null leaves
        // an earlier value in place.
        while (t != JsonToken.END_OBJECT) {
            if (t == JsonToken.FIELD_NAME) {
                propName = jp.getCurrentName();
            } else if (t == JsonToken.START_ARRAY || t == JsonToken.START_OBJECT) {
                // Nested arrays and objects are bound as generic Java values, and the parser stops
                // on their closing token, so the next advance moves past them.
                propValue = ctxt.readValue(jp, Object.class);
            } else if (t == JsonToken.VALUE_EMBEDDED_OBJECT) {
                propValue = jp.getEmbeddedObject();
            }
            else if (t == JsonToken.VALUE_FALSE) {
                propValue = Boolean.FALSE;
            }
            else if (t == JsonToken.VALUE_TRUE) {
                propValue = Boolean.TRUE;
            }
            else if (t == JsonToken.VALUE_NUMBER_INT) {
                // Every JSON integer becomes a Long and every decimal a Double, so {"age": 3}
                // gives the name age with the value 3L.
                propValue = jp.getLongValue();
            }
            else if (t == JsonToken.VALUE_NUMBER_FLOAT) {
                propValue = jp.getDoubleValue();
            }
            else if (t == JsonToken.VALUE_STRING) {
                propValue = jp.getText();
            }
            else if (t == JsonToken.VALUE_NULL) {
                propValue = null;
            }

            if (propName != null)
                property.setName(propName);

            if (propValue != null) {
                property.setValue(propValue);
            }

            t = jp.nextToken();
        }

        return property;
    }
}
