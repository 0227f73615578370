/*
 * Base for download clients. downloadFiles runs a request through the inherited executeMethod with
 * a callback that reads the file name from the Content-Disposition header. It then hands that name
 * and the triple's right element, the response content, to the caller's consumer as a
 * DownloadFiles.
 */
package com.ralrono.rest.fs;

import com.ralrono.rest.data.MappingDataService;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.Response;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class AbstractDownloadServiceRemote extends MappingDataService {

    public AbstractDownloadServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    public AbstractDownloadServiceRemote(String serviceURL, String username, String password) {
        super(serviceURL, username, password);
    }

    public AbstractDownloadServiceRemote(String serviceURL, String username, String password, String pretendAs) {
        super(serviceURL, username, password, pretendAs);
    }

    /**
     * Group 3 captures the name without quotes. For example, attachment; filename="a b.txt" yields
     * a b.txt, and filename*=UTF-8''a%20b.txt yields a%20b.txt before decoding. An unquoted
     * filename=x does not match, because group 3 cannot begin with the equals sign.
     */
    private static final Pattern FILENAME_REGEX = Pattern.compile("(?i)^.*filename(\\*=UTF-8'')?(=\")?([^=\"]*)\"?$");

    protected Response downloadFiles(Consumer<DownloadFiles> consumer, HttpRequestBase method) throws RuntimeException, WhereoilException {
        return executeMethod(method, false, true, responseTriple -> {
            // Starts empty so the consumer is still called when the header is absent, does not
            // match, or decoding throws. Exceptions raised while parsing are logged and swallowed.
            String fileName = "";
            try {
                Header cd = responseTriple.getMiddle().getFirstHeader("Content-Disposition");
                if (cd != null && cd.getValue() != null) {
                    Matcher m = FILENAME_REGEX.matcher(cd.getValue());
                    if (m.matches()) {
                        fileName = m.group(3);
                        // URL-decoding turns %20 into a space, so both header forms give the same
                        // name. It also turns a plus sign into a space.
                        fileName = URLDecoder.decode(fileName, StandardCharsets.UTF_8.name());
                    } else {
                        LOG.warn("FileName could not be matched " + cd.getValue());
                    }
                } else {
                    LOG.error("No Content-Disposition header");
                }
            } catch (Exception e) {
                LOG.error("Error while attempting to retrieve fileName", e);
            }
            // Runs once per response callback whatever the name parsing did, so an empty fileName
            // means no usable header.
            consumer.accept(new DownloadFiles(fileName, responseTriple.getRight()));
        });
    }

}
