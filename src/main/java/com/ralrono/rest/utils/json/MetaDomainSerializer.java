/*
 * Writes a MetaDomain as a flat JSON object. The uri, type and properties keys are always present;
 * content and wktShape appear only when they are not blank.
 */
package com.ralrono.rest.utils.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.ralrono.ksearch.core.MetaDomain;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class MetaDomainSerializer extends JsonSerializer<MetaDomain> {

    @Override
    public void serialize(MetaDomain domain, JsonGenerator jgen, SerializerProvider sp) throws IOException {
        jgen.writeStartObject();

        jgen.writeStringField("uri", domain.getUri());
        jgen.writeStringField("type", domain.getType());

        // Blank content (null, empty or whitespace only) drops the key entirely instead of writing
        // an empty string, and wktShape below follows the same rule.
        if (!StringUtils.isBlank(domain.getContent()))
            jgen.writeStringField("content", domain.getContent());

        jgen.writeObjectField("properties", domain.getProperties());

        if (!StringUtils.isBlank(domain.getWktShape()))
            jgen.writeStringField("wktShape", domain.getWktShape());

        jgen.writeEndObject();
    }

}
