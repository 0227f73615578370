/*
 * Client that records document preview events on the remote statistics service: a successful
 * preview, a failed one, and the time a rendering took. Each method fills a string map with the
 * resource path under "file", the conversion service under "ext" and the format, then adds its own
 * fields. It sends the map with setContentBody as a POST body, and throws a WhereoilException with
 * the server's errorMessage when the call does not succeed.
 */
package com.ralrono.rest.statistics;

import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;

public class WVStatisticsServiceRemote extends AbstractServiceRemote {

    public WVStatisticsServiceRemote(String serviceURL) {
        super(serviceURL);
    }


    public void savePreview(String user, String resourcePath, String conversionService, String format) throws WhereoilException {
        HttpPost postMethod = new HttpPost(constructURL("stats/preview"));
        Map<String, String> map = new HashMap<>();
        map.put("file", resourcePath);
        map.put("ext", conversionService);
        map.put("format", format);
        setContentBody(postMethod, map);
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new WhereoilException(response.errorMessage);
        }
    }

    public void savePreviewError(String user, String resourcePath, String conversionService, String format, String previewError) throws WhereoilException {
        HttpPost postMethod = new HttpPost(constructURL("stats/previewFailed"));
        Map<String, String> map = new HashMap<>();
        map.put("file", resourcePath);
        // The failure text goes under "error", the same key the download-failure report in the
        // download statistics client uses.
        map.put("error", previewError);
        map.put("ext", conversionService);
        map.put("format", format);
        setContentBody(postMethod, map);
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new WhereoilException(response.errorMessage);
        }
    }

    public void savePreviewRenderingTime(String resourcePath, String format, String conversionService, long filesize, int pages, int pageCount, long time) throws WhereoilException {
        HttpPost postMethod = new HttpPost(constructURL("stats/previewRenderingTime"));
        Map<String, String> map = new HashMap<>();
        map.put("file", resourcePath);
        map.put("format", format);
        map.put("ext", conversionService);
        // Numbers are sent as decimal strings; for example a filesize of 1048576 becomes
        // "1048576". The pages and pageCount values are separate fields, and both are sent as
        // given.
        map.put("filesize", String.valueOf(filesize));
        map.put("pages", String.valueOf(pages));
        map.put("pageCount", String.valueOf(pageCount));
        map.put("time", String.valueOf(time));
        setContentBody(postMethod, map);
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new WhereoilException(response.errorMessage);
        }
    }

}
