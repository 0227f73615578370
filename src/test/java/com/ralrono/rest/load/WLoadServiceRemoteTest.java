/*
 * Walks the bulk-load client through settings, staging folders, loads, job states and downloads. A
 * config for kmeta:Resource is saved that points at a temporary staging folder. Three loads then
 * create jobs wl-1 to wl-3 in call order. Their states are moved and checked through the server's
 * job map. Each failed job is downloaded back, along with a CSV template.
 */
package com.ralrono.rest.load;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.rest.OtherServicesTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** B16: load settings, staging folders, loads, template, failed job and job state through WLoadServiceRemote. */
class WLoadServiceRemoteTest extends OtherServicesTestBase {

    @Test
    void settingsFoldersLoadsAndJobs(@TempDir Path staging) throws Exception {
        WLoadServiceRemote load = client(new WLoadServiceRemote(url));
        assertTrue(load.hasWlSettings("example:Item"));
        assertFalse(load.hasWlSettings("kmeta:Resource"));
        assertEquals("/tmp/wrs-stub-staging", load.getWlSettings().get("example:Item").getStagingDir());

        WLoadMetaclassConfig config = new WLoadMetaclassConfig();
        config.setMetaclass("kmeta:Resource");
        config.setStagingDir(staging.toString());
        config.setTemplate(List.of("kmeta:Format"));
        load.saveWlSettings(config);
        assertEquals(Set.of("example:Item", "kmeta:Resource"), load.getWlSettings().keySet());
        assertEquals(List.of("kmeta:Format"), load.getWlSettingsForMetaclass("kmeta:Resource").getTemplate());
        // The namespace lookup returns the config just saved, since kmeta:Resource is the only
        // kmeta class with settings.
        assertEquals(List.of(config), load.getWlSettingsForNamespace("kmeta"));
        Files.createDirectories(staging.resolve("batch-1"));
        Files.createDirectories(staging.resolve("batch-2"));
        Files.writeString(staging.resolve("loose.txt"), "not a folder");
        // Only directories count as staging folders, so loose.txt is left out.
        assertEquals(Set.of("batch-1", "batch-2"), load.getStagingFolders("kmeta:Resource"));

        load.loadExcel(text("xlsx bytes"), "items.xlsx");
        load.loadDomain(entity("l1", "example:name", "with file"), text("file bytes"), "scan.pdf");
        load.loadDomain(entity("l2", "example:name", "without file"));
        // Jobs are numbered in call order: the Excel load is wl-1, the load with a file wl-2 and
        // the load without one wl-3.
        assertEquals(Map.of("wl-1", "PENDING_PROCESSING", "wl-2", "PENDING_PROCESSING", "wl-3", "PENDING_PROCESSING"),
                wrs.loadJobs());

        assertTrue(load.updateStatus(WLoadState.PROCESSING, "wl-1"));
        assertTrue(load.updateStatus(WLoadState.COMPLETED_WITH_FAILURES, "wl-1"));
        // Once a job is COMPLETED_WITH_FAILURES it is not moved back to PROCESSING, and the call
        // returns false.
        assertFalse(load.updateStatus(WLoadState.PROCESSING, "wl-1"));
        assertTrue(load.updateStatus(WLoadState.FAILED, "wl-2"));
        assertTrue(load.updateStatus(WLoadState.FAILED, "wl-3"));
        assertEquals(Map.of("wl-1", "COMPLETED_WITH_FAILURES", "wl-2", "FAILED", "wl-3", "FAILED"), wrs.loadJobs());

        List<String> files = new ArrayList<>();
        for (String job : List.of("wl-1", "wl-2", "wl-3")) {
            // Each failed job gives back what it was loaded with. wl-3 had no file, so it returns
            // its entity as wl-3.json.
            load.downloadFailedJob(d -> files.add(d.getFileName() + "=" + read(d.getContent())), job, "en");
        }
        load.downloadTemplate(d -> files.add(d.getFileName() + "=" + read(d.getContent())), "example:Item", "a,b", "en");
        assertEquals("items.xlsx=xlsx bytes", files.get(0));
        assertEquals("scan.pdf=file bytes", files.get(1));
        assertTrue(files.get(2).startsWith("wl-3.json={") && files.get(2).contains("\"uri\":\"l2\""), files.get(2));
        // The header is kmeta:ResourcePath followed by the example:Item properties. Each value in
        // "a,b" becomes one row with the first column filled and four empty ones, and lines end in
        // CRLF.
        assertEquals("Item-template.csv=kmeta:ResourcePath,example:name,example:count,example:date,example:tags\r\n"
                + "a,,,,\r\nb,,,,\r\n", files.get(3));
    }
}
