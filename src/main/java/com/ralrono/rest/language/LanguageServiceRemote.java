package com.ralrono.rest.language;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

/**
 * Client for the language endpoints, used through the LanguageService interface.
 */
public class LanguageServiceRemote extends AbstractServiceRemote implements LanguageService {

  public LanguageServiceRemote(String serviceURL) {
    super(serviceURL);
  }

  /**
   * Read all the languages registered in the configuration of the WhereOil Server.
   *
   * @return a list of languages id, empty if the server returned no content
   * @throws WhereoilException if request was invalid or any other error happened at the Server side.
   */
  @Override
  public List<String> getAllRegisteredFromConf() throws WhereoilException {
    HttpGet httpGet = new HttpGet(constructURL("/langs/registeredFromConfig"));
    Response response = executeMethod(httpGet);
    if (!response.success) {
      throw new RuntimeException(response.errorMessage);
    }

    String json = response.responseContent;
    // A null body is not an error. It falls through to an empty list.
    if (json != null) {
      try {
        return JsonUtil.toPojo(json, new TypeReference<List<String>>() {
        });
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    // Returns a new empty list, which the caller may modify, instead of null.
    return new ArrayList<>(0);
  }
}
