/*
 * Builds a MetaProperty by walking the tokens of one JSON object and picking out string values for
 * name, label keys and type, ignoring every other field.
 */
package com.ralrono.rest.utils.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.ralrono.ksearch.core.MetaProperty;
import com.ralrono.ksearch.schema.vocabulary.DataType;

import java.io.IOException;

public class MetaPropertyDeserializer extends JsonDeserializer<MetaProperty> {

    private static final String TYPE  = "type";
    private static final String LABEL = "label";
    private static final String NAME = "name";

    @Override
    public MetaProperty deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        JsonToken t = jp.getCurrentToken();

        // The parser must already be on the opening brace, and any other starting token is
        // rejected.
        if (t != JsonToken.START_OBJECT)
            throw ctx.wrongTokenException(jp, (JavaType) null, t, "Unexpected JSON format");

        MetaProperty mp = new MetaProperty();

        for (; t != null; t = jp.nextToken()) {
            final String tokenName = jp.getCurrentName();

            // Stops at the first closing brace, which leaves the parser on it for the caller.
            if (t == JsonToken.END_OBJECT)
                break;

            if (NAME.equals(tokenName) && t == JsonToken.VALUE_STRING) {
                mp.setName(jp.getText());
            }
            else if (t == JsonToken.VALUE_STRING && tokenName != null && tokenName.equals(LABEL)) {
                // A plain label key is stored under the en language, while a key such as label_fr
                // is stored under fr.
                mp.setLabel("en", jp.getText());
            }
            else if (t == JsonToken.VALUE_STRING && tokenName != null && tokenName.startsWith("label_")) {
                mp.setLabel(tokenName.split("_")[1], jp.getText());
            }
            else if (TYPE.equals(tokenName) && t == JsonToken.VALUE_STRING) {
                // A type string such as string becomes a DataType paired with the XML Schema
                // namespace.
                mp.setType(new DataType(jp.getText(), "http://www.w3.org/2001/XMLSchema"));
            }
        }

        return mp;
    }

}
