/*
 * Sends an email through a remote service by posting one multipart form. The form holds a JSON
 * part with the serialized EmailBuilder and one binary part per attachment. A failed response
 * becomes a WhereoilException with code EML_01; success returns nothing.
 */
package com.ralrono.rest.email;

import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.remote.AbstractServiceRemote;
import com.ralrono.rest.remote.Response;
import com.ralrono.rest.utils.json.JsonUtil;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class EmailServiceRemote extends AbstractServiceRemote {

    public EmailServiceRemote(String serviceURL) {
        super(serviceURL);
    }

    public EmailServiceRemote(String serviceURL, String username, String password) {
        super(serviceURL, username, password);
    }

    public void send(EmailBuilder emailBuilder) throws WhereoilException {
        HttpPost method = new HttpPost(constructURL("email/send"));

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create()
                .setContentType(ContentType.MULTIPART_FORM_DATA)
                .addTextBody("email", JsonUtil.toJson(emailBuilder), ContentType.APPLICATION_JSON);

        // The size check only guards the loop. Every attachment is added under the same part name
        // attachedFiles, with getPath supplying the body and getName the file name, sent as
        // application/octet-stream.
        if (emailBuilder.getAttachments().size() != 0) {
            for (EmailAttachment emailAttachment : emailBuilder.getAttachments()) {
                multipartEntityBuilder.addBinaryBody("attachedFiles", emailAttachment.getPath(),
                        ContentType.create("application/octet-stream"), emailAttachment.getName());
            }
        }

        method.setEntity(multipartEntityBuilder.build());
        Response response = executeMethod(method);

        if (!response.success) {
            throw new WhereoilException("EML_01", response.errorMessage);
        }
    }
}
