/*
 * Adds uploads and existence checks to the download client. Every public upload variant funnels
 * into the private upload method. It posts a multipart form with the domain as JSON, a target
 * string and the file bytes, choosing upload/file or upload/fileTo by UploadType. It then maps the
 * returned MetaDomain through the inherited convert, using the namespace prefix of the domain
 * type. The Path and File variants open and close the file themselves, while the stream variants
 * leave closing to the caller.
 */
package com.ralrono.rest.fs;

import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class UploadServiceRemote extends DownloadServiceRemote {

    public UploadServiceRemote(String serviceURL, String username, String password) {
        super(serviceURL, username, password);
    }

    public UploadServiceRemote(String serviceURL, String username, String password, String pretendAs) {
        super(serviceURL, username, password, pretendAs);
    }

    public UploadServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    /**
     * Picks the endpoint and the meaning of the target string: SIMPLE_UPLOAD means a file name,
     * LOCATION_UPLOAD a destination path.
     */
    private enum UploadType {
        SIMPLE_UPLOAD, LOCATION_UPLOAD
    }

    /**
     * @param namespace       the namespace to search in
     * @param destinationPath the destination path
     * @return true if file exists in given path, false otherwise
     * @throws WhereoilException if the request fails
     */
    public boolean fileDestinationExists(String namespace, String destinationPath) throws WhereoilException {
        return _fileExists(namespace, destinationPath, UploadType.LOCATION_UPLOAD);
    }

    public boolean fileNameExists(String namespace, String filename) throws WhereoilException {
        return _fileExists(namespace, filename, UploadType.SIMPLE_UPLOAD);
    }

    /**
     * The name or path being checked is the entire request body. The reply goes through
     * Boolean.parseBoolean, so any body other than "true" in any case counts as absent.
     */
    private boolean _fileExists(String namespace, String dest, UploadType uploadType) throws WhereoilException {
        HttpPost method;

        if (uploadType == UploadType.SIMPLE_UPLOAD) {
            method = new HttpPost(constructURL("upload/exists/" + namespace));
        } else {
            method = new HttpPost(constructURL("upload/existsTo/" + namespace));
        }

        setContentBody(method, dest);
        Response response = executeMethod(method);

        if (!response.success) {
            throw new WhereoilException("USR_01", response.errorMessage);
        }

        return Boolean.parseBoolean(response.responseContent);
    }

    private MetaDomain upload(InputStream inputStream, MetaDomain domain, String target, UploadType uploadType) throws WhereoilException {
        // The namespace is the text before the first colon of the domain type; a type docs:Report
        // gives docs, and a type with no colon gives the whole type. A null type throws
        // NullPointerException before any request is built.
        String ns = domain.getType().split(":")[0];

        // The target goes into the destinationPath part for both upload types, so it carries a
        // file name for SIMPLE_UPLOAD and a destination path for LOCATION_UPLOAD. The file part
        // itself is sent with an empty file name.
        MultipartEntityBuilder requestBuilder = MultipartEntityBuilder.create()
                .setCharset(StandardCharsets.UTF_8)
                .setContentType(ContentType.MULTIPART_FORM_DATA)
                .addTextBody("domain", JsonUtil.toJson(domain), CONTENT_TYPE_JSON)
                .addTextBody("destinationPath", target, CONTENT_TYPE_TEXT_PLAIN)
                .addBinaryBody("file", inputStream, ContentType.DEFAULT_BINARY, "");

        String uploadApiUrl = uploadType.equals(UploadType.LOCATION_UPLOAD) ? "upload/fileTo" : "upload/file";
        HttpPost method = new HttpPost(constructURL(uploadApiUrl));
        method.setEntity(requestBuilder.build());

        // Uses the non-retriable call. An InputStream body can be read only once, so resending the
        // request would not repeat the file content.
        Response response = executeNonRetriableMethod(method);

        if (!response.success) {
            throw new WhereoilException("USR_01", response.errorMessage);
        }

        // The service's MetaDomain is passed through convert with the namespace computed at the
        // start before it is returned.
        return convert(ns, JsonUtil.toPojo(response.responseContent, MetaDomain.class));
    }

    public MetaDomain uploadStream(InputStream inputStream, MetaDomain domain, String fileName) throws WhereoilException {
        return this.upload(inputStream, domain, fileName, UploadType.SIMPLE_UPLOAD);
    }

    public MetaDomain uploadPath(Path path, MetaDomain domain) throws WhereoilException, IOException {
        // try-with-resources closes the stream whether the upload succeeds or throws. The file's
        // own name becomes the target.
        try (InputStream is = Files.newInputStream(path)) {
            return uploadStream(is, domain, path.getFileName().toString());
        }
    }

    public MetaDomain uploadFile(File file, MetaDomain domain) throws WhereoilException, IOException {
        return uploadPath(file.toPath(), domain);
    }

    public MetaDomain uploadStreamTo(InputStream is, MetaDomain domain, String destinationPath) throws WhereoilException {
        return this.upload(is, domain, destinationPath, UploadType.LOCATION_UPLOAD);
    }

    public MetaDomain uploadPathTo(Path path, MetaDomain domain, String destinationPath) throws WhereoilException, IOException {
        // Same flow as uploadPath, except that the caller's destinationPath replaces the file name
        // as target. READ is also the default open option.
        try (InputStream is = Files.newInputStream(path, StandardOpenOption.READ)) {
            return uploadStreamTo(is, domain, destinationPath);
        }
    }

    public MetaDomain uploadFileTo(File file, MetaDomain domain, String destinationPath) throws WhereoilException, IOException {
        return uploadPathTo(file.toPath(), domain, destinationPath);
    }

}
