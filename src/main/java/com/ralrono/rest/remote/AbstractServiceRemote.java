/*
 * Base for HTTP clients of a REST service: subclasses build request objects, and executeMethod
 * sends them and turns each reply into a Response or a WhereoilException. Before each send,
 * applyTokenAndTicket adds the application token and the authentication ticket as headers. It
 * takes the instance fields first, then the thread context holders, and logs in through
 * requestTicket when no ticket exists. Only status 200 returns normally; any other status must
 * carry a JSON error body, which is mapped to a WhereoilException. An AUTH_3 code triggers one
 * fresh login and resend, and the new ticket stays in authenticationTicket for later calls.
 */
package com.ralrono.rest.remote;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.security.AuthenticationServiceRemote;
import com.ralrono.rest.security.TicketContextHolder;
import com.ralrono.rest.token.TokenContextHolder;
import com.ralrono.rest.utils.json.JsonUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceRemote implements Closeable {
    /**
     * These are header names: applyTokenAndTicket sends the token and ticket under them, and the
     * reauth path removes them by the same names.
     */
    public static final String TOKEN_PARAM = "ralrono.security.token";
    public static final String RALRONO_TICKET_PARAM = "ticket";
    /**
     * Its mime type is matched with contains against the reply's Content-Type, so a header such as
     * application/json; charset=UTF-8 still counts as JSON.
     */
    public static final ContentType CONTENT_TYPE_JSON = ContentType.create("application/json", StandardCharsets.UTF_8);
    public static final ContentType CONTENT_TYPE_TEXT_PLAIN = ContentType.create("text/plain", StandardCharsets.UTF_8);

    protected final static Logger LOG = LoggerFactory.getLogger(AbstractServiceRemote.class);
    protected String serviceURL;
    protected String authenticationTicket;
    protected String applicationToken;
    protected String username;
    protected String password;
    protected String pretendAs;
    /**
     * Used by setContentBody only; error bodies are always parsed with the shared JsonUtil.mapper,
     * so setMapper doesn't change how failures are read.
     */
    protected ObjectMapper mapper = JsonUtil.mapper;

    public AbstractServiceRemote(String serviceURL) {
        this(serviceURL, null, null);
    }

    /**
     * requestTicket logs in only when token, username and password are all non-null. pretendAs
     * stays null here, so login is used rather than loginAs.
     */
    public AbstractServiceRemote(String serviceURL, String username, String password) {
        this.serviceURL = serviceURL;
        this.username = username;
        this.password = password;
    }

    public AbstractServiceRemote(String serviceURL, String username, String password, String pretendAs) {
        this.serviceURL = serviceURL;
        this.username = username;
        this.password = password;
        this.pretendAs = pretendAs;
    }

    /**
     * Joins serviceURL and resourceName with exactly one slash: "/api" with "users" and "/api/"
     * with "/users" both give "/api/users.json" when suffixJson is true. A blank resourceName adds
     * no slash, so "/api" with "" gives "/api.json".
     */
    protected String constructURL(String resourceName, boolean suffixJson) {
        StringBuilder result = new StringBuilder(serviceURL);
        if (!serviceURL.endsWith("/") && StringUtils.isNotBlank(resourceName)) {
            result.append('/');
        }
        if (resourceName.startsWith("/")) {
            result.append(resourceName.substring(1));
        } else {
            result.append(resourceName);
        }
        if(suffixJson) {
            result.append(".json");
        }
        return result.toString();
    }
    protected String constructURL(String resourceName) {
        return constructURL(resourceName,true);
    }

    /**
     * Default path: the retrying client is used, and reauthentication on AUTH_3 is enabled.
     */
    protected Response executeMethod(HttpRequestBase method) throws WhereoilException {
        return executeMethod(method, false, true);
    }

    /**
     * Uses HttpClientProvider.getNoRetryInstance, so the HTTP client itself never resends the
     * request. The single AUTH_3 resend in executeMethod still applies.
     */
    protected Response executeNonRetriableMethod(HttpRequestBase method) throws WhereoilException {
        return executeMethod(method, false, false);
    }


  /**
   * With disableReauth true the AUTH_3 login-and-resend is skipped too, so an expired-ticket error
   * reaches the caller directly.
   */
  protected Response executeNonRetriableMethod(HttpRequestBase method, boolean disableReauth) throws WhereoilException{
    return executeMethod( method, disableReauth, false );
  }

    /**
     *
     * @param method the http request to execute
     * @param isReauthRequest is false will force a reauth on the request if server responds with AUTH_3 error;
     *                        if true, will not check for invalide ticket
     * @param isRetriableRequest if not retriable, then retries will be disabled in the http client
     * @return the response object
     * @throws WhereoilException
     */
    protected Response executeMethod(HttpRequestBase method, boolean isReauthRequest, boolean isRetriableRequest) throws WhereoilException {
        return executeMethod(method, isReauthRequest, isRetriableRequest, null);
    }

    /**
     *
     * @param method the http request to execute
     * @param isReauthRequest is false will force a reauth on the request if server responds with AUTH_3 error;
     *                        if true, will not check for invalide ticket
     * @param isRetriableRequest if not retriable, then retries will be disabled in the http client
     * @param customResponseConsumer if set, consumes the content of a successful response instead of reading it into the response object
     * @return the response object
     * @throws WhereoilException
     */
    protected Response executeMethod(HttpRequestBase method, boolean isReauthRequest, boolean isRetriableRequest,
                                     Consumer<Triple<Response, HttpResponse, InputStream>> customResponseConsumer) throws WhereoilException {

        // The Response starts with encoding UTF-8 and empty content. The finally block logs it
        // even when an exception leaves it half filled.
        Response response = new Response();
        // Headers are added to the caller's request object itself, so the reauth path below must
        // remove them before resending.
        applyTokenAndTicket(method);

        final HttpClientProvider clientProvider = isRetriableRequest ? HttpClientProvider.getInstance() : HttpClientProvider.getNoRetryInstance();
        // try-with-resources closes the HTTP response on every path, including the throws and the
        // recursive resend.
        try (CloseableHttpResponse httpResponse = clientProvider.execute(method)) {
            HttpEntity entity = httpResponse.getEntity();
            String respContentType = null;

            // A reply without an entity fails here with a NullPointerException. That becomes
            // WhereoilException UNK_01 with the request URI.
            try {
                response.setResponseCode(httpResponse.getStatusLine().getStatusCode());
                // A non-blank Content-Encoding value replaces the UTF-8 default used to decode the
                // body below.
                if (entity.getContentEncoding() != null && StringUtils.isNotBlank(entity.getContentEncoding().getValue())) {
                    response.setEncoding(entity.getContentEncoding().getValue());
                }
                if (entity.getContentType() != null) {
                    respContentType = entity.getContentType().getValue();
                }

            } catch (Exception ex) {
                LOG.error("Failed to execute http request: " + method.getURI(), ex);
                throw new WhereoilException("UNK_01", "Failed to execute http request: " + method.getURI(), ex);
            }

            // Only status 200 counts as success; every other status, including other 2xx codes,
            // takes this error branch.
            if (!response.isSuccess()) {
                response.setResponseContent(IOUtils.toString(entity.getContent(), response.getEncoding()));

                // A non-JSON error body, or a missing Content-Type, is thrown at once as UNK_01
                // with the whole body in the message, and no reauth is tried.
                if (respContentType == null || !respContentType.contains(CONTENT_TYPE_JSON.getMimeType())) {
                    throw new WhereoilException("UNK_01",
                            "Unknown content type " + respContentType + " returned for request :" + method.getURI()
                                    + " Response content: \n" + response.getResponseContent());
                }

                try {
                    final JsonNode rootNode = JsonUtil.mapper.readTree(response.getResponseContent());
                    Map<String, String> errorMap;
                    // For example, {"error":{"code":"AUTH_3","message":"expired"}} is unwrapped to
                    // the inner object, while {"errorCode":"E1","errorMessage":"bad"} is read from
                    // the root.
                    if (rootNode.get("error") != null && rootNode.get("error").isObject()) {
                        //errors wrapped in an "error" object
                        errorMap = JsonUtil.mapper.readValue(rootNode.get("error").toString(),
                                new TypeReference<Map<String, String>>() {
                        });
                    } else {
                        //errors returned at the top level
                        errorMap = JsonUtil.mapper.readValue(response.getResponseContent(),
                                new TypeReference<Map<String, String>>() {
                        });
                    }

                    // Checks run in order: code with message; then message alone, with the HTTP
                    // status as code; then errorCode with errorMessage; otherwise status with raw
                    // body. For example, a 401 with {"message":"denied"} becomes code "401".
                    if (errorMap.containsKey("code") && errorMap.containsKey("message")) {
                        response.setException(new WhereoilException(
                                errorMap.get("code"), errorMap.get("message")));
                    } else if (errorMap.containsKey("message")) {
                        //If no error code exists, just use the http response code
                        response.setException(new WhereoilException(response.responseCode + "", errorMap.get("message")));
                    } else if (errorMap.containsKey("errorCode") && errorMap.containsKey("errorMessage")) {
                        response.setException(new WhereoilException(errorMap.get("errorCode"), errorMap.get("errorMessage")));
                    } else {
                        response.setException(new WhereoilException(response.responseCode + "", response.getResponseContent()));
                    }

                } catch (Exception ex) {
                    // Reached when the JSON isn't a flat map of string values, such as an array or
                    // nested objects. The status code and raw body then form the exception.
                    LOG.error("Failed to parse response " + response.getResponseContent() + " uri: " + method.getURI() + " method: " + method.getMethod(), ex);
                    //If all fails, just throw an exception with the server response
                    response.setException(new WhereoilException(response.responseCode + "", response.getResponseContent()));
                }

                // Every branch above sets an exception, so an error reply always ends in either
                // the resend or the throw below.
                if (response.getException() != null) {
                    if (!isReauthRequest && response.getException().getCode().equals("AUTH_3")) {
                        LOG.debug("Ticket has expired, attempting to refresh ticket and re-execute method.");
                        // requestTicket returns null when token, username or password is missing,
                        // and then the AUTH_3 error is thrown as is. So is it when the body was read
                        // from the caller's stream: the first send used it up, and the new ticket
                        // serves the next call.
                        HttpEntity body = method instanceof HttpEntityEnclosingRequestBase
                                ? ((HttpEntityEnclosingRequestBase) method).getEntity() : null;
                        // The resend passes isReauthRequest true, so a second AUTH_3 is thrown
                        // instead of looping. It keeps the same client choice and custom consumer.
                        if (requestTicket() != null && (body == null || body.isRepeatable())) {
                            // Removing both headers lets applyTokenAndTicket in the resend add the
                            // new ticket once, instead of sending old and new values side by side.
                            method.removeHeaders(TOKEN_PARAM);
                            method.removeHeaders(RALRONO_TICKET_PARAM);
                            return executeMethod(method, true, isRetriableRequest, customResponseConsumer);
                        }
                    }

                    LOG.error("Exception attempting to call uri: " + method.getURI()
                        + " Status code: " + response.getResponseCode() + " Response: " + response.getResponseContent());
                    throw response.getException();
                }
            } else {
                if (customResponseConsumer != null) {
                    // The consumer gets the live entity stream and must read it before returning,
                    // since the HTTP response closes when this try ends. responseContent then
                    // stays empty.
                    customResponseConsumer.accept(Triple.of(response, httpResponse, httpResponse.getEntity().getContent()));
                } else {
                    response.setResponseContent(IOUtils.toString(entity.getContent(), response.getEncoding()));
                }
            }

            // Drains whatever the consumer left unread, so the stream is closed and the connection
            // can be reused.
            EntityUtils.consume(entity);

        } catch (IOException ex) {
            // I/O failures while sending or reading become code RC1 with the URI, and the original
            // exception is kept as the cause.
            throw new WhereoilException("RC1", "Failed to invoke remote method:" + method.getURI(), ex);
        } finally {

            // The check avoids serializing the Response to JSON when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("Remote request: " + method.getMethod() + " " + method.getURI() + " Respone Object: "
                        + JsonUtil.toJson(response) + " Consumer defined: " + (customResponseConsumer != null));
            }

        }
        return response;
    }

    private void applyTokenAndTicket(HttpRequestBase method) throws WhereoilException {
        // Token and ticket each fall back from the instance field to the thread context holder
        // when blank.
        final String token = StringUtils.defaultIfBlank(applicationToken, TokenContextHolder.getToken());
        if (StringUtils.isNotBlank(token)) {
            method.addHeader(TOKEN_PARAM, token);
        }

        String ticket = StringUtils.defaultIfBlank(authenticationTicket, TicketContextHolder.getTicket());
        if (StringUtils.isBlank(ticket)) {
            // With no ticket anywhere, a login is tried now and its ticket is stored for later
            // calls. Without credentials it returns null, and the request goes out without a
            // ticket header.
            ticket = requestTicket();
        }

        if (StringUtils.isNotBlank(ticket)) {
            method.addHeader(RALRONO_TICKET_PARAM, ticket);
        }
    }

    protected void setContentBody(HttpEntityEnclosingRequestBase post, Object obj) {
        post.addHeader("Content-type", CONTENT_TYPE_JSON.toString());
        try {
            // StringEntity holds the JSON as a repeatable entity, so a request with this body can
            // be resent by the AUTH_3 path. A serialization failure is rethrown unchecked.
            post.setEntity(new StringEntity(getMapper().writeValueAsString(obj), CONTENT_TYPE_JSON));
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
    }

    /**
     * synchronized serializes logins on this instance, so threads whose tickets expired write
     * authenticationTicket one at a time. Only the token field is checked, not TokenContextHolder,
     * and a non-blank pretendAs switches to loginAs. Whatever the login returns replaces
     * authenticationTicket, and the nested client is closed afterwards.
     */
    public synchronized String requestTicket() throws WhereoilException {
        String ticket = null;
        if (applicationToken != null && username != null && password != null) {
            try (AuthenticationServiceRemote authenticationServiceRemote = new AuthenticationServiceRemote(serviceURL)) {
                authenticationServiceRemote.setApplicationToken(applicationToken);
                if (StringUtils.isNotBlank(pretendAs)) {
                    ticket = authenticationServiceRemote.loginAs(username, password, pretendAs);
                } else {
                    ticket = authenticationServiceRemote.login(username, password);
                }
                setAuthenticationTicket(ticket);
            }
        }
        return ticket;
    }
  
}
