/*
 * Checks the configured geo layers, and the bounding extent the server computes over the entity
 * shapes a SearchRequest selects. Shapes are given as WKT. Each extent is read as minimum x,
 * minimum y, maximum x, maximum y.
 */
package com.ralrono.rest.geo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralrono.dataservice.query.Query;
import com.ralrono.dataservice.query.SearchRequest;
import com.ralrono.ksearch.core.MetaDomain;
import com.ralrono.rest.OtherServicesTestBase;
import com.ralrono.rest.data.geo.Layers;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** B14: geo layers and the extent of the entities a SearchRequest selects, through GeoServiceRemote. */
class GeoServiceRemoteTest extends OtherServicesTestBase {

    @Test
    void layersAndExtent() throws Exception {
        GeoServiceRemote geo = client(new GeoServiceRemote(url));
        List<Layers> layers = geo.getLayers();
        assertEquals(List.of("items"), layers.stream().map(Layers::getName).collect(Collectors.toList()));
        assertEquals("http://localhost:8090/geoserver/wms", layers.get(0).getUrl());

        register(shape("g1", "north", "POINT (10.5 60.25)"), shape("g2", "north", "LINESTRING (4 58, 6.5 62)"),
                shape("g3", "south", "POINT (-3 40)"));
        // The two north shapes are the point (10.5, 60.25) and the line from (4, 58) to (6.5, 62).
        // So x spans 4 to 10.5 and y spans 58 to 62.
        assertArrayEquals(new Double[] {4.0, 58.0, 10.5, 62.0},
                geo.getExtent("example", "example:Item", new SearchRequest(new Query().eq("example:name", "north"))));
        // Adding the south point (-3, 40) lowers both minimums and leaves the maximums at 10.5 and
        // 62.
        assertArrayEquals(new Double[] {-3.0, 40.0, 10.5, 62.0}, geo.getExtent("example", "example:Item", new SearchRequest()));
        // No entity is named west, so the extent is an empty array rather than null.
        assertArrayEquals(new Double[0],
                geo.getExtent("example", "example:Item", new SearchRequest(new Query().eq("example:name", "west"))));
    }

    /**
     * Builds an example entity with the given name and a WKT geometry.
     */
    private static MetaDomain shape(String uri, String name, String wkt) {
        MetaDomain d = entity(uri, "example:name", name);
        d.setWktShape(wkt);
        return d;
    }
}
