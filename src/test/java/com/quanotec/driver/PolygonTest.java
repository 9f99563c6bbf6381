/*
 * Checks Polygon.contains on a six-vertex L-shaped sector built through Polygon.Builder, with one
 * point in each arm, one in the cut-out corner and two far outside.
 */
package com.quanotec.driver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The city sector test the taximeter counts by. */
public class PolygonTest {

    @Test
    public void aSectorHoldsThePointsInsideItsEdgesOnly() {
        // An L-shaped sector: the notch is outside.
        Polygon sector = new Polygon.Builder().addVertex(new Point(49.9, 36.1)).addVertex(new Point(49.9, 36.4))
                .addVertex(new Point(50.0, 36.4)).addVertex(new Point(50.0, 36.2)).addVertex(new Point(50.1, 36.2))
                .addVertex(new Point(50.1, 36.1)).build();
        assertTrue(sector.contains(new Point(49.95, 36.3)));
        assertTrue(sector.contains(new Point(50.05, 36.15)));
        // This point lies within the sector's bounding box but inside the notch.
        assertFalse(sector.contains(new Point(50.05, 36.3)));
        assertFalse(sector.contains(new Point(49.8, 36.2)));
        assertFalse(sector.contains(new Point(0, 0)));
    }
}
