/*
 * Asks a remote permission service whether the caller may act on a named object, and which
 * permissions it holds, using the GET helpers of AbstractServiceRemote. Each query builds a .json
 * URL under permissions/ and runs it through executeMethod, which adds the ticket and token
 * headers. JsonUtil then maps the JSON body. The four can* methods wrap isAllowed and turn a
 * WhereoilException into false after logging it. The map queries let that exception reach the
 * caller.
 */
package com.ralrono.rest.permission;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

/**
 * Client Interface for Permission Service
 */
public class PermissionServiceRemote extends AbstractServiceRemote {

    /**
     * Only the service URL is given, so username and password stay null and the base class never
     * logs in by itself. A ticket must come from setAuthenticationTicket or TicketContextHolder.
     */
    public PermissionServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    public boolean canRead(String metaclass) {
        try {
            // Only WhereoilException becomes false; executeMethod raises it for transport and
            // server errors. A RuntimeException from isAllowed for an unreadable body still
            // propagates.
            return isAllowed(Permission.VISIBLE, metaclass);
        } catch (WhereoilException e) {
            LOG.error("Error while checking permissions", e);
            return false;
        }
    }

    public boolean canWrite(String metaclass) {
        try {
            return isAllowed(Permission.EDIT, metaclass);
        } catch (WhereoilException e) {
            LOG.error("Error while checking permissions", e);
            return false;
        }
    }

    public boolean canDelete(String metaclass) {
        try {
            return isAllowed(Permission.DELETE, metaclass);
        } catch (WhereoilException e) {
            LOG.error("Error while checking permissions", e);
            return false;
        }
    }

    public boolean canEverything(String metaclass) {
        try {
            return isAllowed(Permission.EVERYTHING, metaclass);
        } catch (WhereoilException e) {
            LOG.error("Error while checking permissions", e);
            return false;
        }
    }


    /**
     * Obtain all permission for given object.
     * 
     * @param object qualified name of metaclass, domain, etc.
     * @return map of permissions with their active status
     * @throws com.ralrono.rest.exception.WhereoilException
     */
    public Map<Permission, Boolean> getAllPermissions(String object) throws WhereoilException {
        // constructURL appends .json before the query string, so object "a.b" gives
        // <serviceURL>/permissions/permissions.json?object=a.b.
        HttpGet method = new HttpGet(constructURL("permissions/permissions") + "?object=" + object);
        Response response = executeMethod(method);

        if (!response.success) {
            throw new RuntimeException(response.errorMessage);
        }

        String json = response.responseContent;
        try {
            // The anonymous TypeReference keeps the generic Map<Permission, Boolean> type at
            // runtime, so Jackson turns each JSON key into a Permission constant. Any mapping
            // failure is rethrown unchecked.
            return JsonUtil.toPojo(json, new TypeReference<Map<Permission, Boolean>>() {});
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * All permission for all metaclass
     * @return map of permissions with status per metaclass
     * @throws com.ralrono.rest.exception.WhereoilException
     */
    public Map<String, Map<Permission, Boolean>> getAllMcPermissions() throws WhereoilException {
        // No query parameters are sent; the reply holds permissions for every metaclass at once,
        // keyed by name.
        HttpGet method = new HttpGet(constructURL("permissions/metaclass/all"));

        Response response = executeMethod(method);

        if (!response.success) {
            throw new RuntimeException(response.errorMessage);
        }

        String json = response.responseContent;
        try {
            return JsonUtil.toPojo(json, new TypeReference<Map<String, Map<Permission, Boolean>>>() {});
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Checks if specific permission is allowed for given object
     * @param permission permission i.e. CHECK Permission.DELETE
     * @param object qualified name of metaclass, domain, etc.
     * @return true if operation is allowed
     */
    public boolean isAllowed(Permission permission, String object) throws WhereoilException {

        HttpGet method = null;
        try {
            // The permission goes in as its string form and the object is URL-encoded as UTF-8, so
            // spaces and & survive. For example, object "a b" gives
            // ?permission=<permission>&object=a+b.
            method = new HttpGet(constructURL("permissions/allowed") + "?permission=" + permission + "&object=" + URLEncoder.encode(object, StandardCharsets.UTF_8.name()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Response response = executeMethod(method);

        if (!response.success) {
            throw new RuntimeException(response.errorMessage);
        }

        String json = response.responseContent;
        try {
            // The body is expected to be a bare JSON boolean such as true.
            return JsonUtil.toPojo(json, Boolean.class);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

    }

}
