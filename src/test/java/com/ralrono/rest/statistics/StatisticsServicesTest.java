/*
 * Writes usage and preview records through the statistics clients, then checks them two ways. One
 * way is the raw records held by the test server, via recorded(). The other is the query methods,
 * which take a time window or a Filter on user, file path, start time and sort order. Both tests
 * share the BEFORE lower bound, which is set one minute before the class loads. That bound covers
 * every record the tests write.
 */
package com.ralrono.rest.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.rest.OtherServicesTestBase;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** B21 (WDStatisticsServiceRemote) and B22 (WVStatisticsServiceRemote): usage records and their queries. */
class StatisticsServicesTest extends OtherServicesTestBase {

    /**
     * Static, so it is fixed when the class loads, before either test writes. A window starting
     * here includes all their records.
     */
    private static final Date BEFORE = new Date(System.currentTimeMillis() - 60_000);

    @Test
    void usageStatistics() throws Exception {
        WDStatisticsServiceRemote wd = client(new WDStatisticsServiceRemote(url));
        wd.saveAppClick("admin", "search");
        wd.saveMetaclassClick("admin", "example:Item");
        wd.saveExcelExport("admin", "example:Item", "ItemExport");
        wd.saveDownload("admin", "/data/b.txt");
        wd.saveDownloadError("admin", "/data/a.txt", "NOT_FOUND");
        // recorded() keeps one record per kind, the last one, so each lookup below sees the record
        // just written.
        Map<String, Map<String, Object>> byKind = recorded();
        assertEquals("search", byKind.get("appClick").get("app"));
        assertEquals("example:Item", byKind.get("metaclassClick").get("metaclass"));
        assertEquals("ItemExport", byKind.get("export").get("token"));
        assertEquals("example:Item", byKind.get("export").get("metaclass"));

        Date after = new Date(System.currentTimeMillis() + 60_000);
        List<DownloadStatistic> downloads = wd.getDownloadStatistics(BEFORE, after);
        assertEquals(Set.of("/data/a.txt", "/data/b.txt"), Set.copyOf(files(downloads)));
        // A window ending at BEFORE holds none of this run's records.
        assertTrue(wd.getDownloadStatistics(new Date(0), BEFORE).isEmpty());

        // Starts at BEFORE and sorts ascending by file, so the /data/a.txt error record comes
        // first and can be checked for its error code, user and timestamp.
        Filter byFile = new Filter().setFrom(BEFORE).setSortBy(Filter.Sort.file).setSorDirection(Filter.Dir.asc);
        List<DownloadStatistic> sorted = wd.getDownloadStatistics(byFile);
        assertEquals(List.of("/data/a.txt", "/data/b.txt"), files(sorted));
        assertEquals("NOT_FOUND", sorted.get(0).getError());
        assertEquals("admin", sorted.get(0).getUsername());
        assertNotNull(sorted.get(0).getTimestamp());
        // The path filter matches "b.txt" inside /data/b.txt, and the user filter narrows the
        // result further.
        assertEquals(List.of("/data/b.txt"), files(wd.getDownloadStatistics(new Filter().setUser("admin").setFilePath("b.txt"))));
        // No records were written for reader, so the user filter alone gives an empty list.
        assertTrue(wd.getDownloadStatistics(new Filter().setUser("reader")).isEmpty());
    }

    @Test
    void previewStatistics() throws Exception {
        WVStatisticsServiceRemote wv = client(new WVStatisticsServiceRemote(url));
        wv.savePreview("admin", "/data/map.pdf", "pdf2png", "PDF");
        wv.savePreviewError("admin", "/data/scan.tif", "tif2png", "TIFF", "TIMEOUT");
        // Arguments map by position to file, format, ext, filesize, pages, pageCount and time. The
        // numbers come back as strings, for example 2048 as "2048".
        wv.savePreviewRenderingTime("/data/map.pdf", "PDF", "pdf2png", 2048, 2, 10, 350);
        Map<String, Object> timing = recorded().get("previewRenderingTime");
        assertEquals(List.of("/data/map.pdf", "PDF", "pdf2png", "2048", "2", "10", "350"), Arrays.asList(timing.get("file"),
                timing.get("format"), timing.get("ext"), timing.get("filesize"), timing.get("pages"), timing.get("pageCount"),
                timing.get("time")));

        WDStatisticsServiceRemote wd = client(new WDStatisticsServiceRemote(url));
        Date after = new Date(System.currentTimeMillis() + 60_000);
        // Preview records written with the WV client are queried through the WD client's
        // getPreviewStatistics.
        assertEquals(Set.of("/data/map.pdf", "/data/scan.tif"), Set.copyOf(files(wd.getPreviewStatistics(BEFORE, after))));
        // "scan" matches part of the path, so only the failed preview is returned, with its error
        // code.
        List<DownloadStatistic> failed = wd.getPreviewStatistics(new Filter().setFilePath("scan"));
        assertEquals(List.of("/data/scan.tif"), files(failed));
        assertEquals("TIMEOUT", failed.get(0).getError());
    }

    /**
     * Keeps list order, so sorted results can be compared with a List.
     */
    private static List<String> files(List<DownloadStatistic> stats) {
        return stats.stream().map(DownloadStatistic::getFile).collect(Collectors.toList());
    }

    /** The stand-in's records by kind (the last one of each kind). */
    private static Map<String, Map<String, Object>> recorded() {
        // Groups records by their kind value. The merge function (a, b) -> b keeps the later of
        // two records of the same kind, so the result is the last record of each kind.
        return wrs.statistics().stream()
                .collect(Collectors.toMap(s -> (String) s.get("kind"), Function.identity(), (a, b) -> b));
    }
}
