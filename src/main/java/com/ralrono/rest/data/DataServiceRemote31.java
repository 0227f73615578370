/*
 * Wraps a remote data service for one namespace: it searches, deletes by query, patches and
 * registers entities. Each request goes to "data/" plus the namespace through the inherited
 * executeMethod, and each failed response becomes a WhereoilException with a code for that step.
 * Plain search results, those without unique-terms or grouping, pass through convert. Convert gets
 * each entity type's MetaClass from the schema service, caches it by type, and rewrites every
 * known property value into the Java type its datatype declares. The namespace and the cache are
 * instance state that setNamespace changes together.
 */
package com.ralrono.rest.data;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Joiner;
import com.ralrono.dataservice.DefaultQueryResults;
import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.ksearch.core.MetaProperty;
import com.ralrono.ksearch.ralrono.schema.VocabularyKmeta;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.http.DeleteMethod;
import com.ralrono.rest.http.GetMethod;
import com.ralrono.rest.remote.AbstractServiceRemote31;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.schema.SchemaServiceRemote31;
import com.ralrono.rest.utils.json.JsonUtil;
import com.ralrono.util.KDateUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;

public class DataServiceRemote31 extends AbstractServiceRemote31 {

    /**
     * Names ending in this suffix are highlight properties; they have no MetaProperty, so convert
     * skips them without a warning.
     */
    private static final String SUFFIX_HL = ".hlgt";


    private final SchemaServiceRemote31 schemaServiceRemote;

    protected String namespace;

    /**
     * Type name to MetaClass, filled lazily by convert. Because the key is the type alone, the
     * entries are valid only for the current namespace.
     */
    private Map<String, MetaClass> metaclassCache = new HashMap<>();

    public DataServiceRemote31(String serviceURL, String namespace, SchemaServiceRemote31 schemaServiceRemote) {
        super(serviceURL);

        this.namespace = namespace;
        this.schemaServiceRemote = schemaServiceRemote;
    }

    /**
     * Sends the request, serialized with toJson31, as the body of a GET. Failures are coded by
     * stage: 01 if serialization fails, 02 if parsing or conversion fails, 03 if the response is
     * not a success.
     */
    public DefaultQueryResults<MetaDomain> search(SearchRequest request) throws WhereoilException {
        String json;
        try {
            json = JsonUtil.toJson31(request);
        } catch (Exception e) {
            throw new WhereoilException("DSR_SEARCH_01", "Failed to serialize search request", e);
        }
        GetMethod get = new GetMethod(constructURL("data/" + namespace), json);
        Response response = this.executeMethod(get);
        if (response.success) {
            try {
                DefaultQueryResults<MetaDomain> result = JsonUtil.getObjectResponse(response.responseContent, new TypeReference<DefaultQueryResults<MetaDomain>>() {
                });
                // Aggregation results, with unique terms or a group, are returned as parsed,
                // without datatype conversion.
                if (!StringUtils.isBlank(request.getUniqueTermsPropName()) || request.getGroup() != null) {
                    return result;
                } else {
                    return convert(namespace, result);
                }
            } catch (Exception e) {
                // This also catches a WhereoilException from convert, such as DMC_CONVERT_DATE_01,
                // and rewraps it as DSR_SEARCH_02.
                throw new WhereoilException("DSR_SEARCH_02", "Failed to parse response data", e);
            }
        } else {
            throw new WhereoilException("DSR_SEARCH_03", "Failed to execute search request:" + response.errorMessage);
        }
    }

    /**
     * Same delete as deleteEntities, but sends deleteFiles=false.
     */
    public void deleteMetadataEntities(Query query) throws WhereoilException {
        deleteWithQuery(query, false);
    }

    /**
     * Sends deleteFiles=true to the service.
     */
    public void deleteEntities(Query query) throws WhereoilException {
        deleteWithQuery(query, true);
    }

    private void deleteWithQuery(Query query, boolean deleteFiles) throws WhereoilException {
        String json;
        try {
            // The query is serialized with JsonUtil.toJson, not the toJson31 used by search.
            json = JsonUtil.toJson(query);
        } catch (Exception e) {
            throw new WhereoilException("DSR_DELETE_01", e.getMessage(), e);
        }
        // The flag goes in the query string, for example ".../data/ns?deleteFiles=true", with the
        // serialized query as the DELETE body.
        DeleteMethod delete = new DeleteMethod(constructURL("data/" + namespace) + "?deleteFiles=" + deleteFiles, json);
        Response response = this.executeMethod(delete);
        if (!response.success) {
            throw new WhereoilException("DSR_DELETE_02", response.errorMessage);
        }
    }

