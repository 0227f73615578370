/*
 * Builds a MetaProperty from a JSON object, taking its name, its labels from "label" and
 * "label_xx" fields, and its type. The parser must be on the object's START_OBJECT. It stops at
 * the first END_OBJECT it meets at any depth, so property values are expected to be scalars, and
 * MetaClassDeserializer resumes from that token.
 */
package com.ralrono.rest.schema;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.ralrono.ksearch.core.MetaProperty;
import com.ralrono.ksearch.schema.vocabulary.DataType;

import java.io.IOException;

public class MetaPropertyDeserializer extends JsonDeserializer<MetaProperty> {

    private static final String TYPE = "type";
    private static final String LABEL = "label";
    private static final String NAME = "name";

    @Override
    public MetaProperty deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        JsonToken t = jp.getCurrentToken();
        if (t != JsonToken.START_OBJECT)
            throw ctx.wrongTokenException(jp, (JavaType) null, t, "Unexpected JSON format");
        MetaProperty mp = new MetaProperty();
        String tokenName;
        // The loop starts on the START_OBJECT itself rather than the next token. That token is
        // never VALUE_STRING, so it matches no branch and the loop moves on.
        for (; t != null; t = jp.nextToken()) {
            tokenName = jp.getCurrentName();
            if (t == JsonToken.END_OBJECT) {
                break;
            }
            if (NAME.equals(tokenName) && t == JsonToken.VALUE_STRING)
                mp.setName(jp.getText());
            else if (t == JsonToken.VALUE_STRING && tokenName != null && tokenName.equals(LABEL))
                mp.setLabel("en", jp.getText());
            else if (t == JsonToken.VALUE_STRING && tokenName != null && tokenName.startsWith("label_"))
                mp.setLabel(tokenName.split("_")[1], jp.getText());
            else if (TYPE.equals(tokenName) && t == JsonToken.VALUE_STRING)
                mp.setType(new DataType(jp.getText(), "http://www.w3.org/2001/XMLSchema"));
        }

        return mp;
    }

}
