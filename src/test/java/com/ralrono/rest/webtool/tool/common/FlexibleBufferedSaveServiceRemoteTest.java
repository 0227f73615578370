package com.ralrono.rest.webtool.tool.common;

import static example.tool.WrsData.entity;
import static org.assertj.core.api.Assertions.assertThat;

import com.ralrono.dataservice.query.Query;
import com.ralrono.ksearch.core.MetaDomain;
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
        FlexibleBufferedSaveServiceRemote save = new FlexibleBufferedSaveServiceRemote(data.remote(), "example", 10, 300);
        for (int i = 1; i <= 600; i++) {
            save.registerEntity(item(i));
        }
        // batches of 250 (the start size) and 255 went out, each quick one adding 5
        assertThat(save.getRecordsRegistered()).isEqualTo(505);
        assertThat(save.getCurrentBufferSize()).isEqualTo(260);
        assertThat(count()).isEqualTo(505);

        save.flush();
        assertThat(save.getRecordsRegistered()).isEqualTo(600);
        assertThat(count()).isEqualTo(600);
    }

    @Test
    void aPatchOfAMissingEntityIsDroppedAndTheRestPatched() throws Exception {
        data.register("example", item(1));
        FlexibleBufferedSaveServiceRemote save = new FlexibleBufferedSaveServiceRemote(data.remote(), "example");
        save.patchEntities(entity("example:Item", item(1).getUri(), "example:count", 1000),
                entity("example:Item", "example_Item_missing", "example:count", 1));
        save.flush();
        assertThat(save.getRecordsPatched()).isEqualTo(1);
        assertThat(data.find("example", new Query().setId(item(1).getUri())))
                .extracting(d -> d.getStringProperty("example:count")).containsExactly("1000");
        assertThat(data.find("example", new Query().setId("example_Item_missing"))).isEmpty();
    }

    private static MetaDomain item(int i) {
        return entity("example:Item", "example_Item_flex-" + i, "example:name", "flex-" + i, "example:count", i);
    }

    private static long count() {
        return data.find("example", new Query().clas("example:Item")).size();
    }
}
