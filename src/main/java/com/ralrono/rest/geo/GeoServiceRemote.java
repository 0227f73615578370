package com.ralrono.rest.geo;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.rest.data.geo.Layers;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.http.GetMethod;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.util.List;

import org.apache.http.client.methods.HttpGet;

/**
 * Client for the geo endpoints. These methods report request and parse failures as an unchecked
 * RuntimeException, not a WhereoilException.
 */
public class GeoServiceRemote extends AbstractServiceRemote {

  public GeoServiceRemote(String serviceURL) {
    super(serviceURL);
  }

  /**
   * Returns a list of enabled layers.
   *
   * @return a list of {@link Layers enabled layers}
   * @throws WhereoilException if missing authorization or other server-side error
   */
  public List<Layers> getLayers() throws WhereoilException {
    HttpGet method = new HttpGet(constructURL("geo/layers"));
    Response response = executeMethod(method);
    // A failed request surfaces here as a RuntimeException with the server's error message.
    if (!response.success) {
      throw new RuntimeException(response.errorMessage);
    }
    String json = response.responseContent;
    List<Layers> value;
    try {
      // The anonymous TypeReference keeps the element type, so the list holds Layers objects
      // rather than generic maps.
      value = JsonUtil.toPojo(json, new TypeReference<List<Layers>>() {
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return value;
  }

  /**
   * To find the boundary box for a given set of entities, filtered by SearchRequest parameter.
   *
   * @param namespace     the namespace in which search is executed
   * @param metaclass     name
   * @param searchRequest as provided by the user
   * @return the extent of the matching entities
   * @throws WhereoilException if missing authorization or other server-side error
   */
  public Double[] getExtent(String namespace, String metaclass, SearchRequest searchRequest) throws WhereoilException {
    // The search request is sent as a JSON body on a GET through GetMethod, so the same filters
    // decide which entities count toward the extent.
    GetMethod method = new GetMethod(constructURL("/geo/" + namespace + "/" + metaclass + "/extent"), JsonUtil.toJson(searchRequest));
    Response response = executeMethod(method);
    if (!response.success) {
      throw new RuntimeException(response.errorMessage);
    }
    String json = response.responseContent;
    Double[] value;
    try {
      // The array is passed back exactly as the server returns it. Its length and order are not
      // checked here.
      value = JsonUtil.toPojo(json, Double[].class);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    return value;
  }
}
