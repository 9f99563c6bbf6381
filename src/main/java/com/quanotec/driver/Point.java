/*
 * Immutable pair of doubles; Polygon.contains compares x with edge crossings and y with each
 * edge's span.
 */
package com.quanotec.driver;

/**
 * A position as latitude (x) and longitude (y), a vertex of a Polygon or a point tested against it.
 */
public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
