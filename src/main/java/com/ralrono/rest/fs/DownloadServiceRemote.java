package com.ralrono.rest.fs;

import com.ralrono.dataservice.query.Query;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * Download client. Each method either streams to a consumer or writes the single response to one
 * file path.
 */
public class DownloadServiceRemote extends AbstractDownloadServiceRemote {

    public DownloadServiceRemote(String serviceURL, String username, String password) {
        super(serviceURL, username, password);
    }

    public DownloadServiceRemote(String serviceURL, String username, String password, String pretendAs) {
        super(serviceURL, username, password, pretendAs);
    }

    public DownloadServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    public void validateFile(String namespace, String uri) throws WhereoilException {
        // namespace and uri are concatenated into the path as given. A uri containing '/'
        // therefore adds further path segments.
        HttpGet method = new HttpGet(constructURL("download/file/validate/" + namespace + "/" + uri));
        Response response = executeMethod(method);

        if (!response.isSuccess()) {
            throw new WhereoilException("DSR_RGS_02", response.getErrorMessage());
        }
    }

    /**
     * Downloads a single file.
     *
     * @param consumer  the {@link Consumer} of {@link DownloadFiles} to pass the response stream and filename on
     * @param namespace the namespace
     * @param uri       the uri of the file to download
     */
    public void downloadFile(Consumer<DownloadFiles> consumer, String namespace, String uri) throws WhereoilException {
        HttpGet method = constructDownloadHttpGet(namespace, uri);
        downloadFiles(consumer, method);
    }

    /**
     * Public so callers can build the same request that downloadFile sends.
     */
    public HttpGet constructDownloadHttpGet(String namespace, String uri) {
        return new HttpGet(constructURL("download/file/" + namespace + "/" + uri));
    }

    /**
     * Downloads several files.
     *
     * @param consumer  the {@link Consumer} of {@link DownloadFiles} to pass the response stream and filename on
     * @param namespace the namespace
     * @param uris      the uris of the files to download
     */
    public void downloadFiles(Consumer<DownloadFiles> consumer, String namespace, Collection<String> uris) throws WhereoilException {
        // The collection of uris is the JSON request body. The consumer is called once, for the
        // single response stream.
        HttpPost method = new HttpPost(constructURL("download/files/" + namespace));
        setContentBody(method, uris);

        this.downloadFiles(consumer, method);
    }

    /**
     * Download files by query.
     *
     * @param consumer  the consumer
     * @param namespace the namespace
     * @param query     the query
     * @throws WhereoilException the WhereoilException
     */
    public void downloadFilesByQuery(Consumer<DownloadFiles> consumer, String namespace, Query query) throws WhereoilException {
        HttpPost method = new HttpPost(constructURL("download/files/query/" + namespace));
        setContentBody(method, query);

        this.downloadFiles(consumer, method);
    }

    /**
     * Downloads a single file and writes it to the given path.
     */
    public void downloadFile(String namespace, String uri, Path writeTo) throws WhereoilException, RuntimeException {
        // Fails on a null destination before any request is sent. Parent directories are created
        // even if the download later fails.
        validateWritingPath(writeTo);

        downloadFile(this.createWriteConsumer(writeTo), namespace, uri);
    }

    /**
     * Downloads several files and writes the response to the given path.
     */
    public void downloadFiles(String namespace, Collection<String> uris, Path writeTo) throws WhereoilException,
            RuntimeException {
        validateWritingPath(writeTo);

        downloadFiles(this.createWriteConsumer(writeTo), namespace, uris);
    }

    /**
     * Downloads files by query and writes the response to the given path.
     */
    public void downloadFilesByQuery(String namespace, Query query, Path writeTo) throws WhereoilException,
            RuntimeException {
        validateWritingPath(writeTo);

        downloadFilesByQuery(this.createWriteConsumer(writeTo), namespace, query);
    }

    /**
     * A null path throws DEST_01. A bare file name has no parent and is resolved against the
     * working directory, so no directories are created. An IOException while creating directories
     * throws DEST_02.
     */
    private void validateWritingPath(Path writeTo) throws WhereoilException {
        if (writeTo == null) {
            throw new WhereoilException("DEST_01", "Destination provided is null");
        }
        try {
            if (writeTo.getParent() != null) {
                Files.createDirectories(writeTo.getParent());
            }
        } catch (IOException e) {
            throw new WhereoilException("DEST_02", "Can not create directories: " + writeTo.getParent(), e);
        }
    }

    /**
     * Consumer cannot throw checked exceptions, so an IOException is wrapped in a
     * RuntimeException. Only the output stream is closed here; the content stream is left to its
     * owner.
     */
    public Consumer<DownloadFiles> createWriteConsumer(Path writeTo) throws RuntimeException {
        return downloadFiles -> {
            try (OutputStream outputStream =
                         Files.newOutputStream(writeTo, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                IOUtils.copy(downloadFiles.getContent(), outputStream);
            } catch (IOException e) {
                throw new RuntimeException("Could not download file to location: " + writeTo + " - " + e.getMessage(), e);
            }
        };
    }
}
