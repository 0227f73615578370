/*
 * Wraps two HTTP calls to a remote query service on top of AbstractServiceRemote: a GET that reads
 * whether the service is enabled, and a POST that sends a topic request and maps the JSON reply to
 * an AnzyzTopicResponse. The constructors hand the connection settings to the base class
 * unchanged. In both calls a response that is not successful becomes a WhereoilException with code
 * "DSR_SEQ_01" and the server's error message, and every exception is logged and then rethrown.
 */
package com.ralrono.rest.anzyz;

import com.ralrono.model.anzyz.AnzyzTopicRequest;
import com.ralrono.model.anzyz.AnzyzTopicResponse;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class AnzyzServiceRemote extends AbstractServiceRemote {

    public AnzyzServiceRemote(final String serviceURL) {
        super(serviceURL);

    }
    public AnzyzServiceRemote(final String serviceURL, final String username, final String password) {
        super(serviceURL, username, password);
    }

    public AnzyzServiceRemote(final String serviceURL,
                                      final String username,
                                      final String password,
                                      final String pretendAs
    ) {
        super(serviceURL, username, password, pretendAs);
    }

    public boolean isServiceEnabled() throws WhereoilException {
        final HttpGet httpGet = new HttpGet(constructURL("queryproc/anzyz/isEnabled"));

        try {
            final Response response = executeMethod(httpGet);
            if (!response.success) {
                throw new WhereoilException("DSR_SEQ_01", response.errorMessage);
            }

            // Boolean.parseBoolean gives true only for the text "true" in any case, so any other
            // reply, or null, reads as disabled.
            return Boolean.parseBoolean(response.responseContent);
        } catch (final Exception exe) {
            LOG.error("Exceptiona attempting to retrieve status of the Anzyz service", exe);
            throw exe;
        }
    }

    public AnzyzTopicResponse queryTopic(final AnzyzTopicRequest anzyzTopicRequest) throws WhereoilException {
        final HttpPost httpPost = new HttpPost(constructURL("/queryproc/anzyz/topicRequest"));
        setContentBody(httpPost, anzyzTopicRequest);

        try {
            final Response response = executeMethod(httpPost);
            if (!response.success) {
                throw new WhereoilException("DSR_SEQ_01", response.errorMessage);
            }

            return JsonUtil.toPojo(response.responseContent, AnzyzTopicResponse.class);
        } catch (final Exception e) {
            LOG.error("Exception attempting to query the Anzyz Topic API. Request: {}", JsonUtil.toJson(anzyzTopicRequest), e);
            throw e;
        }
    }

}
