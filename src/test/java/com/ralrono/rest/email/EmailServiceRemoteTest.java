/*
 * Sends one email with two to-recipients, a cc, a bcc, a sender, subject, message and two file
 * attachments. It then reads the outbox kept by WrsStub to check that each field arrived
 * unchanged. The first attachment keeps its file name. The second is sent as figures.csv although
 * the file on disk is data.txt.
 */
package com.ralrono.rest.email;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralrono.rest.OtherServicesTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.wrs.WrsStub;

/** B10: an email built with EmailBuilder, with two attachments, sent through EmailServiceRemote. */
class EmailServiceRemoteTest extends OtherServicesTestBase {

    @Test
    void sendsEmailWithAttachments(@TempDir Path dir) throws Exception {
        // Binary content that includes a zero and a negative byte, so the byte comparison below
        // would catch any text conversion of the attachment.
        Path report = Files.write(dir.resolve("report.pdf"), new byte[] {37, 80, 68, 70, 0, -1});
        Path data = Files.writeString(dir.resolve("data.txt"), "a;b\n1;2\n");
        EmailBuilder email = new EmailBuilder().to("ann@example.org", "bob@example.org").cc("cid@example.org")
                .bcc("dan@example.org").from("tool@example.org").subject("Weekly report").message("See attached.")
                .addAttachment(report.toFile()).addAttachment(new EmailAttachment("figures.csv", data.toFile()));

        client(new EmailServiceRemote(url)).send(email);

        // The outbox holds what the server received; exactly one message is expected.
        List<WrsStub.Email> outbox = wrs.outbox();
        assertEquals(1, outbox.size());
        WrsStub.Email sent = outbox.get(0);
        assertEquals(List.of("ann@example.org", "bob@example.org"), sent.to);
        assertEquals(List.of("cid@example.org"), sent.cc);
        assertEquals(List.of("dan@example.org"), sent.bcc);
        assertEquals("tool@example.org", sent.from);
        assertEquals("Weekly report", sent.subject);
        assertEquals("See attached.", sent.message);
        // Attachment names come back in the order they were added.
        assertEquals(List.of("report.pdf", "figures.csv"), List.copyOf(sent.attachments.keySet()));
        assertArrayEquals(Files.readAllBytes(report), sent.attachments.get("report.pdf"));
        assertArrayEquals(Files.readAllBytes(data), sent.attachments.get("figures.csv"));
    }
}
