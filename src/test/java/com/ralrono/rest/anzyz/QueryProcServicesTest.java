/*
 * Tests the topic and word-vector query clients against the WRS server that WrsTestBase starts.
 * Each test first asserts that its service reports itself enabled. Both clients come from
 * client(), which sets the application token and the admin ticket fetched once per class.
 */
package com.ralrono.rest.anzyz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrono.model.anzyz.AnzyzTopicRequest;
import com.ralrono.model.wavec.WavecRequest;
import com.ralrono.rest.OtherServicesTestBase;
import com.ralrono.rest.wavec.WavecServiceRemote;

import java.util.List;

import org.junit.jupiter.api.Test;

/** B23: topic query (AnzyzServiceRemote), word-vector query (WavecServiceRemote) and their is-enabled checks. */
class QueryProcServicesTest extends OtherServicesTestBase {

    @Test
    void topicQuery() throws Exception {
        AnzyzServiceRemote anzyz = client(new AnzyzServiceRemote(url));
        assertTrue(anzyz.isServiceEnabled());
        AnzyzTopicRequest request = new AnzyzTopicRequest();
        request.setText("Oil wells and gas wells; oil fields, oil.");
        request.setCount(2);
        // In the request text "oil" occurs three times, counting "Oil", and "wells" twice. Every
        // other word occurs once, and the expected two topics are exactly those words.
        assertEquals(List.of("oil", "wells"), anzyz.queryTopic(request).getTopics());
    }

    @Test
    void wordVectorQuery() throws Exception {
        WavecServiceRemote wavec = client(new WavecServiceRemote(url));
        assertTrue(wavec.isServiceEnabled());
        // These names are registered first so that the query has words to match. The expected
        // words are the other words of the two names that contain "drilling", sorted; "harbour
        // crane" adds nothing.
        register(entity("w1", "example:name", "offshore drilling rig"), entity("w2", "example:name", "drilling permit"),
                entity("w3", "example:name", "harbour crane"));
        WavecRequest request = new WavecRequest();
        request.setQuery("Drilling");
        request.setCount(5);
        assertEquals(List.of("offshore", "permit", "rig"), wavec.queryRequest(request).getWords());
    }
}
