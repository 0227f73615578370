/*
 * HTTP client for a remote schema service. It reads namespaces and classes, creates, validates and
 * deletes schemas, and registers labels. Each method builds a request from constructURL, runs it
 * with the inherited executeMethod, and turns an unsuccessful Response into an exception carrying
 * the server's message. Successful bodies are mapped with JsonUtil. After posting, the
 * Namespace-based createSchema calls getSchemaReindexProgress repeatedly, so it returns only when
 * the server reports the reindex as done or not running.
 */
package com.ralrono.rest.schema;

import com.fasterxml.jackson.core.type.TypeReference;
import com.ralrono.ksearch.core.MetaClass;
import com.ralrono.ksearch.core.Namespace;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.permission.Permission;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchemaServiceRemote extends AbstractServiceRemote {

    protected final static Logger LOG = LoggerFactory.getLogger(SchemaServiceRemote.class);

    public SchemaServiceRemote(String serviceURL) {
        this(serviceURL, null, null, null);
    }

    public SchemaServiceRemote(String serviceURL, String username, String password) {
        this(serviceURL, username, password, null);
    }

    public SchemaServiceRemote(String serviceURL, String username, String password, String pretendAs) {
        super(serviceURL, username, password, pretendAs);
    }

    public Namespace getNamespace(String namespace) throws WhereoilException {
        // The namespace is placed in the path unencoded. getMetaClass, by contrast, URL-encodes
        // the class name.
        HttpGet method = new HttpGet(constructURL("schema/nsp/" + namespace));
        Response response = executeMethod(method);

        if (!response.success)
            throw new RuntimeException(response.errorMessage);

        String json = response.responseContent;
        try {
            return JsonUtil.toPojo(json, new TypeReference<Namespace>() {
            });
        } catch (Exception e) {
            // Mapping errors are wrapped unchecked, so callers see them as RuntimeException rather
            // than WhereoilException.
            throw new RuntimeException(e);
        }
    }

    public MetaClass getMetaClass(String namespace, String metaclass) throws WhereoilException {
        HttpGet method = null;
        try {
            // Only the class name is URL-encoded, so "geo:Well" appears in the path as
            // "geo%3AWell" while the namespace goes in unchanged.
            method = new HttpGet(constructURL("schema/nsp/" + namespace + "/" + URLEncoder.encode(metaclass, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            LOG.error(String.format("Unsupported encoding in %s", namespace), e);
        }
        Response response = executeMethod(method);

        if (!response.success)
            throw new RuntimeException(response.errorMessage);

        String json = response.responseContent;
        return JsonUtil.toPojo(json, MetaClass.class);
    }

    public MetaClass getMetaClass(String metaclass) throws WhereoilException {
        // The namespace is the text before the first ':'. "geo:Well" gives "geo", and a name
        // without ':' is used whole as both namespace and class name.
        return getMetaClass(metaclass.split(":")[0], metaclass);
    }

    public Map<String, Integer> getNamespaces() throws WhereoilException {
        HttpGet method = new HttpGet(constructURL("schema/nsp"));
        Response response = executeMethod(method);

        if (!response.success)
            throw new RuntimeException(response.errorMessage);

        // The body is read into a raw TreeMap, so the keys come back sorted. Because of erasure,
        // the values are whatever the JSON mapper produced for them.
        return JsonUtil.toPojo(response.responseContent, TreeMap.class);
    }

    public Set<Namespace> getAll() throws WhereoilException {
        return getAll(null);
    }

    public Set<Namespace> getAll(final Permission permission) throws WhereoilException {
        String url = constructURL("schema/all");
        // The permission's toString form goes into the query. A null permission sends no filter
        // parameter.
        if (permission != null)
            url += "?permission=" + permission;
        HttpGet method = new HttpGet(url);
        Response response = executeMethod(method);

        if (!response.success)
            throw new RuntimeException(response.errorMessage);

        return JsonUtil.toPojo(response.responseContent, new TypeReference<Set<Namespace>>() {
        });
    }

    public void createSchema(InputStream schema, String suffix, int shards, int replicas, boolean acceptReindex) throws WhereoilException {

        // Fails before any request is built when no schema stream is given.
        if (schema == null)
            throw new NullPointerException("");

        HttpPost method = new HttpPost(constructURL("schema/create"));
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The whole stream is read into memory. IOUtils.toByteArray does not close it, so the
            // caller keeps responsibility for closing it.
            builder.addBinaryBody("file", IOUtils.toByteArray(schema));
            // A null or blank suffix is left out of the form entirely instead of being sent empty.
            if (!StringUtils.isBlank(suffix))
                builder.addTextBody("suffix", suffix);
            // Numbers and the flag are sent as text parts, so 5 shards is sent as "5" and the flag
            // as "true" or "false".
            builder.addTextBody("shards", "" + shards);
            builder.addTextBody("replicas", "" + replicas);
            builder.addTextBody("acceptReindex", "" + acceptReindex);
            method.setEntity(builder.build());
            Response response = executeMethod(method);

            if (!response.success)
                throw new RuntimeException(response.errorMessage);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int getSchemaReindexProgress(String namespace) throws WhereoilException {
        HttpGet method = new HttpGet(constructURL("schema/reindex/" + namespace + "/progress"));
        Response response = executeMethod(method);

        if (!response.success)
            throw new RuntimeException(response.errorMessage);

        // The body must be a bare integer. Any other text makes Integer.valueOf throw
        // NumberFormatException.
        return Integer.valueOf(response.responseContent);
    }

    public void createSchema(Namespace schemaName, int shards, int replicas, boolean acceptReindex) throws WhereoilException {
        // This variant sends the settings as query parameters named shardCount and replicaCount.
        // The stream-based createSchema sends multipart fields named shards and replicas instead.
        HttpPost method = new HttpPost(constructURL("schema/create/" + schemaName.getName())
                + "?shardCount=" + shards
                + "&replicaCount=" + replicas
                + "&acceptReindex=" + acceptReindex);

        // The Namespace itself is serialized as the JSON request body. Its name also forms the
        // last path segment.
        method.setEntity(new StringEntity(JsonUtil.toJson(schemaName), ContentType.APPLICATION_JSON));
        Response response = executeMethod(method);

        if (!response.success)
            throw new RuntimeException(response.errorMessage);

        // poll until reindexing finishes; -1 means no reindex is running
        int progress;
        do {
            progress = getSchemaReindexProgress(schemaName.getName());
            // Sleeps only while a reindex is in progress. For example, 40 waits one second and
            // polls again. 100 or -1 ends the loop without sleeping.
            if (progress >= 0 && progress < 100) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so callers can still detect it. The method
                    // then returns normally, even though the reindex may not be finished.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        } while (progress != -1 && progress < 100);
    }

    public void deleteSchema(String namespace) throws WhereoilException {
        HttpDelete method = new HttpDelete(constructURL("schema/delete/" + namespace));
        Response response = executeMethod(method);

        if (!response.success)
            throw new RuntimeException(response.errorMessage);
    }


    public void validateSchema(InputStream schema, String suffix) throws WhereoilException {

        HttpPost method = new HttpPost(constructURL("schema/validate"));
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Same file and suffix parts as the stream-based createSchema, but without the shard
            // and replica fields.
            builder.addBinaryBody("file", IOUtils.toByteArray(schema));
            if (!StringUtils.isBlank(suffix))
                builder.addTextBody("suffix", suffix);
            method.setEntity(builder.build());
            Response response = executeMethod(method);

            if (!response.success)
                throw new WhereoilException(response.errorMessage);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void registerClassLabels(final Map<String, Map<String, String>> labels) throws WhereoilException {
        HttpPost method = new HttpPost(constructURL("schema/labels/metaclasses"));
        // The labels map is attached as the request body by the inherited setContentBody.
        setContentBody(method, labels);
        Response response = executeMethod(method);

        if (!response.success)
            throw new RuntimeException(response.errorMessage);
    }

    public void registerPropertyLabels(String classname, final Map<String, Map<String, String>> labels) throws WhereoilException {
        // The class name is placed in the path unencoded.
        HttpPost method = new HttpPost(constructURL("schema/labels/metaclasses/" + classname));
        setContentBody(method, labels);
        Response response = executeMethod(method);

        if (!response.success)
            throw new RuntimeException(response.errorMessage);
    }

    public void registerNamespaceLabels(String namespace, final Map<String, String> labels) throws WhereoilException {
        HttpPost method = new HttpPost(constructURL("schema/labels"));
        // Wraps the one namespace's labels in a single-entry map keyed by the namespace name. The
        // body then has the same two-level shape as the maps sent for class labels.
        setContentBody(method, Collections.singletonMap(namespace, labels));
        Response response = executeMethod(method);

        if (!response.success)
            throw new RuntimeException(response.errorMessage);
    }
}
