/*
 * Outlines the convex hull of a point set as a closed Android Path using recursive quickhull. The
 * constructor picks the two extreme points, splits the rest by the line through them, and
 * buildHull recurses on each side, appending vertices to hullX and hullY through the shared
 * pointCount so they come out in boundary order. The path then joins these vertices, skipping any
 * that lie too close to the last drawn one.
 */
package com.weldazo.android.mmdslib.geometry;

import android.graphics.Path;

/**
 * Computes the convex hull
 */
final class ConvexHull {
    private float[] xs;
    private float ys[];
    private int n;
    private int pointCount = 0;
    private float[] hullX;
    private float[] hullY;

    Path path = new Path();

    /**
     * xs and ys are parallel coordinate arrays, and minDistance2 is a squared distance.
     */
    ConvexHull(float[] xs, float[] ys, float minDistance2) {
        this.xs = xs;
        this.ys = ys;
        this.n = xs.length;
        int minX = 0, maxX = 0;
        for (int i = 0; i < n; i++) {
            // Ties on x go to the smaller y for minX and to the larger y for maxX, so both chosen
            // points are hull vertices.
            if (xs[minX] > xs[i] || xs[minX] == xs[i] && ys[minX] > ys[i])
                minX = i;
            if (xs[maxX] < xs[i] || xs[maxX] == xs[i] && ys[maxX] < ys[i])
                maxX = i;
        }
        IntList left = new IntList();
        IntList right = new IntList();
        for (int i = 0; i < n; i++) {
            if (i == maxX || i == minX) {
                continue;
            }
            // With minX at (0,0) and maxX at (4,0), point (2,-1) gives cross 4 and goes left,
            // while (2,1) gives -4 and goes right; collinear points, with cross 0, also fall into
            // right.
            float side = cross(minX, maxX, i);
            if (side > 0)
                left.add(i);
            else
                right.add(i);
        }
        // Each input point is appended at most once, so n slots are enough.
        hullX = new float[n];
        hullY = new float[n];
        hullX[pointCount] = xs[minX];
        hullY[pointCount] = ys[minX];
        pointCount++;
        buildHull(minX, maxX, left);
        hullX[pointCount] = xs[maxX];
        hullY[pointCount] = ys[maxX];
        pointCount++;
        buildHull(maxX, minX, right);
        path.moveTo(hullX[0], hullY[0]);
        int last = 0;
        for (int i = 1; i < pointCount; i++) {
            float dx = hullX[i] - hullX[last];
            float dy = hullY[i] - hullY[last];
            // Skips a vertex closer to the last drawn hull vertex than the minimum. Squared lengths
            // are compared to avoid a square root.
            if (dx*dx + dy*dy < minDistance2) continue;
            path.lineTo(hullX[i], hullY[i]);
            last = i;
        }
        path.close();
    }

    private float cross(int p1, int p2, int p3) {
        return (xs[p1] - xs[p2])*(ys[p3] - ys[p2]) - (xs[p3] - xs[p2])*(ys[p1] - ys[p2]);
    }

    private void buildHull(int p1, int p2, IntList set) {
        int newPoint = -1;
        float maxDistance = -1;
        if (set.size() == 0 || xs[p1] == xs[p2] && ys[p1] == ys[p2]) {
            return;
        }
        for (int i = 0; i < set.size(); i++) {
            int pi = set.get(i);
            if (pi == p1 || pi == p2) continue;
            // t locates the projection of pi onto the line p1-p2; for p1 (0,0), p2 (4,0) and pi
            // (1,3), t is 0.25, the foot is (1,0) and the squared distance is 9.
            float t = ((xs[pi] - xs[p1])*(xs[p2] - xs[p1]) + (ys[pi] - ys[p1])*(ys[p2] - ys[p1])) / ((xs[p2] - xs[p1])*(xs[p2] - xs[p1]) + (ys[p2] - ys[p1])*(ys[p2] - ys[p1]));
            float x_foot = xs[p1] + (xs[p2] - xs[p1]) * t;
            float y_foot = ys[p1] + (ys[p2] - ys[p1]) * t;
            float distance = (x_foot - xs[pi])*(x_foot - xs[pi]) + (y_foot - ys[pi])*(y_foot - ys[pi]);
            if (distance > maxDistance) {
                maxDistance = distance;
                newPoint = pi;
            }
        }

        IntList leftSubSet = new IntList();
        IntList rightSubSet = new IntList();
        for (int i = 0; i < set.size(); i++) {
            int pi = set.get(i);
            if (pi == p1 || pi == p2)
                continue;
            // Points outside neither new edge lie inside the triangle p1, newPoint, p2 or on its
            // edges, and are dropped from further recursion.
            if (cross(p1, newPoint, pi) > 0) {
                leftSubSet.add(pi);
            }
            else if (cross(newPoint, p2, pi) > 0) {
                rightSubSet.add(pi);
            }
        }
        buildHull(p1, newPoint, leftSubSet);
        hullX[pointCount] = xs[newPoint];
        hullY[pointCount] = ys[newPoint];
        pointCount++;
        buildHull(newPoint, p2, rightSubSet);
    }
}