    /**
     * Inject custom data type conversion in the search results based on the properties metadata datatypes.
     */
    private DefaultQueryResults<MetaDomain> convert(String namespace, DefaultQueryResults<MetaDomain> result) throws WhereoilException {
        // Entities are changed in place, and the same result object is returned.
        for (MetaDomain domain : result.getEntities()) {
            MetaClass metaClass = metaclassCache.get(domain.getType());
            if (metaClass == null) {
                // On a cache miss the MetaClass is fetched once per type and reused for every
                // later entity of that type.
                metaClass = schemaServiceRemote.getMetaClass(namespace, domain.getType());
                metaclassCache.put(domain.getType(), metaClass);
            }
            // Loops over a copy of the key names so setProperty can replace values in the
            // properties map without iterating its live key set.
            for (String propName : new HashSet<>(domain.getProperties().keySet())) {
                MetaProperty mp = metaClass.getMetaProperty(propName);
                if (mp == null) {
                    // Highlight property
                    if (!propName.endsWith(SUFFIX_HL)) {
                        LOG.warn("Unknown property " + propName + " from metaClass " + domain.getType());
                    }
                    continue;
                }
                Object originalValue = domain.getProperty(propName);
                domain.setProperty(propName, convertProperty(mp, originalValue));
            }
        }
        return result;
    }

    /**
     * A null value stays null. In every typed branch a blank string becomes null. Numbers are
     * narrowed or widened, so for xsd_int 3.7 gives 3 and "42" gives 42. Any RuntimeException,
     * such as a NumberFormatException from "abc", is rethrown as DMC_CONVERT_02.
     */
    private Object convertProperty(MetaProperty metaProperty, Object value) throws WhereoilException {
        if (value == null) {
            return value;
        }
        try {
            if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_int)) {
                if (value instanceof Number) {
                    value = ((Number) value).intValue();
                } else {
                    String s = value.toString();
                    if (StringUtils.isNotBlank(s)) {
                        value = new Integer(s);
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
                        value = new Long(s);
                    } else {
                        value = null;
                    }
                }
            } else if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_boolean)) {
                if (!(value instanceof Boolean)) {
                    String s = value.toString();
                    if (StringUtils.isNotBlank(s)) {
                        value = BooleanUtils.toBoolean(s);
                    } else {
                        value = null;
                    }
                }
            } else if (metaProperty.isType(VocabularyKmeta.datatypes.xsd_date) || metaProperty.isType(VocabularyKmeta.datatypes.xsd_dateTime)) {
                if (!(value instanceof Date)) {
                    String s = value.toString();
                    if (StringUtils.isNotBlank(s)) {
                        try {
                            value = KDateUtil.parseDate(s, TimeZone.getDefault());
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
                            value = new Double(s);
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
                    List<Object> list = (List<Object>) value;
                    if (list.isEmpty()) {
                        return null;
                    }
                    value = list.stream().map(Object::toString).toArray(String[]::new);
                }
                if (!(value instanceof String[])) {
                    String s = value.toString();
                    if (StringUtils.isNotBlank(s)) {
                        value = StringUtils.split(value.toString(), ",");
                    } else {
                        value = null;
                    }
                }
            } else if (!(value instanceof String)) {
                if (value instanceof List) {
                    List<Object> list = (List<Object>) value;
                    if (list.isEmpty()) {
                        value = null;
                    } else {
                        value = Joiner.on(",").join(list);
                    }
                } else {
                    value = value.toString();
                }
            }
        } catch (RuntimeException e) {
            throw new WhereoilException("DMC_CONVERT_02", "Error converting property " + metaProperty, e);
        }
        return value;
    }

    /**
     * Patch the metadata contained in the list of domains. It is important that MetaDomains contains
     * only the fields which should be modified during the operation. For example if the name is not modified
     * the MetaDomain should have the name attribute set to null.
     */
    public void patchEntities(Set<MetaDomain> metaDomains) throws WhereoilException {
        HttpPatch patch = new HttpPatch(constructURL("data/" + namespace));
        for (MetaDomain metaDomain : metaDomains) {
            if ((StringUtils.isBlank(metaDomain.getType()) || StringUtils.isBlank(metaDomain.getUri()))) {
                throw new WhereoilException("DSR_PATCH_01", "MetaDomain " + metaDomain + " cannot have an empty URI and/or TYPE");
            }
        }
        setContentBody(patch, metaDomains);

        Response response = this.executeMethod(patch);
        if (!response.success) {
            throw new WhereoilException("DSR_PATCH_02", response.errorMessage);
        }
    }

    /**
     * Same validation and body as patchEntities, but sent as a POST, with its own DSR_RGS codes.
     */
    public void registerEntities(Set<MetaDomain> metaDomains) throws WhereoilException {
        HttpPost post = new HttpPost(constructURL("data/" + namespace));
        for (MetaDomain metaDomain : metaDomains) {
            if ((StringUtils.isBlank(metaDomain.getType()) || StringUtils.isBlank(metaDomain.getUri()))) {
                throw new WhereoilException("DSR_RGS_01", "MetaDomain " + metaDomain + " cannot have an empty URI and/or TYPE");
            }
        }
        setContentBody(post, metaDomains);

        Response response = this.executeMethod(post);
        if (!response.success) {
            throw new WhereoilException("DSR_RGS_02", response.errorMessage);
        }
    }

    /**
     * Later requests use the new namespace. metaclassCache is keyed by type alone, so it is
     * emptied and the new namespace's classes are fetched again.
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
        metaclassCache.clear();
    }

}
