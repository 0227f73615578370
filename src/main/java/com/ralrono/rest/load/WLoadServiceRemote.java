package com.ralrono.rest.load;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.fs.AbstractDownloadServiceRemote;
import com.ralrono.rest.fs.DownloadFiles;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Client for the load endpoints. Most failures throw WhereoilException with code DSR_WL_01, but
 * loadDomain(MetaDomain) and updateStatus throw RuntimeException.
 */
public class WLoadServiceRemote extends AbstractDownloadServiceRemote {

  public WLoadServiceRemote(String serviceURL) {
    super(serviceURL);
  }

  /**
   * Checks if the metaclass has WL settings
   */
  public boolean hasWlSettings(String metaclass) throws WhereoilException {
    HttpGet method = new HttpGet(constructURL("/load/settings/mc/" + metaclass + "/hasSettings"));

    Response response = executeMethod(method);
    if (!response.success) {
      throw new WhereoilException("DSR_WL_01", response.errorMessage);
    }

    // The body must be a JSON boolean. The Boolean is unboxed for the return value.
    return JsonUtil.toPojo(response.responseContent, Boolean.class);
  }

  /**
   * Get the WL settings of all metaclasses, keyed by metaclass
   */
  public Map<String, WLoadMetaclassConfig> getWlSettings() throws WhereoilException {
    HttpGet method = new HttpGet(constructURL("load/settings"));
    Response response = executeMethod(method);
    if (!response.success) {
      throw new WhereoilException("DSR_WL_01", response.errorMessage);
    }

    // The server returns a JSON object whose keys become the map keys, one config per metaclass.
    return JsonUtil.toPojo(response.responseContent,
        new TypeReference<Map<String, WLoadMetaclassConfig>>() {
        });
  }

  /**
   * Get the WL settings of the metaclasses in the given namespace
   */
  public List<WLoadMetaclassConfig> getWlSettingsForNamespace(String namespace) throws WhereoilException {
    HttpGet method = new HttpGet(constructURL("load/settings/ns/" + namespace));
    Response response = executeMethod(method);
    if (!response.success) {
      throw new WhereoilException("DSR_WL_01", response.errorMessage);
    }

    return JsonUtil.toPojo(response.responseContent, new TypeReference<List<WLoadMetaclassConfig>>() {
    });
  }


  /**
   * Get specific metaclass WL settings, e.g. template, staging folder
   */
  public WLoadMetaclassConfig getWlSettingsForMetaclass(String metaclass) throws WhereoilException {
    HttpGet method = new HttpGet(constructURL("load/settings/mc/" + metaclass));
    Response response = executeMethod(method);
    if (!response.success) {
      throw new WhereoilException("DSR_WL_01", response.errorMessage);
    }

    // Passing a TypeReference here gives the same result as passing WLoadMetaclassConfig.class.
    return JsonUtil.toPojo(response.responseContent, new TypeReference<WLoadMetaclassConfig>() {
    });
  }

  /**
   * Saves WL configuration per metaclass.
   */
  public void saveWlSettings(WLoadMetaclassConfig wLoadMetaclassConfig) throws WhereoilException {
    HttpPost method = new HttpPost(constructURL("load/settings"));
    // The whole config is sent as the body, so null fields are sent too.
    setContentBody(method, wLoadMetaclassConfig);

    Response response = executeMethod(method);
    if (!response.success) {
      throw new WhereoilException("DSR_WL_01", response.errorMessage);
    }
  }

  /**
   * Get existing staging folders of the given metaclass
   */
  public Set<String> getStagingFolders(String metaclass) throws WhereoilException {
    HttpGet method = new HttpGet(constructURL("load/folders/" + metaclass));
    Response response = executeMethod(method);
    if (!response.success) {
      throw new WhereoilException("DSR_WL_01", response.errorMessage);
    }

    return JsonUtil.toPojo(response.responseContent, new TypeReference<Set<String>>() {
    });
  }

  /**
   * Load an Excel file for processing.
   * Uses the default file name "WL-input.xlsx".
   */
  public void loadExcel(InputStream xlsxFile) throws WhereoilException {
    // Fixed default part file name for callers that have no name of their own.
    loadExcel(xlsxFile, "WL-input.xlsx");
  }

