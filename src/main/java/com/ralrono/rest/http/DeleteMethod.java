/*
 * Builds a DELETE request that carries a JSON body, which HttpClient's own HttpDelete cannot, by
 * overriding getMethod on an entity-enclosing base.
 */
package com.ralrono.rest.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class DeleteMethod extends HttpEntityEnclosingRequestBase  {
    public DeleteMethod(String url, String json) {
        super();
        setURI(URI.create(url));
        // The body is always attached, unlike in GetMethod.
        setEntity(new StringEntity(json, ContentType.create("application/json", "UTF-8")));
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
