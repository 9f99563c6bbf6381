/*
 * Builder adds the vertices in order, and the ring closes from the last vertex back to the first,
 * so the first point need not be repeated.
 */
package com.quanotec.driver;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed polygon, such as the city sector, built vertex by vertex. contains casts a ray from the
 * point and counts the edges it crosses: an odd count means the point lies inside.
 */
public class Polygon {
    private final List<Point> vertices;

    private Polygon(List<Point> vertices) {
        this.vertices = vertices;
    }

    /**
     * Example: a square (0,0),(0,10),(10,10),(10,0) and the point (5,5). Only the edge from (10,0)
     * to (10,10) spans y=5, and it crosses at x=10, which is greater than 5, so there is one flip
     * and the result is true. With no vertices the loop never runs and the result is false.
     */
    public boolean contains(Point point) {
        boolean inside = false;
        for (int i = 0, j = vertices.size() - 1; i < vertices.size(); j = i++) {
            Point a = vertices.get(i);
            Point b = vertices.get(j);
            // The division runs only when a.y and b.y lie on opposite sides of point.y, so b.y -
            // a.y is never zero.
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    public static class Builder {
        private final List<Point> vertices = new ArrayList<>();

        public Builder addVertex(Point point) {
            vertices.add(point);
            return this;
        }

        public Polygon build() {
            return new Polygon(vertices);
        }
    }
}
