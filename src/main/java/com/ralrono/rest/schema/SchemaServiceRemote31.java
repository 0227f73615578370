/*
 * Reads namespaces and classes from a schema service whose responses wrap the wanted value inside
 * an outer JSON object. It uses its own ObjectMapper, with NamespaceDeserializer and
 * MetaClassDeserializer registered. getNamespace and getMetaClass cut the inner value out of the
 * body text before parsing. getNamespaces and getAll hand the whole body to
 * JsonUtil.getObjectResponse. Service failures and parsing errors both surface as
 * RuntimeException.
 */
package com.ralrono.rest.schema;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.Namespace;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote31;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.client.methods.HttpGet;

public class SchemaServiceRemote31 extends AbstractServiceRemote31 {

	/**
	 * Configured once in the static block and shared by every instance. A Jackson ObjectMapper can
	 * serve concurrent reads once its configuration is complete.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	static {
		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleModule module = new SimpleModule("whereoil-rest-module", new Version(1, 0, 0, "SNAPSHOT", "com.ralrono", "whereoil-rest-module") );
		// Only Namespace and MetaClass get custom deserializers. Properties are reached through
		// MetaClassDeserializer rather than through the mapper.
		module.addDeserializer(Namespace.class, new NamespaceDeserializer() );
		module.addDeserializer(MetaClass.class, new MetaClassDeserializer() );
		// Unknown fields are tolerated for any type the mapper handles with its default bean
		// deserialization.
		OBJECT_MAPPER.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false );
		OBJECT_MAPPER.setDateFormat(DATE_FORMAT);
		OBJECT_MAPPER.registerModule(module);
	}

	public SchemaServiceRemote31(String serviceURL) {
		super(serviceURL);
	}

	public Namespace getNamespace(String namespace) throws WhereoilException {
		HttpGet method = new HttpGet(constructURL("schema/nsp/" + namespace));
		Response response = executeMethod(method);

		if (!response.success)
			throw new RuntimeException(response.errorMessage);

		String json = response.responseContent;
		try {
			// Keeps the text between the first ':' and the last '}'. For example,
			// {"data":{"name":"geo"}} becomes {"name":"geo"}. The first ':' must belong to the
			// wrapper key. A body with no '}' makes substring throw, and that error is wrapped
			// below.
			String objJson = json.substring(json.indexOf(':') + 1, json.lastIndexOf('}'));
			return OBJECT_MAPPER.readValue(objJson, Namespace.class);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public MetaClass getMetaClass(String namespace, String metaclass) throws WhereoilException {
		// Here the class name goes into the path unencoded.
		HttpGet method = new HttpGet(constructURL("schema/nsp/" + namespace + "/" + metaclass));
		Response response = executeMethod(method);

		if (!response.success)
			throw new RuntimeException(response.errorMessage);

		String json = response.responseContent;
		try {
			String objJson = json.substring(json.indexOf(':') + 1, json.lastIndexOf('}'));
			return OBJECT_MAPPER.readValue(objJson, MetaClass.class);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public MetaClass getMetaClass(String metaclass) throws WhereoilException {
		// The namespace is the text before the first ':', so "geo:Well" is looked up under "geo".
		return getMetaClass(metaclass.split(":")[0], metaclass);
	}

	public Map<String, Integer> getNamespaces() throws WhereoilException {
		HttpGet method = new HttpGet(constructURL("schema/nsp"));
		Response response = executeMethod(method);

		if (!response.success)
			throw new RuntimeException(response.errorMessage);

		return JsonUtil.getObjectResponse(response.responseContent, TreeMap.class);
	}

	public Set<Namespace> getAll() throws WhereoilException {
		// allLocales=true asks the service to return labels in every locale.
		HttpGet method = new HttpGet(constructURL("schema/all") + "?allLocales=true");
		Response response = executeMethod(method);

		if (!response.success)
			throw new RuntimeException(response.errorMessage);

		return JsonUtil.getObjectResponse(response.responseContent, new TypeReference<Set<Namespace>>(){});
	}
}
