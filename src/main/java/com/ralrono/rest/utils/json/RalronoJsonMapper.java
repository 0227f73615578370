/*
 * Builds a Jackson mapper preconfigured for the project's types: one module supplies custom
 * serializers and deserializers for Property, Date, MetaDomain, MetaClass and Namespace, and the
 * mapper's settings relax unknown-field and empty-bean handling. Subclasses and callers inherit
 * this setup simply by constructing the mapper.
 */
package com.ralrono.rest.utils.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.ralrono.dataservice.query.Property;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.ksearch.core.Namespace;
import com.ralrono.util.KDateUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base mapper for every JsonUtil variant. Reading ignores unknown properties, and writing omits
 * null values.
 */
public class RalronoJsonMapper extends ObjectMapper {

	/**
	 * Pattern with seconds precision and no zone or milliseconds, attached to the serialization
	 * config below.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public RalronoJsonMapper() {
		super();
		// Module holding the custom Property, Date and schema serializers and deserializers.
		final SimpleModule module = new SimpleModule("whereoil-rest-module", new Version(3, 2, 0, "SNAPSHOT", "com.ralrono", "whereoil-rest-common"));
		module.addSerializer(Property.class, new PropertySerializer());
		// Because this serializer is registered for Date, it replaces Jackson's default Date
		// handling, so Date values are written by KDateUtil rather than through DATE_FORMAT.
		module.addSerializer(Date.class, new StdSerializer<Date>(Date.class) {

			@Override
			public void serialize(Date date, JsonGenerator jgen, SerializerProvider serializerProvider) throws IOException {
				// Dates are written as the string from KDateUtil.formatRdfDateTime.
				jgen.writeObject(KDateUtil.formatRdfDateTime(date));
			}
		});
		// MetaDomain gets only a serializer, so reading it back falls to Jackson's default bean
		// handling.
		module.addDeserializer(Property.class, new PropertyDeserializer());
		module.addDeserializer(Date.class, new DateDeserializer());
		module.addSerializer(MetaDomain.class, new MetaDomainSerializer());
		module.addSerializer(MetaClass.class, new MetaClassSerializer());
		module.addDeserializer(MetaClass.class, new MetaClassDeserializer());
		module.addSerializer(Namespace.class, new NamespaceSerializer());
		module.addDeserializer(Namespace.class, new NamespaceDeserializer());

		// A bean with no properties is written as {} instead of failing. Null-valued properties
		// are left out.
		SerializationConfig serializationConfig = getSerializationConfig()
				.withoutFeatures(SerializationFeature.FAIL_ON_EMPTY_BEANS)
				.withPropertyInclusion(JsonInclude.Value.empty().withValueInclusion(JsonInclude.Include.NON_NULL))
				.with(DATE_FORMAT);

		// This changes only the deserialization config, so it does not clash with the
		// serialization config built above and applied on the next line.
		configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		setConfig(serializationConfig);

		// Registering last adds the custom serializers and deserializers on top of the
		// configuration already set.
		registerModule(module);
	}
}
