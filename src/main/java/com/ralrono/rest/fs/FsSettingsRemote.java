/*
 * Client for managing file-system configurations on the remote service. It can list all FsConfig
 * entries, save or delete one, enable or disable one by name, and assign or remove a namespace.
 * Only getAllConfigs throws on a failed response. Every other operation reports the outcome solely
 * as the response's success flag and ignores the response body, so callers must check the returned
 * boolean.
 */
package com.ralrono.rest.fs;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.http.DeleteMethod;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.util.List;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

public class FsSettingsRemote extends AbstractServiceRemote {

    public FsSettingsRemote(String serviceURL) {
        super(serviceURL);
    }

    public FsSettingsRemote(String serviceURL, String username, String password) {
        super(serviceURL, username, password);
    }

    public FsSettingsRemote(String serviceURL, String username, String password, String pretendAs) {
        super(serviceURL, username, password, pretendAs);
    }

    public List<FsConfig> getAllConfigs() throws WhereoilException {
        HttpGet method = new HttpGet(constructURL("fs/all"));
        Response response = executeMethod(method);

        if (response.success) {
            // A successful body is read as a JSON array of FsConfig objects.
            return JsonUtil.toPojo(response.responseContent, new TypeReference<List<FsConfig>>() {
            });
        } else {
            throw new WhereoilException("FSS_01", "Failed to get the content:" + response.errorMessage);
        }
    }

    public boolean saveConfig(FsConfig config, boolean patch) throws WhereoilException {

        HttpEntityEnclosingRequestBase method;

        // Both kinds of save target the same fs/save path, so the HTTP verb is the only thing that
        // differs: POST when patch is true, PUT otherwise.
        if (patch) {
            method = new HttpPost(constructURL("fs/save"));
        } else {
            method = new HttpPut(constructURL("fs/save"));
        }

        setContentBody(method, config);
        Response response = executeMethod(method);
        return response.success;
    }

    public boolean delete(String fsName) throws WhereoilException {
        // The name is wrapped in an otherwise default FsConfig, whose empty namespaces, empty
        // value map and false enabled flag are serialized too. That JSON is passed to DeleteMethod
        // with the URL, because Apache's HttpDelete accepts no entity.
        DeleteMethod method = new DeleteMethod(constructURL("fs/delete"), JsonUtil.toJson(new FsConfig().setName(fsName)));
        Response response = executeMethod(method);

        return response.success;
    }

    public boolean enable(String fsName) throws WhereoilException {
        HttpPost method = new HttpPost(constructURL("fs/enable"));
        // The bare name is the body here, unlike delete, which wraps it in an FsConfig.
        setContentBody(method, fsName);
        Response response = executeMethod(method);
        return response.success;
    }

    public boolean disable(String fsName) throws WhereoilException {
        HttpPost method = new HttpPost(constructURL("fs/disable"));
        setContentBody(method, fsName);
        Response response = executeMethod(method);
        return response.success;
    }

    public boolean assignNamespace(String fsName, String namespace) throws WhereoilException {
        // The namespace goes into the path unencoded and the file-system name into the body.
        // removeNamespace follows the same shape with the remove suffix.
        HttpPost method = new HttpPost(constructURL("fs/" + namespace + "/assign"));
        setContentBody(method, fsName);
        Response response = executeMethod(method);
        return response.success;
    }

    public boolean removeNamespace(String fsName, String namespace) throws WhereoilException {
        HttpPost method = new HttpPost(constructURL("fs/" + namespace + "/remove"));
        setContentBody(method, fsName);
        Response response = executeMethod(method);
        return response.success;
    }
}