  /**
   * Load an Excel file for processing
   */
  public void loadExcel(InputStream xlsxFile, String fileName) throws WhereoilException {
    HttpPost method = new HttpPost(constructURL("loadExcel"));
    // The file goes in a multipart part named "file" using the given file name.
    MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create()
        .setContentType(ContentType.MULTIPART_FORM_DATA)
        .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
        .addBinaryBody("file", xlsxFile, ContentType.DEFAULT_BINARY, fileName);

    method.setEntity(multipartEntity.build());

    Response response = executeNonRetriableMethod(method);
    if (!response.success) {
      throw new WhereoilException("DSR_WL_01", response.errorMessage);
    }
  }

  /**
   * Load a MetaDomain together with its file for processing
   */
  public void loadDomain(MetaDomain metaDomain, InputStream resourceInputStream, String fileName) throws WhereoilException {
    // The real file name goes in its own UTF-8 text part, and the binary part is sent with an
    // empty file name.
    MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
        .setCharset(StandardCharsets.UTF_8)
        .setContentType(ContentType.MULTIPART_FORM_DATA)
        .addTextBody("domain", JsonUtil.toJson(metaDomain), CONTENT_TYPE_JSON)
        .addTextBody("fileName", fileName, CONTENT_TYPE_TEXT_PLAIN)
        .addBinaryBody("file", resourceInputStream, ContentType.DEFAULT_BINARY, "");
    HttpPost method = new HttpPost(constructURL("load/domainFile"));
    method.setEntity(multipartEntityBuilder.build());

    // The request body reads from the caller's InputStream, which can be consumed only once, so
    // this upload is not retried.
    Response response = executeNonRetriableMethod(method);
    if (!response.success) {
      // Upload failures here use code USR_01, unlike the DSR_WL_01 used by the other calls.
      throw new WhereoilException("USR_01", response.errorMessage);
    }
  }

  /**
   * Load a MetaDomain for processing
   */
  public void loadDomain(MetaDomain metaDomain) throws WhereoilException {
    HttpPost method = new HttpPost(constructURL("load/domain"));
    setContentBody(method, metaDomain);

    Response response = executeMethod(method);
    if (!response.success) {
      // A failure here surfaces as an unchecked RuntimeException.
      throw new RuntimeException(response.errorMessage);
    }

  }

  /**
   * Downloads the template for the metaclass that its name its passed in as parameter, in the requested language
   */
  public void downloadTemplate(Consumer<DownloadFiles> onFilesDownloaded, String metaclass, String folders, String language)
      throws WhereoilException {
    // The parameters go into the query string exactly as given, not encoded, so they must already
    // be URL-safe. A null becomes the text "null".
    HttpGet method = new HttpGet(
        constructURL("load/template") + String.format("?metaclass=%s&folders=%s&language=%s", metaclass, folders, language));
    downloadFiles(onFilesDownloaded, method);
  }

  /**
   * Downloads the files of the failed job with the given id, in the requested language
   */
  public void downloadFailedJob(Consumer<DownloadFiles> onFilesDownloaded, String jobId, String language) throws WhereoilException {
    HttpGet method = new HttpGet(constructURL("load/failedJob") + String.format("?jobId=%s&language=%s", jobId, language));
    downloadFiles(onFilesDownloaded, method);
  }

  /**
   * Updates a process state by job id
   */
  public boolean updateStatus(WLoadState newStatus, String jobId) throws WhereoilException {
    HttpPost method = new HttpPost(constructURL("load/updateStatus") + String.format("?jobId=%s", jobId));
    // The state travels as its enum constant name, so the server must know the same names.
    setContentBody(method, newStatus.name());

    Response response = executeMethod(method);
    if (!response.success) {
      throw new RuntimeException(response.errorMessage);
    }
    // Returns the server's boolean reply. A non-success response throws a RuntimeException
    // instead.
    return JsonUtil.toPojo(response.responseContent, Boolean.class);
  }

}
