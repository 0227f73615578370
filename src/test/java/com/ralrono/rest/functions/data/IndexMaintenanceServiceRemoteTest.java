/*
 * Checks index status, optimize and regeneration for example. Three entities are stored by two
 * register calls, and the index is expected to have more than one segment and to be unoptimized
 * until optimize runs. Each long operation is expected to report as running right after it starts,
 * and as finished on a later status read.
 */
package com.ralrono.rest.functions.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.rest.OtherServicesTestBase;

import org.junit.jupiter.api.Test;

/** B13: index status, optimize and regenerate through IndexMaintenanceServiceRemote. */
class IndexMaintenanceServiceRemoteTest extends OtherServicesTestBase {

    @Test
    void statusOptimizeAndRegenerate() throws Exception {
        register(entity("i1"), entity("i2"));
        register(entity("i3"));
        IndexMaintenanceServiceRemote index = client(new IndexMaintenanceServiceRemote(url));

        IndexStatus status = index.getStatus("example");
        assertEquals("example", status.getIndexName());
        assertEquals(3, status.getDocCount());
        // Two separate writes are expected to leave at least two segments.
        assertTrue(status.getNumberOfSegments() > 1);
        assertFalse(status.isOptimized());

        index.optimize("example");
        assertTrue(index.isOptimizing("example"));
        status = index.getStatus("example");
        assertFalse(status.isOptimizing());
        assertTrue(status.isOptimized());
        // Optimizing leaves exactly one segment.
        assertEquals(1, status.getNumberOfSegments());

        assertEquals("Regeneration of example started for 3 documents", index.regenerateFromHStore("example"));
        assertTrue(index.isRegenerating("example"));
        // The first status read after starting reports 50. The next read shows the run finished,
        // with all 3 documents regenerated.
        assertEquals(50, index.getStatus("example").getRegenerationProgress());
        status = index.getStatus("example");
        assertFalse(status.isRegenerating());
        assertEquals(3, status.getRegeneratedCount());
        assertEquals("Regeneration of example from the index started for 3 documents", index.regenerateFromIndex("example"));
    }
}
