/*
 * Client for the remote validation service. Each method builds one HTTP request against a path
 * under the service URL and sends it through the inherited executeMethod. On failure it throws a
 * WhereoilException with a method-specific code and the response's error message; on success it
 * deserializes the response body with JsonUtil. The dictionary lookups can take a constraint
 * domain, encoded as Base64 of its UTF-8 JSON. The GET variant sends it in a header and the POST
 * variant in a form field. The class holds no state of its own beyond the logger.
 */
package com.ralrono.rest.data.validation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationServiceRemote extends AbstractServiceRemote {

    private static final Logger LOG = LoggerFactory.getLogger(ValidationServiceRemote.class);

    public ValidationServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    /**
     * The whole set goes out as a single request body through setContentBody, and a successful
     * reply is read as one ValidationResult.
     */
    public ValidationResult validateEntities(Set<MetaDomain> metaDomains) throws WhereoilException {
        HttpPost method = new HttpPost(constructURL("validation/validateEntities"));
        setContentBody(method, metaDomains);
        Response response = executeMethod(method);

        if (!response.success) {
            throw new WhereoilException("VSR_VLD_ENTS_01", response.errorMessage);
        } else {
            return JsonUtil.toPojo(response.responseContent, ValidationResult.class);
        }
    }

    /**
     * Returns the service's dictionaries for className, keyed by string with untyped list values.
     * When constraintDomain is null no header is added, so the request carries no constraints.
     */
    public Map<String, List<Object>> getMetaPropertiesDictionaryResolved(String className,
                                                                         MetaDomain constraintDomain)
            throws WhereoilException {
        HttpGet method = new HttpGet(constructURL("validation/dictionaries/" + className));
        if (constraintDomain != null) {
            // A GET request carries no body, so the constraint domain travels as a header holding
            // Base64 of its UTF-8 JSON.
            method.addHeader("validationConstraints", Base64.encodeBase64String(JsonUtil.toJson(constraintDomain).getBytes(StandardCharsets.UTF_8)));
        }
        Response response = executeMethod(method);

        if (!response.success) {
            throw new WhereoilException("VSR_DIC_RSLV_01", response.errorMessage);
        } else {
            // The anonymous TypeReference subclass keeps the full generic type Map<String,
            // List<Object>> at runtime, which a plain class literal cannot express to Jackson.
            return JsonUtil.toPojo(response.responseContent, new TypeReference<Map<String, List<Object>>>() {
            });
        }
    }

    /**
     * Same lookup with no constraint domain, so no validationConstraints header is sent.
     */
    public Map<String, List<Object>> getMetaPropertiesDictionaryResolved(String className) throws WhereoilException {
        return getMetaPropertiesDictionaryResolved(className, null);
    }

    /**
     * Unlike the map variant, this one uses POST and puts the Base64 constraint into a URL-encoded
     * form field named validationConstraints. With a null domain the POST is sent with no entity
     * at all.
     */
    public List<Object> getMetaPropertyDictionaryResolved(String className, String propertyName,
                                                          MetaDomain constraintDomain) throws WhereoilException {
        HttpPost method = new HttpPost(constructURL("validation/dictionaries/" + className + "/" + propertyName));
        if (constraintDomain != null) {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
                    Collections.singletonList(new BasicNameValuePair("validationConstraints",
                            Base64.encodeBase64String(JsonUtil.toJson(constraintDomain).getBytes(StandardCharsets.UTF_8)))),
                    Charset.forName("UTF-8")
            );
            method.setEntity(entity);
        }
        Response response = executeMethod(method);

        if (!response.success) {
            throw new WhereoilException("VSR_DIC_RSLV_03", response.errorMessage);
        } else {
            return JsonUtil.toPojo(response.responseContent, new TypeReference<List<Object>>() {
            });
        }
    }
}
