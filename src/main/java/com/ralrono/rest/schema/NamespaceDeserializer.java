/*
 * Reads a namespace JSON object into a Namespace: its name, its labels, and a "classes" array.
 * Each object in that array goes to one shared MetaClassDeserializer. The results are collected in
 * a set ordered by class name. deserialize must be called on the namespace's START_OBJECT.
 * processMetaClasses runs from the array's START_ARRAY to its END_ARRAY and then sets the
 * collected set on the namespace as its classes.
 */
package com.ralrono.rest.schema;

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

    private static final MetaClassDeserializer METACLASS_DESERIALIZER = new MetaClassDeserializer();

    private static final String META_CLASSES = "classes";
    private static final String LABEL = "label";
    private static final String NAME = "name";

    /**
     * Classes are compared by name alone. Of two classes with the same name, only the first one
     * added is kept. A class with a null name makes the add throw NullPointerException.
     */
    private static final Comparator<MetaClass> METACLASS_COMPARATOR = Comparator.comparing(MetaClass::getName);

    @Override
    public Namespace deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        JsonToken t = jp.getCurrentToken();
        if (t != JsonToken.START_OBJECT)
            throw ctx.wrongTokenException(jp, (JavaType) null, t, "Unexpected JSON format");
        // The opening token's current name is remembered so the loop stops only at an END_OBJECT
        // with the same current name. When both names are null, as for a top-level object, any
        // END_OBJECT with a null name ends it.
        String curTokenName = jp.getCurrentName();
        Namespace ns = new Namespace();
        String tokenName;
        for (; t != null; t = jp.nextToken()) {
            tokenName = jp.getCurrentName();
            // An END_OBJECT whose current name differs from the remembered one is passed over, and
            // the loop keeps reading.
            if (t == JsonToken.END_OBJECT && ((tokenName != null && tokenName.equals(curTokenName))
                    || (tokenName == null && curTokenName == null)
            )) {
                break;
            }
            if (NAME.equals(tokenName) && t == JsonToken.VALUE_STRING)
                ns.setName(jp.getText());

            if (t == JsonToken.VALUE_STRING && tokenName != null && tokenName.equals(LABEL))
                ns.setLabel("en", jp.getText());
            else if (t == JsonToken.VALUE_STRING && tokenName != null && tokenName.startsWith("label_"))
                ns.setLabel(tokenName.split("_")[1], jp.getText());

            // Other objects and arrays are not skipped here, so their inner tokens pass through
            // this loop too. A "name" or "label" field nested inside them would also set the
            // namespace's values.
            if (META_CLASSES.equals(tokenName) && t == JsonToken.START_ARRAY)
                processMetaClasses(jp, ctx, ns);
        }

        return ns;
    }

    private void processMetaClasses(JsonParser jp, DeserializationContext ctxt, Namespace ns) throws IOException {
        // Starts on the array's START_ARRAY, which matches neither check. Each class object is
        // consumed up to its END_OBJECT by the class deserializer, so the END_ARRAY seen here is
        // this array's own.
        JsonToken t = jp.getCurrentToken();
        Set<MetaClass> metaclasses = new TreeSet<>(METACLASS_COMPARATOR);
        for (; t != null; t = jp.nextToken()) {
            if (t == JsonToken.END_ARRAY)
                break;
            if (t == JsonToken.START_OBJECT) {
                MetaClass metaclass = METACLASS_DESERIALIZER.deserialize(jp, ctxt);
                if (metaclass != null) metaclasses.add(metaclass);
            }
        }
        // Called even when the array holds no objects, in which case the namespace gets an empty
        // set.
        ns.setClasses(metaclasses);
    }

}
