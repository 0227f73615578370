/*
 * Reads a Namespace from a JSON object, taking its name, its language-tagged labels and a classes
 * array whose objects are each handed to MetaClassDeserializer. It reads the same layout
 * NamespaceSerializer writes, where labels appear as label_<lang> keys.
 */
package com.ralrono.rest.utils.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.Namespace;

import java.io.IOException;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class NamespaceDeserializer extends JsonDeserializer<Namespace> {

    private final static MetaClassDeserializer METACLASS_DESERIALIZER = new MetaClassDeserializer();

    private static final String META_CLASSES = "classes";
    private static final String LABEL = "label";
    private static final String NAME = "name";
    private final static Comparator<MetaClass> METACLASS_COMPARATOR = Comparator.comparing(MetaClass::getName);

    @Override
    public Namespace deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        JsonToken t = jp.getCurrentToken();

        if (t != JsonToken.START_OBJECT) {
            throw ctx.wrongTokenException(jp, (JavaType) null, t, "Unexpected JSON format");
        }

        // Records the field name this object sits under, or null at the document root, so the loop
        // can tell this object's closing brace from the closing braces of nested objects.
        final String curTokenName = jp.getCurrentName();
        Namespace ns = new Namespace();

        for (; t != null; t = jp.nextToken()) {
            final String tokenName = jp.getCurrentName();

            if (t == JsonToken.END_OBJECT && (tokenName != null && tokenName.equals(curTokenName)
            || tokenName == null && curTokenName == null))
                    break;
            if (NAME.equals(tokenName) && t == JsonToken.VALUE_STRING) {
                ns.setName(jp.getText());
            }
            if (t == JsonToken.VALUE_STRING && tokenName != null && tokenName.equals(LABEL)) {
                ns.setLabel("en", jp.getText());
            }else if (t == JsonToken.VALUE_STRING && tokenName != null && tokenName.startsWith("label_")) {
                // The language is the segment after the first underscore, so label_de is stored
                // under de.
                ns.setLabel(tokenName.split("_")[1], jp.getText());
            }
            else if (META_CLASSES.equals(tokenName) && t == JsonToken.START_ARRAY) {
                // move forwards to the beginning of the metaclass structure
                processMetaClasses(jp, ctx, ns);
            }
        }
        return ns;
    }

    /**
     * Collects the classes array into a set ordered by class name, starting on the array's opening
     * bracket and returning at its closing bracket.
     */
    private void processMetaClasses(JsonParser jp, DeserializationContext ctxt,Namespace ns) throws IOException {
        JsonToken t = jp.getCurrentToken();

        // The comparator looks only at names, so a later class whose name is already present is
        // not added, and the first one read is kept.
        Set<MetaClass> metaclasses = new TreeSet<>(METACLASS_COMPARATOR);

        for ( ; t != null; t = jp.nextToken()) {
            if (t == JsonToken.END_ARRAY)
                break;

            if (t == JsonToken.START_OBJECT) {

                MetaClass metaclass = METACLASS_DESERIALIZER.deserialize(jp, ctxt);

                // A null result from MetaClassDeserializer is skipped rather than stored.
                if (metaclass != null)
                    metaclasses.add(metaclass);
            }
        }

        ns.setClasses(metaclasses);
    }

}
