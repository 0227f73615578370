/*
 * Base for remote data clients that rewrites each MetaDomain property value into the Java type its
 * schema property declares. Schema definitions come from a SchemaServiceCached built with the same
 * URL and credentials. The token and ticket setters, and the step run before each conversion, keep
 * that schema client authenticated like this one. convertProperty does the per-value conversion
 * and can be used on its own.
 */
package com.ralrono.rest.data;

import com.google.common.base.Joiner;
import com.ralrono.dataservice.DefaultQueryResults;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.ksearch.core.MetaProperty;
import com.ralrono.ksearch.ralrono.schema.VocabularyKmeta;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.schema.SchemaServiceCached;
import com.ralrono.util.KDateUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class MappingDataService extends AbstractServiceRemote {

	/**
	 * Resolves a MetaClass from a namespace and domain type for each conversion.
	 */
	private final SchemaServiceCached schemaServiceCached;

	/**
	 * Suffix of highlight properties, which have no schema entry and are skipped without a
	 * warning.
	 */
	private static final String SUFFIX_HL = ".hlgt";

	public MappingDataService(String serviceURL) {
		this(serviceURL, null, null, null);
	}

	public MappingDataService(String serviceURL, String username, String password) {
		this(serviceURL, username, password, null);
	}

	public MappingDataService(String serviceURL, String username, String password, String pretendAs) {
		super(serviceURL, username, password, pretendAs);
		schemaServiceCached = new SchemaServiceCached(serviceURL, username, password, pretendAs);
	}

	/**
	 * Converts every entity of the result in place and returns the same result object.
	 */
	protected DefaultQueryResults<MetaDomain> convert(String namespace, DefaultQueryResults<MetaDomain> result) throws WhereoilException {

		prepopulateTokens();

		for (MetaDomain domain : result.getEntities()) {
			_convertMetaDomain(namespace, domain);
		}

		return result;
	}

	protected MetaDomain convert(String namespace, MetaDomain metaDomain) throws WhereoilException {

		prepopulateTokens();

		return _convertMetaDomain(namespace, metaDomain);
	}

	/**
	 * Properties without a schema definition keep their value unchanged; every other value is
	 * replaced by its converted form.
	 */
	private MetaDomain _convertMetaDomain(String namespace, MetaDomain metaDomain) throws WhereoilException {
		MetaClass metaClass = schemaServiceCached.getMetaClass(namespace, metaDomain.getType());
		for (String propName : metaDomain.getProperties().keySet()) {

			MetaProperty mp = metaClass.getMetaProperty(propName);
			if (mp == null) {
				// highlight properties are expected to have no schema definition
				if (!propName.endsWith(SUFFIX_HL)) {
					LOG.warn("Unknown property " + propName + " from metaClass " + metaDomain.getType());
				}
				continue;
			}
			Object originalValue = metaDomain.getProperty(propName);
			metaDomain.setProperty(propName, convertProperty(mp, originalValue));
		}
		return metaDomain;
	}

	/**
	 * Copies any non-blank token and ticket held by this client to the schema client before
	 * lookups, so schema calls carry the same credentials.
	 */
	private void prepopulateTokens() {
		if (!StringUtils.isBlank(this.applicationToken)) {
			schemaServiceCached.setApplicationToken(this.applicationToken);
		}
		if (!StringUtils.isBlank(this.authenticationTicket)) {
			schemaServiceCached.setAuthenticationTicket(this.authenticationTicket);
		}
	}

	/**
	 * A null value is returned as is. Only the first branch whose type matches is applied. Runtime
	 * errors such as a bad number are wrapped as "DMC_CONVERT_02".
	 */
	public static Object convertProperty(MetaProperty metaProperty, Object value) throws WhereoilException {
		// import should be more permissive as the data may come from various sources -
		// always test originalValue instance first.

		if (value != null) {
			try {
				
				if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_int)) {
					if (value instanceof Number) {
						// A Number is narrowed, so 3.9 becomes 3; a string such as "42" is parsed,
						// and a blank string becomes null.
						value = ((Number) value).intValue();
					} else {
						String s = value.toString();
						if (StringUtils.isNotBlank(s)) {
							value = Integer.valueOf(s);
						} else {
							value = null;
						}
					}
				} else if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_long)) {
					if (value instanceof Number) {
						value = ((Number) value).longValue();
					} else {
						String s = value.toString();
						if (StringUtils.isNotBlank(s)) {
							value = Long.valueOf(s);
						} else {
							value = null;
						}
					}
				} else if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_boolean)) {
					if (!(value instanceof Boolean)) {
						String s = value.toString();
						if (StringUtils.isNotBlank(s)) {
							// Only exactly "true" or "false" are accepted; any other text makes
							// BooleanUtils throw IllegalArgumentException, which is wrapped below.
							value = BooleanUtils.toBoolean(s, "true", "false");
						} else {
							value = null;
						}
					}
				} else if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_date) || metaProperty.isType(VocabularyKmeta.datatypes.xsd_dateTime)) {
					if (!(value instanceof Date)) {
						String s = value.toString();
						if (StringUtils.isNotBlank(s)) {
							try {
								// A value that is already a Date is kept; a parse failure is
								// reported as "DMC_CONVERT_DATE_01" instead of the general code.
								value = KDateUtil.parseDate(s);
							} catch (ParseException e) {
								LOG.error("Can't format value '" + s + "' as date for property " + metaProperty.getName());
								throw new WhereoilException("DMC_CONVERT_DATE_01", e);
							}
						} else {
							value = null;
						}
					}
				} else if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_double) || metaProperty.isType(VocabularyKmeta.datatypes.xsd_float)) {
					if (value instanceof Number) {
						value = ((Number) value).doubleValue();
					} else {
						String s = value.toString();
						if (StringUtils.isNotBlank(s)) {
							try {
								value = Double.valueOf(s);
							} catch (Exception e) {
								LOG.error("Can't format value '" + s + "' as double for property " + metaProperty.getName());
								throw new WhereoilException("DMC_CONVERT_DOUBLE_01", e);
							}
						} else {
							value = null;
						}
					}
				} else if (metaProperty.isType(VocabularyKmeta.datatypes.kmd_string_multiple)) {

					if (value instanceof List) {
						List<Object> list = (List<Object>)value;
						// An empty list converts to null, and other lists become String arrays of
						// their elements' toString values.
						if (list.isEmpty()) return null;
						value = list.stream().map(Object::toString).toArray(String[]::new);
					}

					if (!(value instanceof String[])) {
						String s = value.toString();
						if (StringUtils.isNotBlank(s)) {
							// Comma-separated text becomes an array; StringUtils.split drops empty
							// tokens, so "a,,b" gives ["a","b"].
							value = StringUtils.split(value.toString(), ",");
						}
						else {
							value = null;
						}
					}
				} else {
					if (!(value instanceof String)) {
						// List is supported
						if (value instanceof List) {
							List<Object> list = (List<Object>)value;
							if (list.isEmpty()) {
								value = null;
							} else {
								// Any other type is stored as text: a list [1, 2] becomes "1,2"
								// and an empty list becomes null.
								value = Joiner.on(",").join(list);
							}
						} else {
							value = value.toString();
						}
					}
				}
			} catch (RuntimeException e) {
				throw new WhereoilException("DMC_CONVERT_02", "Error converting property " + metaProperty, e);
			}
		}
		return value;
	}

	/**
	 * Pushes the ticket to the schema client as well, so later schema lookups use it.
	 */
	@Override
	public void setAuthenticationTicket(String authenticationTicket) {
		this.schemaServiceCached.setAuthenticationTicket(authenticationTicket);
		super.setAuthenticationTicket(authenticationTicket);
	}

	@Override
	public void setApplicationToken(String applicationToken) {
		this.schemaServiceCached.setApplicationToken(applicationToken);
		super.setApplicationToken(applicationToken);
	}

}
