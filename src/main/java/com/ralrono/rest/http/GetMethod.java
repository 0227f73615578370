/*
 * Builds a GET request that may carry a JSON body, from either a URL string or a ready URI, by
 * overriding getMethod on an entity-enclosing base.
 */
package com.ralrono.rest.http;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class GetMethod extends HttpEntityEnclosingRequestBase  {
    public GetMethod(String url, String json) {
        super();
        setURI(URI.create(url));
        // Null, empty or whitespace-only json leaves the request without a body.
        if(!StringUtils.isBlank(json)) {
            setEntity(new StringEntity(json, ContentType.create("application/json", "UTF-8")));
        }
    }

    public GetMethod(URI uri, String json) {
        super();
        setURI(uri);
        if(!StringUtils.isBlank(json)) {
            setEntity(new StringEntity(json, ContentType.create("application/json", "UTF-8")));
        }
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
