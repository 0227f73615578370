/*
 * Client for usage statistics: it posts app and metaclass click events, download records and Excel
 * export events, and queries download and preview statistics for a time range or a Filter. The
 * posting methods send either no body or a small string map through setContentBody, and throw a
 * WhereoilException with the server's errorMessage when the call does not succeed. The four query
 * methods only build a URI with URIBuilder and then hand it to the private
 * getDownloadStatistics(URI), which performs the GET and parses a JSON list. As a result, preview
 * queries also return DownloadStatistic entries. A URI that cannot be built raises code WDSS_2.
 */
package com.ralrono.rest.statistics;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;

public class WDStatisticsServiceRemote extends AbstractServiceRemote {

    public WDStatisticsServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    public void saveAppClick(String user, String app) throws WhereoilException {
        // The app name is the last path segment, unencoded, and the request has no body.
        HttpPost postMethod = new HttpPost(constructURL("stats/appClick/" + app));
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new WhereoilException(response.errorMessage);
        }

    }

    public void saveMetaclassClick(String user, String metaclass) throws WhereoilException {
        HttpPost postMethod = new HttpPost(constructURL("stats/metaclassClick/" + metaclass));
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new WhereoilException(response.errorMessage);
        }
    }

    @Deprecated
    public void saveDownload(String user, String filePath) throws WhereoilException {
        // The file path travels in a one-entry map under the key "file", which is handed to
        // setContentBody as the request body.
        HttpPost postMethod = new HttpPost(constructURL("stats/download"));
        Map<String, String> map = new HashMap<String, String>();
        map.put("file", filePath);
        setContentBody(postMethod, map);
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new WhereoilException(response.errorMessage);
        }
    }

    @Deprecated
    public void saveDownloadError(String user, String filePath, String downloadErrorType) throws WhereoilException {
        HttpPost postMethod = new HttpPost(constructURL("stats/downloadFailed"));
        Map<String, String> map = new HashMap<String, String>();
        map.put("file", filePath);
        map.put("error", downloadErrorType);
        setContentBody(postMethod, map);
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new WhereoilException(response.errorMessage);
        }
    }

    public void saveExcelExport(String user, String metaclass, String exportClass) throws WhereoilException {
        HttpPost postMethod = new HttpPost(constructURL("stats/export"));

        Map<String, String> map = new HashMap<String, String>();
        map.put("metaclass", metaclass);
        // The export class is sent under the key "token".
        map.put("token", exportClass);
        setContentBody(postMethod, map);
        Response response = executeMethod(postMethod);
        if (!response.success) {
            throw new WhereoilException(response.errorMessage);
        }
    }

    public List<DownloadStatistic> getDownloadStatistics(Date from, Date to) throws WhereoilException {
        URI uri;
        try {
            // Both bounds use the pattern yyyyMMddHHmmss in the JVM's default time zone. That
            // gives fourteen digits: four for the year and two each for month, day, 24-hour hour,
            // minute and second, with no separators. Each bound gets a new SimpleDateFormat, so no
            // instance is shared between threads, since SimpleDateFormat is not thread-safe. A
            // null date fails in format before any request is sent.
            uri = new URIBuilder(constructURL("stats/download"))
                    .addParameter("from", new SimpleDateFormat("yyyyMMddHHmmss").format(from))
                    .addParameter("to", new SimpleDateFormat("yyyyMMddHHmmss").format(to))
                    .build();
        } catch(URISyntaxException e) {
            throw new WhereoilException("WDSS_2", e);
        }
        return getDownloadStatistics(uri);
    }

    /**
     * Common GET-and-parse step for all four query methods; the URI already carries every
     * parameter, so nothing is added here.
     */
    private List<DownloadStatistic> getDownloadStatistics(URI uri) throws WhereoilException {
        HttpGet getMethod = new HttpGet(uri);
        Response response = executeMethod(getMethod);
        if (!response.success) {
            throw new WhereoilException(response.errorMessage);
        }
        return JsonUtil.getObjectResponse(response.responseContent, new TypeReference<List<DownloadStatistic>>() {});
    }

    public List<DownloadStatistic> getPreviewStatistics(Date from, Date to) throws WhereoilException {
        URI uri;
        try {
            // Same range encoding as the download query, sent to stats/preview; the result is
            // parsed as DownloadStatistic entries by the shared helper.
            uri = new URIBuilder(constructURL("stats/preview"))
                    .addParameter("from", new SimpleDateFormat("yyyyMMddHHmmss").format(from))
                    .addParameter("to", new SimpleDateFormat("yyyyMMddHHmmss").format(to))
                    .build();
        } catch(URISyntaxException e) {
            throw new WhereoilException("WDSS_2", e);
        }
        return getDownloadStatistics(uri);
    }

    public List<DownloadStatistic> getPreviewStatistics(Filter filter) throws WhereoilException {
        URI uri;
        try {
            uri = new URIBuilder(constructURL("stats/previewExt"))
                    .addParameter("filter", JsonUtil.toJson(filter))
                    .build();
        } catch(URISyntaxException e) {
            throw new WhereoilException("WDSS_2", e);
        }
        return getDownloadStatistics(uri);
    }

    public List<DownloadStatistic> getDownloadStatistics(Filter filter) throws WhereoilException {
        URI uri;
        try {
            uri = new URIBuilder(constructURL("stats/downloadExt"))
                    .addParameter("filter", JsonUtil.toJson(filter))
                    .build();
        } catch(URISyntaxException e) {
            throw new WhereoilException("WDSS_2", e);
        }
        return getDownloadStatistics(uri);
    }

}
