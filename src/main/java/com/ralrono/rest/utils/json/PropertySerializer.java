/*
 * Writes a Property as a one-field JSON object keyed by its name, the shape PropertyDeserializer
 * reads, so age with the value 3 becomes {"age":3}.
 */
package com.ralrono.rest.utils.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.ralrono.dataservice.query.Property;

import java.io.IOException;

public class PropertySerializer extends JsonSerializer<Property> {
    @Override
    public void serialize(Property property,
                          JsonGenerator jgen,
                          SerializerProvider sp) throws IOException {


        jgen.writeStartObject();
        jgen.writeFieldName(property.getName());

        // Lists, maps and other values go through the generator's object writing, so Jackson picks
        // the serializer for each.
        jgen.writeObject(property.getValue());
        jgen.writeEndObject();

    }
}
