package com.ralrono.rest.functions.data;

import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Client for the index maintenance endpoints under functions/data/<namespace>. Each call issues
 * one HTTP request, and a non-success response becomes a WhereoilException carrying the server's
 * error message.
 */
public class IndexMaintenanceServiceRemote extends AbstractServiceRemote {

  public IndexMaintenanceServiceRemote(String serviceURL) {
    super(serviceURL);
  }

  /**
   * Returns information about the data in the specific namespace.
   *
   * @param namespace in which to check.
   * @return information about index
   * @throws WhereoilException if any problem occured
   */
  public IndexStatus getStatus(String namespace) throws WhereoilException {
    // The namespace is appended to the path as given, with no encoding, so it must already be a
    // valid URL path segment.
    HttpGet method = new HttpGet(constructURL("functions/data/" + namespace));
    Response response = executeMethod(method);
    IndexStatus status = null;
    // This method never returns null. It either parses the body into an IndexStatus or throws.
    if (response.success) {
      try {
        status = JsonUtil.toPojo(response.responseContent, IndexStatus.class);
      } catch (Exception e) {
        // The raw body goes into the message because the parse exception itself is dropped.
        throw new WhereoilException("Unsupported server response:" + response.responseContent);
      }
    } else {
      throw new WhereoilException(response.errorMessage);
    }
    return status;
  }

  /**
   * Starts optimization of the index data in the specific namespace. <p>
   *
   * @param namespace in which to optimize index.
   */
  public void optimize(String namespace) throws WhereoilException {
    // This only starts the optimization. Use isOptimizing to watch for it to finish.
    HttpPost method = new HttpPost(constructURL("functions/data/" + namespace + "/optimize"));
    Response response = executeMethod(method);
    if (!response.success) {
      throw new WhereoilException(response.errorMessage);
    }
  }

  /**
   * Checks if currently an optimization of the index data is done in the specific namespace. <p>
   *
   * @param namespace in which to check.
   * @return true if currently an optimization is running
   * @throws WhereoilException if any problem occurred
   */
  public boolean isOptimizing(String namespace) throws WhereoilException {
    // Each call fetches a fresh status, so polling sends one GET per check.
    return getStatus(namespace).isOptimizing();
  }

  /**
   * Starts a regeneration from the HyperStore of the index data for the specific namespace. <p>
   *
   * @param namespace in which to regenerate index.
   * @return the server response of the started operation
   * @throws WhereoilException if any problem occured
   */
  public String regenerateFromHStore(String namespace) throws WhereoilException {
    HttpPost method = new HttpPost(constructURL("functions/data/" + namespace + "/regenerate"));
    Response response = executeMethod(method);
    if (!response.success) {
      throw new WhereoilException(response.errorMessage);
    }

    // Returns the server's reply to the start request, not the final result of the regeneration.
    return JsonUtil.getStringResponse(response.responseContent);
  }

  /**
   * Starts a regeneration from the Index.
   *
   * @param namespace in which to regenerate index.
   * @return the server response of the started operation
   * @throws WhereoilException if any problem occured
   */
  public String regenerateFromIndex(String namespace) throws WhereoilException {
    HttpPost method = new HttpPost(constructURL("functions/data/" + namespace + "/regenerateFromIndex"));
    Response response = executeMethod(method);
    if (!response.success) {
      throw new WhereoilException(response.errorMessage);
    }
    return JsonUtil.getStringResponse(response.responseContent);
  }

  /**
   * Checks if currently a regeneration is done in the specific namespace. <p>
   *
   * @param namespace in which to check.
   * @return true if currently a regeneration is running
   * @throws WhereoilException if any problem occurred
   */
  public boolean isRegenerating(String namespace) throws WhereoilException {
    // Like isOptimizing, this fetches a fresh status on each call.
    return getStatus(namespace).isRegenerating();
  }

}
