/*
 * Adds single-file operations under fs/file to the upload and download client: deleting a file,
 * testing whether it exists, and asking the service to classify a resource path. Each method sends
 * one request and turns an unsuccessful response into a WhereoilException. The two lookups then
 * parse the plain response body as a boolean or an int.
 */
package com.ralrono.rest.fs;

import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.Response;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class FsServiceRemote extends UploadServiceRemote {

    public FsServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    public FsServiceRemote(String serviceURL, String username, String password) {
        super(serviceURL, username, password);
    }

    public FsServiceRemote(String serviceURL, String username, String password, String pretendAs) {
        super(serviceURL, username, password, pretendAs);
    }

    public void deleteFile(String namespace, String uri) throws WhereoilException {
        // Namespace and uri are concatenated unencoded, so a uri containing slashes spans several
        // path segments.
        HttpDelete method = new HttpDelete(constructURL("/fs/file/delete/" + namespace + "/" + uri));
        Response response = executeMethod(method);

        if (!response.success) {
            throw new WhereoilException("FSR_01", response.errorMessage);
        }
    }

    /**
     * Checks if the input string is a resource path or not
     *
     * @param resourcePath The Url string to be checked
     * @return the integer result returned by the service
     */
    public int checkResourcePath(String resourcePath) throws WhereoilException {
        HttpPost method = new HttpPost(constructURL("/fs/file/checkResourcePath.json"));
        setContentBody(method, resourcePath);
        Response response = executeMethod(method);

        if (!response.success) {
            throw new WhereoilException("FSR_01", response.errorMessage);
        }

        // Integer.parseInt throws NumberFormatException if the body is anything but a bare
        // integer, for instance with surrounding whitespace or a JSON wrapper.
        return Integer.parseInt(response.getResponseContent());
    }

    public boolean fileExists(String namespace, String uri) throws WhereoilException {
        HttpGet method = new HttpGet(constructURL("/fs/file/exists/" + namespace + "/" + uri));
        Response response = executeMethod(method);

        if (!response.success) {
            throw new WhereoilException("FSR_02", response.errorMessage);
        }

        // Boolean.parseBoolean returns true only for "true" in any case. Any other body, including
        // an empty one, yields false rather than an error.
        return Boolean.parseBoolean(response.responseContent);
    }

}
