/*
 * Turns a JSON object into a MetaClass by walking its tokens once. The name and label fields are
 * read directly. A "parents" array goes to processParents, which adds each string element as a
 * parent class. A "metaProperties" object goes to processMetaProperties, which hands each inner
 * object to one shared MetaPropertyDeserializer. deserialize must be called with the parser on the
 * class's START_OBJECT, and it returns with the parser on that object's closing END_OBJECT.
 */
package com.ralrono.rest.schema;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.MetaProperty;

import java.io.IOException;

public class MetaClassDeserializer extends JsonDeserializer<MetaClass> {

    /**
     * A single instance is reused for every class. It has no fields beyond constants, so calls do
     * not affect one another.
     */
    private final static MetaPropertyDeserializer METAPROPERTY_DESERIALIZER = new MetaPropertyDeserializer();

    private static final String META_PROPERTIES = "metaProperties";
    private static final String LABEL = "label";
    private static final String NAME = "name";
    private static final String PARENTS = "parents";

    @Override
    public MetaClass deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        // Fails fast unless the parser is on the opening brace, so a caller that has already
        // advanced past it gets a wrong-token exception.
        JsonToken t = jp.getCurrentToken();
        if (t != JsonToken.START_OBJECT)
            throw ctx.wrongTokenException(jp, (JavaType) null, t, "Unexpected JSON format");
        MetaClass mc = new MetaClass();
        String tokenName;
        // Starts after the class's START_OBJECT. processParents and processMetaProperties consume
        // their values whole and any other object or array is skipped, so the END_OBJECT that
        // stops this loop is the class's own closing brace.
        for (t = jp.nextToken(); t != null; t = jp.nextToken()) {
            // The current name is the field name both on a FIELD_NAME token and on the value token
            // after it, so the checks below pair the name with the value's token type.
            tokenName = jp.getCurrentName();
            if (t == JsonToken.END_OBJECT) {
                break;
            }

            if (NAME.equals(tokenName) && t == JsonToken.VALUE_STRING)
                mc.setName(jp.getText());

            // A plain "label" is stored under locale "en". A field like "label_fr" is split on '_'
            // and stored under "fr". Only the text between the first and second underscore is
            // used, so "label_pt_BR" is stored under "pt".
            if (t == JsonToken.VALUE_STRING && tokenName != null && tokenName.equals(LABEL))
                mc.setLabel("en", jp.getText());
            else if (t == JsonToken.VALUE_STRING && tokenName != null && tokenName.startsWith("label_"))
                mc.setLabel(tokenName.split("_")[1], jp.getText());

            if (PARENTS.equals(tokenName) && t == JsonToken.START_ARRAY) {
                processParents(jp, mc);
            }
            else if (META_PROPERTIES.equals(tokenName) && t == JsonToken.START_OBJECT)
                processMetaProperties(jp, ctx, mc);
            else
                jp.skipChildren();
        }

        return mc;
    }

    /**
     * Entered on the parents array's START_ARRAY. Non-string elements are passed over without
     * effect, and the loop stops on END_ARRAY, leaving the parser there for the caller's next
     * advance.
     */
    private void processParents(JsonParser jp, MetaClass mc) throws IOException {
        for (JsonToken t = jp.nextToken(); t != null; t = jp.nextToken()) {
            if (t == JsonToken.END_ARRAY)
                break;
            if (t == JsonToken.VALUE_STRING)
                mc.addParentClass(jp.getText());
        }
    }

    /**
     * Entered on the metaProperties START_OBJECT. The keys are ignored and only the object values
     * are read. The property deserializer returns on each value's END_OBJECT, so the next
     * END_OBJECT this loop meets closes the container itself.
     */
    protected void processMetaProperties(JsonParser jp, DeserializationContext ctxt, MetaClass mc) throws IOException {
        for (JsonToken t = jp.nextToken(); t != null; t = jp.nextToken()) {
            if (t == JsonToken.END_OBJECT)
                break;
            if (t == JsonToken.START_OBJECT) {
                MetaProperty metaProperty = METAPROPERTY_DESERIALIZER.deserialize(jp, ctxt);
                if (metaProperty != null) mc.addProperty(metaProperty);
            }
        }
    }

}
