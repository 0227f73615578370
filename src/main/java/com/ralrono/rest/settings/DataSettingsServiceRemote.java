/*
 * Client for a remote settings service that reads and writes data settings by namespace, lists
 * registered names and checks a directory's state. Each method builds a URL under the service base
 * with constructURL, sends one HTTP request through executeMethod inherited from
 * AbstractServiceRemote, and reads the Response's success flag and text body. The read methods
 * parse JSON only when the call succeeded, and otherwise return an empty set, empty Properties or
 * null. Unsuccessful writes and deletes, and parse failures in reads, become an unchecked
 * RuntimeException carrying the raw body. No state is kept beyond the base URL passed to the
 * parent.
 */
package com.ralrono.rest.settings;

import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class DataSettingsServiceRemote extends AbstractServiceRemote  {

    public DataSettingsServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    public Set<String> getRegisteredOntologies() throws WhereoilException {
        HttpGet getMethod = new HttpGet(constructURL("settings/hstores"));
        Response response = executeMethod(getMethod);
        HashSet<String> result = new HashSet<>();
        if (response.success) {
            try {
                // Expects a JSON object whose "result" member is an array of names. A missing
                // "result" member makes names null, so addAll throws and the catch below reports
                // the raw body.
                Map map = getMapper().readValue(new ByteArrayInputStream(response.responseContent.getBytes("UTF-8")), Map.class);
                Collection<String> names = (Collection<String>) map.get("result");
                result.addAll(names);
            } catch (Exception e) {
                throw new RuntimeException("Unsupported server response:" + response.responseContent);
            }
        }
        // Stays empty when the call did not succeed, so an empty set can mean either no names or a
        // refused request.
        return result;
    }

    public Properties getDataSettings(String namespace) throws WhereoilException {
        // The namespace goes into the path as given, without encoding, so a slash in it adds a
        // path segment.
        HttpGet getMethod = new HttpGet(constructURL("settings/data/" + namespace));
        Response response = executeMethod(getMethod);
        Properties result = new Properties();
        if (response.success) {
            try {
                result = JsonUtil.getResponseProperties(response.responseContent);
            } catch (Exception e) {
                throw new RuntimeException("Unsupported server response:" + response.responseContent);
            }
        }
        return result;
    }

    /**
     * Returns normally only when the server reports success; a refusal comes back as a
     * RuntimeException holding the response body.
     */
    public void validateIndexSettings(Properties indexSettings, String namespace) throws WhereoilException {
        HttpPost postMethod = new HttpPost(constructURL("settings/index/" + namespace + "/validate"));
        setContentBody(postMethod, indexSettings);
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new RuntimeException("Unsupported server response:" + response.responseContent);
        }
    }

    public void saveDataSettings(Properties indexSettings, String namespace) throws WhereoilException {
        HttpPost postMethod = new HttpPost(constructURL("settings/data/" + namespace));
        setContentBody(postMethod, indexSettings);
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new RuntimeException("Unsupported server response:" + response.responseContent);
        }
    }

    public void removeDataSettings(String namespace) throws WhereoilException {
        HttpDelete deleteMethod = new HttpDelete(constructURL("settings/data/" + namespace));
        Response response = executeMethod(deleteMethod);
        if (!response.success) {
            throw new RuntimeException("Unsupported server response:" + response.responseContent);
        }
    }

    public DirectoryState getDirectoryState(String path) throws WhereoilException {
        // The path is form-encoded as a query value, so a space becomes "+" and "/" becomes "%2F";
        // for example "a b/c" is sent as path=a+b%2Fc.
        HttpGet getMethod = new HttpGet(constructURL("settings/checkstate") + "?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8));
        Response response = executeMethod(getMethod);
        // Stays null when the call did not succeed, so callers must handle a null state.
        DirectoryState result = null;
        if (response.success) {
            try {
                result = JsonUtil.toPojo(response.responseContent, DirectoryState.class);
            } catch (Exception e) {
                throw new RuntimeException("Unsupported server response:" + response.responseContent);
            }
        }
        return result;
    }
}
