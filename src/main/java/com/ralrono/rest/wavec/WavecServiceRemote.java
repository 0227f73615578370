/*
 * Client for the remote WaveComm query service, built on the URL building, request execution and
 * credentials handled by AbstractServiceRemote. Each call builds an HTTP request for a path under
 * queryproc/wavec and runs it with executeMethod. An unsuccessful Response becomes a
 * WhereoilException carrying the server's error message; a successful body is converted to a Java
 * value. Any exception is logged and then rethrown unchanged.
 */
package com.ralrono.rest.wavec;

import com.ralrono.model.wavec.WavecRequest;
import com.ralrono.model.wavec.WavecResponse;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class WavecServiceRemote extends AbstractServiceRemote {

    public WavecServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    public WavecServiceRemote(final String serviceURL, final String username, final String password) {
        super(serviceURL, username, password);
    }

    public WavecServiceRemote(final String serviceURL, final String username, final String password, String pretendAs) {
        super(serviceURL, username, password, pretendAs);
    }

    /**
     * Is this service enabled
     *
     * @return
     * @throws com.ralrono.rest.exception.WhereoilException
     */
    public boolean isServiceEnabled() throws WhereoilException {
        HttpGet httpGet = new HttpGet(constructURL("queryproc/wavec/isEnabled"));
        try {
            Response response = executeMethod(httpGet);
            // Both calls use the same error code for a failed Response, so callers can tell only
            // the message apart.
            if (!response.success) {
                throw new WhereoilException("DSR_SEQ_01", response.errorMessage);
            }
            // parseBoolean yields true only for the text "true" in any case; any other body,
            // including null, reads as disabled.
            return Boolean.parseBoolean(response.responseContent);
        } catch (Exception e) {
            LOG.error("Exception attempting to retrieve status of the WaveComm service", e);
            // The WhereoilException thrown above is also caught here, so failed responses are
            // logged before they propagate.
            throw e;
        }
    }

    /**
     * This is used to pass a {@link com.ralrono.model.wavec.WavecRequest}
     *
     * @param wavecRequest
     * @return
     * @throws com.ralrono.rest.exception.WhereoilException
     */
    public WavecResponse queryRequest(WavecRequest wavecRequest) throws WhereoilException {
        HttpPost httpPost = new HttpPost(constructURL("/queryproc/wavec/queryRequest"));
        // The request object is attached as the POST body before execution.
        setContentBody(httpPost, wavecRequest);
        try {
            Response response = executeMethod(httpPost);
            if (!response.success) {
                throw new WhereoilException("DSR_SEQ_01", response.errorMessage);
            }
            // The JSON body is mapped onto a WavecResponse.
            return JsonUtil.toPojo(response.responseContent, WavecResponse.class);
        } catch (Exception e) {
            LOG.error("Exception attempting to query the WaveComm Topic API. Request: {}", JsonUtil.toJson(wavecRequest), e);
            throw e;
        }
    }
}
