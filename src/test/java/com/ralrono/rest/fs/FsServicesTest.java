/*
 * Drives the file client through a full file lifecycle, and the file-system settings client
 * through a configuration lifecycle. Files are uploaded by path or by stream with metadata, then
 * looked up by name, destination path, uri and resource path. They are downloaded singly, or into
 * a zip by uri list or by query, and then deleted. A second test expects each of four file calls
 * on an unknown uri to fail with a NoSuchFileException message. The settings test saves, enables,
 * assigns, reverts and deletes one config, reading the full list back after each step.
 */
package com.ralrono.rest.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.dataservice.query.Query;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.OtherServicesTestBase;
import com.ralrono.rest.exception.WhereoilException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** B11 (files through FsServiceRemote, which is an Upload- and DownloadServiceRemote) and B12 (FsSettingsRemote). */
class FsServicesTest extends OtherServicesTestBase {

    @Test
    void uploadsChecksDownloadsAndDeletesFiles(@TempDir Path dir) throws Exception {
        FsServiceRemote fs = client(new FsServiceRemote(url));
        Path notes = Files.writeString(dir.resolve("notes.txt"), "first file");

        MetaDomain one = fs.uploadPath(notes, entity("f1", "example:name", "one"));
        // Uploading by path places the file under /data/example/ with its own name. kmeta:Size is
        // its byte count: "first file" is 10 bytes.
        assertEquals("/data/example/notes.txt", one.getProperty("kmeta:ResourcePath"));
        assertEquals(10L, one.getProperty("kmeta:Size"));
        // An explicit destination becomes the resource path exactly as given.
        MetaDomain two = fs.uploadStreamTo(text("second file"), entity("f2", "example:name", "two"), "/archive/report.csv");
        assertEquals("/archive/report.csv", two.getProperty("kmeta:ResourcePath"));

        // fileNameExists matches the bare file name, fileDestinationExists the full path and
        // fileExists the uri. report.txt and /archive/notes.txt match nothing stored.
        assertTrue(fs.fileNameExists("example", "notes.txt"));
        assertFalse(fs.fileNameExists("example", "report.txt"));
        assertTrue(fs.fileDestinationExists("example", "/archive/report.csv"));
        assertFalse(fs.fileDestinationExists("example", "/archive/notes.txt"));
        assertTrue(fs.fileExists("example", "f1"));
        // checkResourcePath answers with a number: 1 for the stored path and 0 for an unknown one.
        assertEquals(1, fs.checkResourcePath("/data/example/notes.txt"));
        assertEquals(0, fs.checkResourcePath("/data/example/other.txt"));
        fs.validateFile("example", "f2");

        List<String> names = new ArrayList<>();
        // The consumer receives the stored file name together with the content, so the list
        // records notes.txt=first file.
        fs.downloadFile(d -> names.add(d.getFileName() + "=" + read(d.getContent())), "example", "f1");
        assertEquals(List.of("notes.txt=first file"), names);
        // The out folder does not exist beforehand, so the download has to create the parent
        // folder.
        fs.downloadFile("example", "f2", dir.resolve("out/report.csv"));
        assertEquals("second file", Files.readString(dir.resolve("out/report.csv")));

        fs.downloadFiles("example", List.of("f1", "f2"), dir.resolve("both.zip"));
        // Zip entry names are the resource paths without their leading slash.
        assertEquals(Map.of("data/example/notes.txt", "first file", "archive/report.csv", "second file"),
                unzip(dir.resolve("both.zip")));
        // Only f2 is named two, so the query zip holds just its file.
        fs.downloadFilesByQuery("example", new Query().eq("example:name", "two"), dir.resolve("query.zip"));
        assertEquals(Map.of("archive/report.csv", "second file"), unzip(dir.resolve("query.zip")));

        fs.deleteFile("example", "f1");
        assertFalse(fs.fileExists("example", "f1"));
        // After deleteFile, both the uri and the file name are unknown.
        assertFalse(fs.fileNameExists("example", "notes.txt"));
    }

    @Test
    void missingFileFailsWithNoSuchFileException(@TempDir Path dir) throws Exception {
        FsServiceRemote fs = client(new FsServiceRemote(url));
        for (Executable call : List.<Executable>of(
                () -> fs.validateFile("example", "nothing"),
                () -> fs.downloadFile("example", "nothing", dir.resolve("x")),
                () -> fs.downloadFiles("example", List.of("nothing"), dir.resolve("y.zip")),
                () -> fs.deleteFile("example", "nothing"))) {
            // Each call has to throw, with a message starting with the NoSuchFileException class
            // name; the message is shown if it does not.
            WhereoilException e = assertThrows(WhereoilException.class, call);
            assertTrue(e.getMessage().startsWith("java.nio.file.NoSuchFileException"), e.getMessage());
        }
    }

    @Test
    void managesFileSystemSettings() throws Exception {
        FsSettingsRemote settings = client(new FsSettingsRemote(url));
        assertTrue(settings.saveConfig(new FsConfig().setName("archive").setType("LOCAL").setUploadPath("/srv/archive"), false));
        assertTrue(settings.enable("archive"));
        assertTrue(settings.assignNamespace("archive", "kmeta"));
        FsConfig archive = config(settings.getAllConfigs(), "archive");
        assertTrue(archive.isEnabled());
        assertEquals("/srv/archive", archive.getUploadPath());
        assertEquals(Set.of("kmeta"), archive.getNamespaces());

        assertTrue(settings.removeNamespace("archive", "kmeta"));
        assertTrue(settings.disable("archive"));
        // Saving archive again, this time with true, replaces the upload path. The disabled flag
        // and the emptied namespaces set just above are kept.
        assertTrue(settings.saveConfig(new FsConfig().setName("archive").setUploadPath("/srv/moved"), true));
        archive = config(settings.getAllConfigs(), "archive");
        assertFalse(archive.isEnabled());
        assertTrue(archive.getNamespaces().isEmpty());
        assertEquals("/srv/moved", archive.getUploadPath());

        assertTrue(settings.delete("archive"));
        // After delete only the local config remains, and enabling the deleted name throws.
        assertEquals(List.of("local"), settings.getAllConfigs().stream().map(FsConfig::getName).collect(Collectors.toList()));
        assertThrows(WhereoilException.class, () -> settings.enable("archive"));
    }

    /**
     * Returns the first config with the given name, and throws NoSuchElementException when none
     * matches.
     */
    private static FsConfig config(List<FsConfig> all, String name) {
        return all.stream().filter(c -> name.equals(c.getName())).findFirst().orElseThrow();
    }

    /**
     * Reads every entry of a zip into a map from entry name to text, decoding each entry as UTF-8.
     * The TreeMap keeps the names sorted.
     */
    private static Map<String, String> unzip(Path zip) throws IOException {
        Map<String, String> out = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // readAllBytes stops at the end of the current entry, so each name gets only its
                // own bytes.
                out.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return out;
    }
}
