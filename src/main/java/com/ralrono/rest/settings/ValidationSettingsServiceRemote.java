/*
 * Client for the edit and validation settings of metaclasses and their properties on the remote
 * service. Reads send a GET under validation/settings and map the JSON to MetaClassEditSettings
 * through JsonUtil. Writes serialize a PropertyEditSettings or a set of MetaClassEditSettings to a
 * UTF-8 JSON body and POST it. Each unsuccessful response and each serialization error raises a
 * WhereoilException with a short code that names the call and step, for example VSR_SAVE_STGS_01
 * when serialization fails and VSR_SAVE_STGS_02 when the server refuses the save. The static
 * logger records only serialization errors.
 */
package com.ralrono.rest.settings;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.rest.data.validation.MetaClassEditSettings;
import com.ralrono.rest.data.validation.PropertyEditSettings;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationSettingsServiceRemote extends AbstractServiceRemote {

    private static final Logger LOG = LoggerFactory.getLogger(ValidationSettingsServiceRemote.class);

    public ValidationSettingsServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    public Set<MetaClassEditSettings> getAllMetaClassEditSettings() throws WhereoilException {
        // This form sends no withPropertiesSettings parameter and parses with getObjectResponse.
        // The overload below adds the flag and parses with toPojo instead.
        HttpGet getMethod = new HttpGet(constructURL("validation/settings/all"));
        Response response = executeMethod(getMethod);
        if (!response.success) {
            throw new WhereoilException("VSR_ALL_STGS_01", response.errorMessage);
        }

        return JsonUtil.getObjectResponse(response.responseContent, new TypeReference<Set<MetaClassEditSettings>>() {});
    }

    public Set<MetaClassEditSettings> getAllMetaClassEditSettings(boolean withPropertiesSettings) throws WhereoilException {
        HttpGet getMethod = new HttpGet(constructURL("validation/settings/all") + "?withPropertiesSettings=" + withPropertiesSettings);
        Response response = executeMethod(getMethod);
        if (!response.success) {
            throw new WhereoilException("VSR_ALL_STGS_01", response.errorMessage);
        }
        return JsonUtil.toPojo(response.responseContent, new TypeReference<Set<MetaClassEditSettings>>() {});
    }


    public void saveEditSettings(PropertyEditSettings propertyEditSettings) throws WhereoilException {
        // The target path joins the metaclass and property names unencoded; for example class Well
        // and property depth give validation/settings/Well/depth.
        HttpPost postMethod = new HttpPost(constructURL("validation/settings/" + propertyEditSettings.getMetaClassName()
                + "/" + propertyEditSettings.getMetaPropertyName()));
        try {
            // The body is set before the request is sent, so a serialization failure aborts the
            // save without contacting the server.
            postMethod.setEntity(new StringEntity(JsonUtil.toJson(propertyEditSettings), ContentType.create("application/json", "UTF-8")));
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new WhereoilException("VSR_SAVE_STGS_01", e.getMessage(), e);
        }
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new WhereoilException("VSR_SAVE_STGS_02", response.errorMessage);
        }
    }

    public void saveMetaClassEditSettings(Set<MetaClassEditSettings> metaClassEditSettings) throws WhereoilException {
        HttpPost postMethod = new HttpPost(constructURL("validation/settings/save"));
        try {
            postMethod.setEntity(new StringEntity(JsonUtil.toJson(metaClassEditSettings), ContentType.create("application/json", "UTF-8")));
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new WhereoilException("VSR_SAVE_STGS_03", e.getMessage(), e);
        }

        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new WhereoilException("VSR_SAVE_STGS_04", response.errorMessage);
        }
    }


    /**
     * Returns null when the server answers successfully with an empty or whitespace-only body,
     * which StringUtils.isNotBlank treats as blank; an unsuccessful response throws instead.
     */
    @Nullable
    public MetaClassEditSettings getMetaClassEditSettings(String metaClassName) throws WhereoilException {
        HttpGet getMethod = new HttpGet(constructURL("validation/settings/" + metaClassName));
        Response response = executeMethod(getMethod);
        if (!response.success) {
            throw new WhereoilException("VSR_MTCL_STGS_01", response.errorMessage);
        }
        if (StringUtils.isNotBlank(response.responseContent)){
            return JsonUtil.toPojo(response.responseContent, MetaClassEditSettings.class);
        }
        return null;
    }


    public Set<MetaClassEditSettings> getNamespaceEditSettings(String metaClassIdNS) throws WhereoilException {
        HttpGet getMethod = new HttpGet(constructURL("validation/settings/ns/" + metaClassIdNS));
        Response response = executeMethod(getMethod);
        if (!response.success) {
            // Reuses the code VSR_MTCL_STGS_01 from getMetaClassEditSettings, so the code alone
            // does not tell these two calls apart.
            throw new WhereoilException("VSR_MTCL_STGS_01", response.errorMessage);
        }
        return JsonUtil.toPojo(response.responseContent, new TypeReference<Set<MetaClassEditSettings>>() {});
    }
}
