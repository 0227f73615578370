/*
 * Client for named sequences on the remote service: creating one with an optional start value,
 * deleting one and fetching its next value. Each call builds an HTTP request from the sequence
 * name, runs it through the inherited executeMethod and turns an unsuccessful response into
 * "DSR_SEQ_01" with the server's message. Any failure is logged with the sequence name and then
 * rethrown unchanged.
 */
package com.ralrono.rest.data;

import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.Response;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public class SequenceServiceRemote extends MappingDataService {
    /**
     * Connect to remote resource
     */
    public SequenceServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    /**
     * Connect to remote resource
     */
    public SequenceServiceRemote(String serviceURL, String username, String password) {
        super(serviceURL, username, password);
    }

    /**
     * Connect to remote resource
     */
    public SequenceServiceRemote(String serviceURL, String username, String password, String pretendAs) {
        super(serviceURL, username, password, pretendAs);
    }

    public void createSequence(String sequenceName, Long startValue) throws WhereoilException {
        // The startValue query parameter is added only when a start value is given; otherwise the
        // server chooses the start.
        HttpPost post = new HttpPost(constructURL("seq/create/" + sequenceName) + (startValue == null ? "" : ("?startValue=" + startValue)));
        try {
            Response response = this.executeMethod(post);
            if (!response.success) {
                throw new WhereoilException("DSR_SEQ_01", response.errorMessage);
            }
        } catch (Exception e) {
            LOG.error("Exception attempting to create sequence {}", sequenceName, e);
            throw e;
        }
    }

    public void deleteSequence(String sequenceName) throws WhereoilException {
        HttpDelete delete = new HttpDelete(constructURL("seq/" + sequenceName));
        try {
            Response response = this.executeMethod(delete);
            if (!response.success) {
                throw new WhereoilException("DSR_SEQ_01", response.errorMessage);
            }
        } catch (Exception e) {
            LOG.error("Exception attempting to delete sequence {}", sequenceName, e);
            throw e;
        }
    }

    public long nextSequence(String sequenceName) throws WhereoilException {
        HttpGet httpGet = new HttpGet(constructURL("seq/next/" + sequenceName));
        try {
            Response response = this.executeMethod(httpGet);
            if (response.success) {
                // NumberUtils.toLong returns 0 for content that is not a number, so a malformed
                // body looks like the value 0 and not an error.
                return NumberUtils.toLong(response.responseContent);
            } else {
                throw new WhereoilException("DSR_SEQ_01", response.errorMessage);
            }

        } catch (Exception e) {
            LOG.error("Exception attempting to get next sequence {}", sequenceName, e);
            throw e;
        }
    }

}
