/*
 * Client for role service settings on the remote service: validation and saving post a Properties
 * body, reads fetch one service's settings as Properties or all service names as a set, and
 * removal sends a DELETE. Except for removal, each method that sees an unsuccessful response
 * throws a WhereoilException holding the server's errorMessage. A body that cannot be parsed
 * becomes a WhereoilException that keeps the parse error as its cause. The calls are independent
 * and share no state.
 */
package com.ralrono.rest.settings;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class RoleServiceSettingsServiceRemote extends AbstractServiceRemote {

    public RoleServiceSettingsServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    /**
     * Validation uses its own endpoint, separate from saving, so settings can be checked without
     * being stored; returning normally means only that the server reported success.
     */
    public void validateRoleServiceSettings(Properties roleServiceSettings) throws WhereoilException {
        HttpPost postMethod = new HttpPost(constructURL("settings/rolesettings/validate"));
        setContentBody(postMethod, roleServiceSettings);
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new WhereoilException(response.errorMessage);
        }
    }

    public void saveRoleServiceSettings(Properties roleServiceSettings, String serviceName) throws WhereoilException  {
        HttpPost postMethod = new HttpPost(constructURL("settings/rolesettings/" + serviceName));
        setContentBody(postMethod, roleServiceSettings);
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new WhereoilException(response.errorMessage);
        }
    }

    /**
     * Only this method URL-encodes the name, as a path segment: "a b/c" is sent as "a%20b%2Fc". Save
     * and remove put the name into the path unchanged.
     */
    public Properties getRoleServiceSettings(String serviceName, boolean hidePassword) throws WhereoilException {
        try {
            serviceName = URLEncoder.encode(serviceName, StandardCharsets.UTF_8.name()).replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new WhereoilException("", e);
        }

        // hidePassword is appended as the literal text true or false.
        HttpGet getMethod = new HttpGet(constructURL("settings/rolesettings/" + serviceName) + "?hidePassword=" + hidePassword);

        Response response = executeMethod(getMethod);
        // Only a successful response is parsed; otherwise control falls through to the throw after
        // this block.
        if (response.success) {

            try {
                return JsonUtil.toProperties(response.responseContent);
            } catch (Exception e) {
                throw new WhereoilException("Unsupported server response:" + response.responseContent, e);
            }
        }

        throw new WhereoilException(response.errorMessage);
    }

    public Set<String> getRoleServiceNames() throws WhereoilException {
        HttpGet getMethod = new HttpGet(constructURL("settings/rolesettings/names"));

        Response response = executeMethod(getMethod);
        if (response.success) {
            try {
                // The anonymous TypeReference subclass keeps the full Set<String> type at runtime,
                // so the JSON array is read as a set of strings; duplicate names in the array
                // collapse into one entry.
                return JsonUtil.toPojo(response.responseContent, new TypeReference<Set<String>>() {});
            } catch (Exception e) {
                throw new WhereoilException("Unsupported server response:" + response.responseContent, e);
            }
        }

        throw new WhereoilException(response.errorMessage);
    }

    /**
     * The response is not checked here: executeMethod throws when the server refuses the removal.
     */
    public void removeRoleServiceSettings(String serviceName) throws WhereoilException {
        HttpDelete deleteMethod = new HttpDelete(constructURL("settings/rolesettings/" + serviceName));
        executeMethod(deleteMethod);
    }
}
