/*
 * Feeds entities to FlexibleBufferedSaveServiceRemote and counts, through the WRS stub, how many
 * reach the store before and after flush. It also checks how the buffer size grows and how a patch
 * of a missing entity is handled, both when it can be matched to a buffered record and when it
 * cannot.
 */
package com.ralrono.rest.webtool.tool.common;

import static example.tool.WrsData.entity;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ralrono.dataservice.query.Query;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.exception.WhereoilException;
import com.ralrono.rest.WrsTestBase;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.tool.WrsData;

/** FlexibleBufferedSaveServiceRemote saving through the WRS stand-in in batches (job A14). */
class FlexibleBufferedSaveServiceRemoteTest extends WrsTestBase {

    static WrsData data;

    @BeforeAll
    static void connect() throws Exception {
        data = new WrsData(wrs);
    }

    @Test
    void registersInBatchesThatGrowWhileTheStoreAnswersQuickly() throws Exception {
        // Starts with a buffer of 10 and a maximum of 20: batches of 10, 15, 20, 20 and 20 make 85
        // sent, and the last 15 records stay buffered because a batch needs 20.
        FlexibleBufferedSaveServiceRemote save = new FlexibleBufferedSaveServiceRemote(data.remote(), "example", 10, 20);
        for (int i = 1; i <= 100; i++) {
            save.registerEntity(item(i));
        }
        // batches of 10 (the default size), 15 and three of 20 went out, each quick one adding 5 up to the maximum
        assertThat(save.getRecordsRegistered()).isEqualTo(85);
        assertThat(save.getCurrentBufferSize()).isEqualTo(20);
        assertThat(count()).isEqualTo(85);

        // flush sends the 15 records still buffered, bringing the total to 100.
        save.flush();
        assertThat(save.getRecordsRegistered()).isEqualTo(100);
        assertThat(count()).isEqualTo(100);
    }

    @Test
    void aPatchOfAMissingEntityIsDroppedAndTheRestPatched() throws Exception {
        data.register("example", item(1));
        FlexibleBufferedSaveServiceRemote save = new FlexibleBufferedSaveServiceRemote(data.remote(), "example");
        // One patch targets the stored item and one targets an id that was never registered.
        save.patchEntities(entity("example:Item", item(1).getUri(), "example:count", 1000),
                entity("example:Item", "example_Item_missing", "example:count", 1));
        save.flush();
        // Only the existing item counts as patched; the missing one is dropped without making
        // flush fail.
        assertThat(save.getRecordsPatched()).isEqualTo(1);
        assertThat(data.find("example", new Query().setId(item(1).getUri())))
                .extracting(d -> d.getStringProperty("example:count")).containsExactly("1000");
        assertThat(data.find("example", new Query().setId("example_Item_missing"))).isEmpty();
    }

    @Test
    void aPatchOfAMissingEntityTheStoreNamesOtherwiseFails() throws Exception {
        FlexibleBufferedSaveServiceRemote save = new FlexibleBufferedSaveServiceRemote(data.remote(), "example");
        // the error names the entity only up to its first "]", which matches no buffered record
        save.patchEntity(entity("example:Item", "example_Item_[draft]", "example:count", 1));
        // Because the missing entity cannot be matched to a buffered record, flush throws instead
        // of dropping it.
        assertThatThrownBy(save::flush).isInstanceOf(WhereoilException.class).hasMessageContaining("DocumentMissingException");
        // Nothing is counted as patched when the batch fails.
        assertThat(save.getRecordsPatched()).isZero();
    }

    private static MetaDomain item(int i) {
        // count is stored as an int, while the patch test reads it back as the string "1000".
        return entity("example:Item", "example_Item_flex-" + i, "example:name", "flex-" + i, "example:count", i);
    }

    private static long count() {
        return data.find("example", new Query().clas("example:Item")).size();
    }
}
