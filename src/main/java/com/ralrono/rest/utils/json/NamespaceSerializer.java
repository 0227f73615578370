/*
 * Writes a Namespace as a JSON object holding its name, one label_<lang> field per label and a
 * classes array, with each class serialized by whatever serializer Jackson resolves for MetaClass.
 */
package com.ralrono.rest.utils.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.Namespace;

import java.io.IOException;
import java.util.Map;

public class NamespaceSerializer extends JsonSerializer<Namespace> {
    @Override
    public void serialize(Namespace value,
                          JsonGenerator jgen,
                          SerializerProvider provider)
            throws IOException {


        jgen.writeStartObject();
        jgen.writeStringField("name", value.getName());
        Map<String, String> labels = value.getLabels();
        for(Map.Entry<String, String> entry :labels.entrySet()){
            // A label stored under fr is written as label_fr, which is the form
            // NamespaceDeserializer reads back.
            jgen.writeStringField("label_"+entry.getKey(), entry.getValue());
        }
        jgen.writeArrayFieldStart("classes");


        // Null classes still produce an empty classes array rather than a missing key.
        if (value.getClasses() != null) {

            for (MetaClass metaclass : value.getClasses()) {
                jgen.writeObject(metaclass);
            }
        }

        jgen.writeEndArray();
        jgen.writeEndObject();
    }
}
