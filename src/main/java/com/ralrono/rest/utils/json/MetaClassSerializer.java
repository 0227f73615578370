/*
 * Writes a MetaClass in the object layout MetaClassDeserializer reads: name, a parents array, one
 * label_<lang> field per label, and metaProperties.
 */
package com.ralrono.rest.utils.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.ralrono.ksearch.core.MetaClass;

import java.io.IOException;
import java.util.Map;

public class MetaClassSerializer extends JsonSerializer<MetaClass> {

    @Override
    public void serialize(MetaClass value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeStartObject();

        jgen.writeStringField("name", value.getName());

        // This is array field
        jgen.writeArrayFieldStart("parents");
        for (String parent : value.getParents()) {
            jgen.writeString(parent);
        }
        jgen.writeEndArray();

        Map<String, String> labels = value.getLabels();
        // With no labels, the name stands in as label_en, so name Well gives "label_en":"Well",
        // which is read back as the en label.
        if (labels.isEmpty()) {
            jgen.writeStringField("label_en", value.getName());
        } else {
            for (Map.Entry<String, String> entry : labels.entrySet()) {
                jgen.writeStringField("label_" + entry.getKey(), entry.getValue());
            }
        }

        // The property map is written by whatever serializer the generator's codec resolves, and
        // the reader uses only its object values, not its keys.
        jgen.writeObjectField("metaProperties", value.getPropertiesMap());

        jgen.writeEndObject();
    }
}
