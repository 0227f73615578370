/*
 * Sends requests built by subclasses with token and ticket headers, and reads each reply fully
 * into a Response before looking at its status. Only status 200 counts as success. A JSON error
 * body with errorCode and errorMessage becomes a WhereoilException; other failures are returned
 * with success false, so callers must check it. Credentials come through setters that each try a
 * login. An AUTH_3 error, with a username and password present, triggers one new login and resend.
 */
package com.ralrono.rest.remote;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.security.AuthenticationServiceRemote31;
import com.ralrono.rest.security.TicketContextHolder;
import com.ralrono.rest.token.TokenContextHolder;
import com.ralrono.rest.utils.json.JsonUtil;

import java.io.Closeable;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceRemote31 implements Closeable {

    /**
     * Created per instance with getClass, so log lines carry the concrete subclass name.
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    public static final String TOKEN_PARAM = "ralrono.security.token";
    public static final String RALRONO_TICKET_PARAM = "ticket";

    protected String serviceURL = null;

    protected String authenticationTicket;
    protected String applicationToken;
    /**
     * Private, and changed after construction only through setUsername and setPassword, which each
     * try a login.
     */
    private String username;
    private String password;
    protected ObjectMapper mapper = JsonUtil.mapper;

    public AbstractServiceRemote31(String serviceURL) {
        this(serviceURL, null, null);
    }

    public AbstractServiceRemote31(String serviceURL, String username, String password) {
        this.serviceURL = serviceURL;
        this.username = username;
        this.password = password;
    }

    /**
     * Joins with a single slash and always appends .json: "/api" with "/users" gives
     * "/api/users.json".
     */
    protected String constructURL(String resourceName) {
        StringBuilder result = new StringBuilder(serviceURL);
        if (!serviceURL.endsWith("/") && isNotBlank(resourceName)) {
            result.append('/');
        }
        if (resourceName.startsWith("/")) {
            result.append(resourceName.substring(1));
        } else {
            result.append(resourceName);
        }
        result.append(".json");
        return result.toString();
    }

    protected Response executeMethod(HttpRequestBase method) throws WhereoilException {
        return executeMethod(method,false);
    }

    protected Response executeMethod(HttpRequestBase method, boolean isReauthRequest) throws WhereoilException {

        Response response = new Response();
        applyTokenAndTicket(method);

        // Always the retrying client; there is no non-retry path here.
        try (CloseableHttpResponse resp = HttpClientProvider.getInstance().execute(method)) {
            HttpEntity entity = resp.getEntity();

            String respContentType = null;

            try {
                LOG.debug("Remote request: " + method.getMethod() + " " + method.getURI());
                response.responseCode = resp.getStatusLine().getStatusCode();
                // The body is decoded with the Content-Encoding value when present, otherwise
                // UTF-8, and is read in full before the status is checked.
                String encoding = "UTF-8";

                if (entity.getContentEncoding() != null && StringUtils.isNotBlank(entity.getContentEncoding().getValue())) {
                    encoding = entity.getContentEncoding().getValue();
                }

                response.responseContent = IOUtils.toString(entity.getContent(), encoding);
                // The stream is released right after reading; the body stays available as
                // responseContent.
                EntityUtils.consume(entity);
                Header header = entity.getContentType();
                if (header != null) {
                    respContentType = header.getValue();
                }
                // Set directly rather than through setResponseCode; only 200 counts as success.
                response.success = (response.responseCode == HttpStatus.SC_OK);
            } catch (Exception ex) {
                LOG.error("Failed to execute http request: " + method.getURI(), ex);
                throw new WhereoilException("Failed to execute http request: " + method.getURI(), ex);
            }

            if (!response.success) {
                // A failed reply without a JSON content type is thrown at once, with the body in
                // the message.
                if (respContentType == null || !respContentType.contains("application/json")) {
                    throw new WhereoilException("Failed to invoke remote method:" + method.getURI() + "  \n"
                            + response.responseContent);
                }

                try {
                    // Without both errorCode and errorMessage, exception stays null, and the
                    // failed Response is returned with success false. errorMessage is copied
                    // either way and may become null.
                    Properties responseProperties = JsonUtil.getResponseProperties(response.responseContent);

                    if (responseProperties.containsKey("errorCode") && responseProperties.containsKey("errorMessage")) {
                        response.exception = new WhereoilException(responseProperties.getProperty("errorCode"),
                                responseProperties.getProperty("errorMessage"));
                    }
                    response.errorMessage = responseProperties.getProperty("errorMessage");
                } catch (Exception ex) {
                    // A parse failure is only logged; the failed Response is still returned rather
                    // than thrown.
                    LOG.warn("Failed to parse response", ex);
                }

                if (response.exception != null) {
                    // Reauth needs a non-blank username and password, and it runs once, since the
                    // resend passes isReauthRequest true. requestTicket also needs
                    // applicationToken; without it no new ticket is fetched, and the resend reuses
                    // whatever applyTokenAndTicket finds.
                    if (!isReauthRequest && response.exception.getCode().equals("AUTH_3") &&
                        StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
                        LOG.debug("Ticket has expired, attempting to refresh ticket and re-execute method.");
                        this.requestTicket();
                        // Removing the headers keeps the resend from carrying the old ticket
                        // beside the new one.
                        method.removeHeaders(TOKEN_PARAM);
                        method.removeHeaders(RALRONO_TICKET_PARAM);
                        return executeMethod(method, true);
                    }

                    throw response.exception;
                }
            }

            if (LOG.isTraceEnabled()) {
                LOG.trace(response.responseCode + " " + response.responseContent + " " + response.errorMessage);
            }

        }catch(IOException ex){
            throw new WhereoilException("RC1", "Failed to invoke remote method:" + method.getURI(), ex);
        }

        return response;
    }

    protected void applyTokenAndTicket(HttpRequestBase method) {
        // For both token and ticket, the field is used first, then the thread context holder. No
        // login is tried here; a missing ticket simply means no header.
        if (isNotBlank(applicationToken)) {
            method.addHeader(TOKEN_PARAM, applicationToken);
        } else if (isNotBlank(TokenContextHolder.getToken())) {
            method.addHeader(TOKEN_PARAM, TokenContextHolder.getToken());
        }

        if (isNotBlank(authenticationTicket)) {
            method.addHeader(RALRONO_TICKET_PARAM, authenticationTicket);
        } else if (isNotBlank(TicketContextHolder.getTicket())) {
            method.addHeader(RALRONO_TICKET_PARAM, TicketContextHolder.getTicket());
        }
    }

    protected void setContentBody(HttpEntityEnclosingRequestBase post, Object obj) {
        post.addHeader("Content-type", "application/json; charset=UTF-8");
        try {
            // Serializes with the instance mapper. StringEntity is repeatable, so the AUTH_3
            // resend can send the body again.
            post.setEntity(new StringEntity(getMapper().writeValueAsString(obj),
                    ContentType.create("application/json", "UTF-8")));
        } catch (Exception ex) {
            throw new RuntimeException("Failed to serialize to json", ex);
        }
    }

    @Override
    public void close() {
       // nothing for now
    }

    //~ Utility methods -------------------

    public String getServiceURL() {
        return serviceURL;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public void setMapper(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public String getAuthenticationTicket() {
        return authenticationTicket;
    }

    public void setAuthenticationTicket(String authenticationTicket) {
        this.authenticationTicket = authenticationTicket;
    }

    public String getApplicationToken() {
        return applicationToken;
    }

    public void setApplicationToken(String applicationToken) {
        this.applicationToken = applicationToken;
        //Auto log in once token is set
        try {
            // The login runs at once; a failed login surfaces as a RuntimeException from this
            // setter.
            requestTicket();
        } catch (WhereoilException e) {
            throw new RuntimeException(e);
        }
    }

    public void requestTicket() throws WhereoilException {
        // Does nothing until token, username and password are all non-null. With the three
        // setters, the login happens at the last one set, and each later setter call logs in
        // again. The returned ticket replaces authenticationTicket.
        if (applicationToken != null && username != null && password != null) {
            try (AuthenticationServiceRemote31 authenticationServiceRemote = new AuthenticationServiceRemote31(serviceURL)) {
                authenticationServiceRemote.setApplicationToken(applicationToken);
                setAuthenticationTicket(authenticationServiceRemote.login(username, password));
            }
        }
    }

    public void setUsername(String username) {
        this.username = username;
        //Auto log in once username is set
        try {
            // Once token and password are present, a failed login here comes out as
            // RuntimeException.
            requestTicket();
        } catch (WhereoilException e) {
            throw new RuntimeException(e);
        }
    }

    public void setPassword(String password) {
        this.password = password;
        //Auto log in once password is set
        try {
            requestTicket();
        } catch (WhereoilException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean isNotBlank(String value) {
        // trim drops characters up to the space code, so a value of only whitespace or control
        // characters counts as blank.
        return value != null && value.trim().length() > 0;
    }

}
