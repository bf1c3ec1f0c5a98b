/*
 * Static helpers for molecule drawing and datasheet text: angle arithmetic wrapped into (-pi, pi],
 * segment and line intersection, null-tolerant array copying, resizing and sorting, string parsing
 * and padding, in-place edits of a Molecule, and reading and writing the tab separated .ds table
 * text. Nothing is kept between calls besides constants, so the methods can be called in any
 * order. The Molecule helpers go through its one-based atom and bond numbers, and expandAtoms and
 * molecularWeight build on translate and copy to splice abbreviation fragments. writeTable emits
 * the entries readTable accepts, and both go through the same field escape rules.
 */
package com.weldazo.android.mmdslib.geometry;

import android.util.Log;
import android.view.View;

import com.weldazo.android.mmdslib.datasheet.MemoryTable;
import com.weldazo.android.mmdslib.datasheet.Table;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.layout2.PeriodicTable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Static helpers shared by the layout, drawing and datasheet code: plane geometry and angles,
 * small array jobs, string tests, operations on a Molecule, the .ds datasheet text and logging.
 * Angles are in radians in the model frame, with y pointing up. Atoms and bonds are numbered from
 * 1, and 0 means none.
 */
public final class GeometryUtil {
    /**
     * Tag of every log line written by the log methods.
     */
    private static final String TAG = "mmdslib";

    /**
     * The float nearest to pi, which is a little larger than Math.PI; angleDiff compares doubles
     * against it, so a difference of exactly Math.PI is not above the bound and stays positive.
     */
    private static final float PI = (float) Math.PI;

    /**
     * Distance within which nearestAtom finds an atom, in model units (a bond is about 1.5).
     */
    private static final float ATOM_RADIUS = 0.2f;

    /**
     * Distance within which sameMolecule pairs two atoms of the same element.
     */
    private static final float SAME_RADIUS = 0.1f;

    /**
     * Tolerance of approxEqual.
     */
    private static final float EPSILON = 0.001f;

    /**
     * Not instantiable; every member is static.
     */
    private GeometryUtil() {
    }

    // ---------------------------------------------------------------------------------------------
    // Angles

    /**
     * Direction of the vector (dx, dy); note that dy comes first, as in Math.atan2.
     */
    public static float atan2(float dy, float dx) {
        // Math.atan2 gives a value in [-pi, pi]; for example atan2(1, -1) is 3*pi/4, about 2.356,
        // and atan2(0, 0) is 0.
        return (float) Math.atan2(dy, dx);
    }

    /**
     * Same result as atan2(dy, dx), with the same dy-first order.
     */
    public static float angleOf(float dy, float dx) {
        return atan2(dy, dx);
    }

    /**
     * Signed difference a - b, wrapped into (-pi, pi]. Any finite angles are accepted.
     */
    public static float angleDiff(float a, float b) {
        // Worked in double so the subtraction and the remainder lose no float precision. Java's %
        // keeps the sign of the dividend, so d lies in (-2pi, 2pi) and one correction of 2pi below
        // is enough. Example: a = 3, b = -3 gives 6, which is above pi, so d becomes 6 - 6.283 =
        // -0.283.
        double d = ((double) a - (double) b) % (2 * Math.PI);
        // The bounds are the float value of pi, so that angleDiff(PI, 0) gives PI back.
        if (d > PI) {
            d -= 2 * Math.PI;
        }
        else if (d <= -PI) {
            d += 2 * Math.PI;
        }
        float result = (float) d;
        // Rounding to float can land on -pi, which belongs to the other end of the range.
        return result <= -PI ? PI : result;
    }

    /**
     * Same as angleDiff(a, b).
     */
    public static float angleDifference(float a, float b) {
        return angleDiff(a, b);
    }

    /**
     * Wraps an angle into (-pi, pi].
     */
    public static float normalizeAngle(float a) {
        // Example: 4 wraps to 4 - 2pi, about -2.283.
        return angleDiff(a, 0);
    }

    /**
     * Returns a new array holding every angle turned by d (not wrapped).
     */
    public static float[] rotateAngles(float[] a, float d) {
        // Null in gives null out rather than an exception.
        if (a == null) {
            return null;
        }
        float[] result = new float[a.length];
        for (int i = 0; i < a.length; i++) {
            // Values are not wrapped: {3} turned by 1 gives {4}, not 4 - 2pi; pass each through
            // normalizeAngle when a wrapped angle is needed.
            result[i] = a[i] + d;
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Lengths and plane geometry

    /**
     * Length of the vector (dx, dy).
     */
    public static float norm(float dx, float dy) {
        // Computed in float: norm(3, 4) is 5. The squares overflow to infinity once a component is
        // beyond about 1.8e19.
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Same as norm(dx, dy).
     */
    public static float length(float dx, float dy) {
        return norm(dx, dy);
    }

    /**
     * Same as norm; it takes a difference vector, not two points.
     */
    public static float distance(float dx, float dy) {
        return norm(dx, dy);
    }

    /**
     * True when the closed segments P1P2 and P3P4 have a point in common, touching ends included.
     */
    public static boolean segmentsIntersect(float x1, float y1, float x2, float y2,
                                            float x3, float y3, float x4, float y4) {
        // d1 and d2 tell on which side of the line P3P4 the points P1 and P2 lie, d3 and d4 the
        // sides of the line P1P2 for P3 and P4, all computed in double.
        double d1 = orientation(x3, y3, x4, y4, x1, y1);
        double d2 = orientation(x3, y3, x4, y4, x2, y2);
        double d3 = orientation(x1, y1, x2, y2, x3, y3);
        double d4 = orientation(x1, y1, x2, y2, x4, y4);
        // Proper crossing: each segment has its ends strictly on both sides of the other's line.
        // Example: (0,0)-(2,2) against (0,2)-(2,0) gives d1 = -4, d2 = 4, d3 = 4, d4 = -4, so
        // true.
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        // Collinear cases: an end point lying on the other segment.
        return (d1 == 0 && withinBox(x3, y3, x4, y4, x1, y1))
            || (d2 == 0 && withinBox(x3, y3, x4, y4, x2, y2))
            || (d3 == 0 && withinBox(x1, y1, x2, y2, x3, y3))
            || (d4 == 0 && withinBox(x1, y1, x2, y2, x4, y4));
    }

    /**
     * Cross product of AB and AC: positive when C lies to the left of the line A to B.
     */
    private static double orientation(float ax, float ay, float bx, float by, float cx, float cy) {
        // Example: A = (0,0), B = (1,0), C = (0,1) gives 1 * 1 - 0 * 0 = 1, so C is on the left; 0
        // means the three points are collinear.
        return ((double) bx - ax) * ((double) cy - ay) - ((double) by - ay) * ((double) cx - ax);
    }

    /**
     * Only used after a zero orientation, when P is on the line AB; then lying inside the bounding
     * box of A and B means lying on the segment.
     */
    private static boolean withinBox(float ax, float ay, float bx, float by, float px, float py) {
        return px >= Math.min(ax, bx) && px <= Math.max(ax, bx)
            && py >= Math.min(ay, by) && py <= Math.max(ay, by);
    }

    /**
     * Intersection {x, y} of the infinite lines through P1P2 and P3P4. Never null: for parallel
     * lines, which have no single intersection, P2 is returned.
     */
    public static float[] lineIntersection(float x1, float y1, float x2, float y2,
                                           float x3, float y3, float x4, float y4) {
        // Cross product of the two direction vectors; it is 0 exactly when the lines are parallel
        // or coincide.
        double denom = ((double) x1 - x2) * ((double) y3 - y4) - ((double) y1 - y2) * ((double) x3 - x4);
        if (denom == 0) {
            // Coincident lines land here too, and also get P2.
            return new float[]{x2, y2};
        }
        // t is the position along P1P2, 0 at P1 and 1 at P2, and may fall outside that range since
        // the lines are infinite. Example: (0,0)-(2,2) and (0,2)-(2,0) give denom -8 and t = -4 /
        // -8 = 0.5, so the point is (1, 1).
        double t = (((double) x1 - x3) * ((double) y3 - y4) - ((double) y1 - y3) * ((double) x3 - x4)) / denom;
        return new float[]{(float) (x1 + t * (x2 - x1)), (float) (y1 + t * (y2 - y1))};
    }

    /**
     * The point where the line P1P2 (a wedge side) meets the line P3P4 (a neighbouring bond).
     */
    public static float[] clipToSegment(float x1, float y1, float x2, float y2,
                                        float x3, float y3, float x4, float y4) {
        // Despite the name nothing is clipped to a segment: the result is the infinite-line
        // intersection, with P2 for parallel lines.
        return lineIntersection(x1, y1, x2, y2, x3, y3, x4, y4);
    }

    /**
     * Even-odd test of the point against the closed polygon xs, ys; false when xs or ys is null.
     */
    public static boolean pointInPolygon(float x, float y, float[] xs, float[] ys) {
        if (xs == null || ys == null) {
            return false;
        }
        // Pairs beyond the shorter array are ignored; with fewer than three usable vertices the
        // result is always false.
        int n = Math.min(xs.length, ys.length);
        boolean inside = false;
        // j trails i, so each pass looks at the edge from vertex j to vertex i, starting with the
        // closing edge from the last vertex to the first.
        for (int i = 0, j = n - 1; i < n; j = i++) {
            // An edge counts when it straddles the horizontal line through the point and crosses
            // it to the point's right; the straddle test also keeps ys[j] - ys[i] from being zero
            // in the division. An odd number of crossings means inside.
            if ((ys[i] > y) != (ys[j] > y)
                && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * True when a and b differ by less than a thousandth.
     */
    public static boolean approxEqual(float a, float b) {
        // Absolute tolerance, whatever the size of the values: 1000.0005 and 1000 count as equal,
        // 0.002 and 0 do not.
        return Math.abs(a - b) < EPSILON;
    }

    /**
     * Smallest value of a non-empty array.
     */
    public static float min(float[] a) {
        // An empty array throws ArrayIndexOutOfBoundsException here, and null a
        // NullPointerException. A NaN element makes the result NaN, since Math.min passes NaN on.
        float result = a[0];
        for (int i = 1; i < a.length; i++) {
            result = Math.min(result, a[i]);
        }
        return result;
    }

    /**
     * Largest value of a non-empty array.
     */
    public static float max(float[] a) {
        // Same rules as min: a non-empty array is needed, and any NaN gives NaN.
        float result = a[0];
        for (int i = 1; i < a.length; i++) {
            result = Math.max(result, a[i]);
        }
        return result;
    }

    /**
     * Adds d to every element in place; null is left alone.
     */
    public static void addToAll(float[] a, float d) {
        if (a == null) {
            return;
        }
        for (int i = 0; i < a.length; i++) {
            // Changes the caller's array; rotateAngles is the form that returns a new one.
            a[i] += d;
        }
    }

    /**
     * Multiplies every element by f in place; null is left alone.
     */
    public static void multiplyAll(float[] a, float f) {
        if (a == null) {
            return;
        }
        for (int i = 0; i < a.length; i++) {
            // In place like addToAll, so every holder of this array sees the scaled values.
            a[i] *= f;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // New filled arrays: (value, length)

    public static int[] filledInts(int value, int n) {
        // Value first, then length: filledInts(-1, 3) gives {-1, -1, -1}. A negative n throws
        // NegativeArraySizeException.
        int[] result = new int[n];
        Arrays.fill(result, value);
        return result;
    }

    /**
     * Same as filledInts(value, n).
     */
    public static int[] filledIntArray(int value, int n) {
        return filledInts(value, n);
    }

    /**
     * Int overload; filledArray(boolean, int) is the boolean form.
     */
    public static int[] filledArray(int value, int n) {
        return filledInts(value, n);
    }

    public static int[] newArray(int value, int n) {
        return filledInts(value, n);
    }

    public static boolean[] filledBooleans(boolean value, int n) {
        // Same argument order as filledInts: value first, then length.
        boolean[] result = new boolean[n];
        Arrays.fill(result, value);
        return result;
    }

    public static boolean[] filledArray(boolean value, int n) {
        return filledBooleans(value, n);
    }

    public static boolean[] filledBooleanArray(boolean value, int n) {
        return filledBooleans(value, n);
    }

    public static boolean[] newBooleanArray(boolean value, int n) {
        return filledBooleans(value, n);
    }

    public static boolean[] newFlags(boolean value, int n) {
        return filledBooleans(value, n);
    }

    public static boolean[] filled(boolean value, int n) {
        return filledBooleans(value, n);
    }

    public static float[] constantArray(float value, int n) {
        // Float form of filledInts; newFloatArray is the same call.
        float[] result = new float[n];
        Arrays.fill(result, value);
        return result;
    }

    public static float[] newFloatArray(float value, int n) {
        return constantArray(value, n);
    }

    // ---------------------------------------------------------------------------------------------
    // Copies: always a new array, and null gives null

    public static int[] copyInts(int[] a) {
        // clone of a primitive array gives a new array, so later writes to either do not reach the
        // other.
        return a == null ? null : a.clone();
    }

    public static int[] copyOf(int[] a) {
        return copyInts(a);
    }

    public static int[] detachedCopy(int[] a) {
        return copyInts(a);
    }

    public static float[] copyFloats(float[] a) {
        return a == null ? null : a.clone();
    }

    public static float[] duplicate(float[] a) {
        return copyFloats(a);
    }

    public static boolean[] copy(boolean[] a) {
        return a == null ? null : a.clone();
    }

    public static boolean[] copyArray(boolean[] a) {
        return copy(a);
    }

    public static String[] copyStrings(String[] a) {
        // The array is new but the String elements are shared, which is harmless as strings cannot
        // change.
        return a == null ? null : a.clone();
    }

    public static String[] copyOf(String[] a) {
        return copyStrings(a);
    }

    /**
     * Shallow copy: the elements themselves are shared.
     */
    public static Object[] copyObjects(Object[] a) {
        return a == null ? null : a.clone();
    }

    // ---------------------------------------------------------------------------------------------
    // Resize: always a fresh array of length n; elements past the old length are 0 or false, and
    // null counts as an empty array

    public static int[] resize(int[] a, int n) {
        // Example: resize({1, 2, 3}, 2) gives {1, 2}, resize({1}, 3) gives {1, 0, 0}, and
        // resize(null, 2) gives {0, 0}. The old array is never changed; a negative n throws.
        int[] result = new int[n];
        if (a != null) {
            System.arraycopy(a, 0, result, 0, Math.min(a.length, n));
        }
        return result;
    }

    public static int[] resizeInts(int[] a, int n) {
        return resize(a, n);
    }

    public static float[] resize(float[] a, int n) {
        // Same rules as the int version; extra slots are 0.0.
        float[] result = new float[n];
        if (a != null) {
            System.arraycopy(a, 0, result, 0, Math.min(a.length, n));
        }
        return result;
    }

    /**
     * Same as resize, so it also grows the array when n is larger than its length.
     */
    public static float[] truncate(float[] a, int n) {
        return resize(a, n);
    }

    public static boolean[] resize(boolean[] a, int n) {
        boolean[] result = new boolean[n];
        if (a != null) {
            System.arraycopy(a, 0, result, 0, Math.min(a.length, n));
        }
        return result;
    }

    public static boolean[] resizeArray(boolean[] a, int n) {
        return resize(a, n);
    }

    // ---------------------------------------------------------------------------------------------
    // Lengths that accept null as 0

    public static int length(int[] a) {
        // Lets loops such as countTrue and indexOf run zero times on null instead of throwing.
        return a == null ? 0 : a.length;
    }

    public static int count(int[] a) {
        return length(a);
    }

    public static int count(float[] a) {
        return a == null ? 0 : a.length;
    }

    public static int safeSize(float[] a) {
        return count(a);
    }

    public static int arrayLength(float[] a) {
        return count(a);
    }

    public static int length(boolean[] a) {
        return a == null ? 0 : a.length;
    }

    public static int safeLength(boolean[] a) {
        return length(a);
    }

    public static int sizeOf(boolean[] a) {
        return length(a);
    }

    public static int length(View[] a) {
        return a == null ? 0 : a.length;
    }

    /**
     * Number of true entries; 0 for null.
     */
    public static int countTrue(boolean[] a) {
        int result = 0;
        // length(a) is 0 for null, so the body never touches a null array.
        for (int i = 0; i < length(a); i++) {
            if (a[i]) {
                result++;
            }
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Element operations; all but swap return a new array

    /**
     * Returns a with v added at the end; null gives {v}.
     */
    public static int[] append(int[] a, int v) {
        // count(a) is 0 for null, so resize makes a one-slot array there. Example: append({4, 5},
        // 6) gives {4, 5, 6}. Each call copies the whole array.
        int[] result = resize(a, count(a) + 1);
        result[result.length - 1] = v;
        return result;
    }

    public static float[] append(float[] a, float v) {
        float[] result = resize(a, count(a) + 1);
        result[result.length - 1] = v;
        return result;
    }

    /**
     * Returns a without the element at position pos, the others keeping their order.
     */
    public static int[] removeAt(int[] a, int pos) {
        // a must be non-null and pos from 0 to a.length - 1; otherwise arraycopy or the negative
        // size throws. Example: removeAt({5, 6, 7}, 1) gives {5, 7}: first the elements before
        // pos, then those after it shifted one place left.
        int[] result = new int[a.length - 1];
        System.arraycopy(a, 0, result, 0, pos);
        System.arraycopy(a, pos + 1, result, pos, a.length - pos - 1);
        return result;
    }

    public static int[] removeIndex(int[] a, int pos) {
        return removeAt(a, pos);
    }

    public static float[] removeAt(float[] a, int pos) {
        // Same steps as the int version.
        float[] result = new float[a.length - 1];
        System.arraycopy(a, 0, result, 0, pos);
        System.arraycopy(a, pos + 1, result, pos, a.length - pos - 1);
        return result;
    }

    /**
     * Position of the first v in a, or -1; null gives -1.
     */
    public static int indexOf(int v, int[] a) {
        // Linear scan, so the first of several equal values wins: indexOf(2, {2, 7, 2}) is 0.
        for (int i = 0; i < length(a); i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the first element equal to v, or -1; null gives -1.
     */
    public static int indexOf(String v, String[] a) {
        if (a == null) {
            return -1;
        }
        for (int i = 0; i < a.length; i++) {
            // A null v matches a null element; otherwise equals compares contents, not identity.
            if (v == null ? a[i] == null : v.equals(a[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Exchanges a[i] and a[j] in place.
     */
    public static void swap(int[] a, int i, int j) {
        // Both indices must be valid; i equal to j leaves the array unchanged.
        int t = a[i];
        a[i] = a[j];
        a[j] = t;
    }

    // ---------------------------------------------------------------------------------------------
    // Sorting, ascending

    /**
     * Sorts in place; null is left alone.
     */
    public static void sort(int[] a) {
        if (a != null) {
            Arrays.sort(a);
        }
    }

    /**
     * Sorts in place and returns the same array.
     */
    public static float[] sortFloats(float[] a) {
        if (a != null) {
            // Arrays.sort on floats puts -0.0 before 0.0 and NaN after every number.
            Arrays.sort(a);
        }
        // Returning a lets the call be used inline, but no copy is made.
        return a;
    }

    /**
     * Positions of a in ascending order of value; equal values keep their order.
     */
    public static int[] sortedIndices(final float[] a) {
        // Example: {3, 1, 2} gives {1, 2, 0}, the position of the smallest value first.
        // Float.compare orders NaN last. a must not be null.
        return sortPermutation(a.length, new Comparator<Integer>() {
            public int compare(Integer i, Integer j) {
                return Float.compare(a[i.intValue()], a[j.intValue()]);
            }
        });
    }

    public static int[] sortedIndices(final int[] a) {
        return sortPermutation(a.length, new Comparator<Integer>() {
            public int compare(Integer i, Integer j) {
                int x = a[i.intValue()], y = a[j.intValue()];
                // Explicit comparison instead of x - y, which would overflow for values far apart,
                // such as Integer.MIN_VALUE against 1.
                return x < y ? -1 : (x == y ? 0 : 1);
            }
        });
    }

    /**
     * Positions of a in ascending compareTo order; equal strings keep their order.
     */
    public static int[] sortIndices(final String[] a) {
        return sortPermutation(a.length, new Comparator<Integer>() {
            public int compare(Integer i, Integer j) {
                // compareTo orders by UTF-16 code units, so upper case letters come before lower
                // case; a null element throws.
                return a[i.intValue()].compareTo(a[j.intValue()]);
            }
        });
    }

    /**
     * Stable sort of the positions 0..n-1 with the given order.
     */
    private static int[] sortPermutation(int n, Comparator<Integer> order) {
        // Positions are boxed because Arrays.sort takes a Comparator only for object arrays.
        Integer[] positions = new Integer[n];
        for (int i = 0; i < n; i++) {
            positions[i] = Integer.valueOf(i);
        }
        // Arrays.sort on objects is a stable merge sort.
        Arrays.sort(positions, order);
        // Unboxed into a fresh int array for the callers.
        int[] result = new int[n];
        for (int i = 0; i < n; i++) {
            result[i] = positions[i].intValue();
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // Conversions and strings

    /**
     * The list's elements, which must be strings, as an array.
     */
    public static String[] toStringArray(ArrayList<?> list) {
        // A non-String element throws ClassCastException; null elements stay null.
        String[] result = new String[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) list.get(i);
        }
        return result;
    }

    /**
     * The list's elements, which must be Booleans, as an array.
     */
    public static boolean[] toBooleanArray(ArrayList<?> list) {
        boolean[] result = new boolean[list.size()];
        for (int i = 0; i < result.length; i++) {
            // A null element throws NullPointerException when it is unboxed.
            result[i] = ((Boolean) list.get(i)).booleanValue();
        }
        return result;
    }

    /**
     * Comma separated values, as FloatList.toString writes them: "1,2,3", and "{null}" for null.
     */
    public static String joinInts(int[] a) {
        // Null gives the marker text rather than the word null; an empty array gives an empty
        // string.
        if (a == null) {
            return "{null}";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                result.append(',');
            }
            result.append(a[i]);
        }
        return result.toString();
    }

    public static String arrayToString(int[] a) {
        return joinInts(a);
    }

    /**
     * Splits s at every c (a plain character, not a pattern), keeping empty pieces: "a||b" gives
     * {"a", "", "b"}, and s without c gives {s}.
     */
    public static String[] split(String s, char c) {
        ArrayList<String> pieces = new ArrayList<String>();
        int start = 0;
        // indexOf from start finds the next separator; each piece ends just before it and the next
        // begins after it. A trailing c yields a final empty piece: "a|" gives {"a", ""}. s must
        // not be null.
        for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, start)) {
            pieces.add(s.substring(start, i));
            start = i + 1;
        }
        pieces.add(s.substring(start));
        return pieces.toArray(new String[pieces.size()]);
    }

    /**
     * The integer written in s (surrounding blanks allowed), or def when s is null or no integer.
     */
    public static int parseInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            // trim lets " 42 " give 42; "4.2", "" and values beyond the int range throw
            // NumberFormatException and so give def.
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e) {
            return def;
        }
    }

    public static int parseIntOr(String s, int def) {
        return parseInt(s, def);
    }

    /**
     * v right-aligned in a field of width w; a wider number is never cut: padInt(12, 3) is " 12".
     */
    public static String padInt(int v, int w) {
        String s = Integer.toString(v);
        // padChar returns "" for a non-positive count, so a number wider than w is returned whole.
        // Example: padInt(-5, 4) gives "  -5".
        return padChar(' ', w - s.length()) + s;
    }

    /**
     * n copies of c, and "" when n is 0 or less.
     */
    public static String padChar(char c, int n) {
        if (n <= 0) {
            return "";
        }
        char[] result = new char[n];
        Arrays.fill(result, c);
        return new String(result);
    }

    // ---------------------------------------------------------------------------------------------
    // String tests

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True for a string of at least one character.
     */
    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean notEmpty(String s) {
        return isNotEmpty(s);
    }

    /**
     * True for a string with some text other than blanks.
     */
    public static boolean notBlank(String s) {
        // trim strips every character up to the space, control characters included, so a string of
        // only tabs and newlines is blank.
        return s != null && s.trim().length() > 0;
    }

    /**
     * True for the action label of the tutorial's last step, "End".
     */
    public static boolean isEndAction(String action) {
        // Exact, case-sensitive match; null gives false.
        return "End".equals(action);
    }

    // ---------------------------------------------------------------------------------------------
    // Molecules

    /**
     * Moves every atom by (dx, dy), in place.
     */
    public static void translate(Molecule m, float dx, float dy) {
        // Atoms are numbered 1 to numAtoms, so the loop is one-based.
        for (int i = 1; i <= m.numAtoms(); i++) {
            m.setPosition(i, m.atomX(i) + dx, m.atomY(i) + dy);
        }
    }

    /**
     * Turns every atom counter-clockwise by angle a about (cx, cy), in place.
     */
    public static void rotate(Molecule m, float cx, float cy, float a) {
        // Sine and cosine are worked out once for all atoms.
        float cos = (float) Math.cos(a);
        float sin = (float) Math.sin(a);
        for (int i = 1; i <= m.numAtoms(); i++) {
            float x = m.atomX(i) - cx;
            float y = m.atomY(i) - cy;
            // Standard rotation of the offset from the centre. Example: atom (1, 0), centre (0,
            // 0), a = pi/2 gives about (0, 1).
            m.setPosition(i, cx + x * cos - y * sin, cy + x * sin + y * cos);
        }
    }

    /**
     * x coordinates of the atoms; element i-1 belongs to atom i.
     */
    public static float[] xCoords(Molecule m) {
        // Index shift: atom numbers start at 1, array positions at 0.
        float[] result = new float[m.numAtoms()];
        for (int i = 1; i <= result.length; i++) {
            result[i - 1] = m.atomX(i);
        }
        return result;
    }

    public static float[] getXs(Molecule m) {
        return xCoords(m);
    }

    /**
     * y coordinates of the atoms; element i-1 belongs to atom i.
     */
    public static float[] yCoords(Molecule m) {
        float[] result = new float[m.numAtoms()];
        for (int i = 1; i <= result.length; i++) {
            result[i - 1] = m.atomY(i);
        }
        return result;
    }

    public static float[] getYs(Molecule m) {
        return yCoords(m);
    }

    /**
     * Mirrors the molecule in place about the vertical line through its centre. Atom and bond
     * numbers and bond types are kept.
     */
    public static void flipHorizontally(Molecule m) {
        // Taken once, before any atom moves, so every atom mirrors about the same line x = (minX +
        // maxX) / 2. Example: minX 0 and maxX 4 send an atom at x = 1 to x = 3.
        float twiceCentre = m.minX() + m.maxX();
        for (int i = 1; i <= m.numAtoms(); i++) {
            m.setPosition(i, twiceCentre - m.atomX(i), m.atomY(i));
        }
    }

    /**
     * True when both have the same atom and bond counts and every atom of a has an atom of the
     * same element in b within 0.1, whatever the numbering.
     */
    public static boolean sameMolecule(Molecule a, Molecule b) {
        if (a == null || b == null) {
            // Two nulls count as the same; one null against a molecule does not.
            return a == b;
        }
        if (a.numAtoms() != b.numAtoms() || a.numBonds() != b.numBonds()) {
            return false;
        }
        // Squared distances are compared, 0.1 * 0.1 = 0.01, which avoids a square root per pair.
        float limit = SAME_RADIUS * SAME_RADIUS;
        for (int i = 1; i <= a.numAtoms(); i++) {
            boolean found = false;
            // The search stops at the first match for atom i; matched atoms of b are not set
            // aside, so one atom of b can pair with several of a, and bonds are only compared by
            // count.
            for (int j = 1; j <= b.numAtoms() && !found; j++) {
                float dx = a.atomX(i) - b.atomX(j);
                float dy = a.atomY(i) - b.atomY(j);
                found = dx * dx + dy * dy <= limit && a.atomElement(i).equals(b.atomElement(j));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * The atom nearest to (x, y) if it lies within 0.2, else 0.
     */
    public static int nearestAtom(Molecule m, float x, float y) {
        if (m == null) {
            return 0;
        }
        int best = 0;
        // Starting from the square of the radius means only atoms within 0.2 can win. Each winner
        // tightens the bound, and <= lets a later atom at the same distance replace an earlier
        // one. Example: atoms at distances 0.1 and 0.05 give the second, with bestSq 0.0025.
        float bestSq = ATOM_RADIUS * ATOM_RADIUS;
        for (int i = 1; i <= m.numAtoms(); i++) {
            float dx = m.atomX(i) - x;
            float dy = m.atomY(i) - y;
            float dsq = dx * dx + dy * dy;
            if (dsq <= bestSq) {
                best = i;
                bestSq = dsq;
            }
        }
        return best;
    }

    public static int atomAt(Molecule m, float x, float y) {
        return nearestAtom(m, x, y);
    }

    /**
     * How crowded the point (x, y) is: the sum over all atoms of 1/(d*d + 0.001), so higher means
     * more crowded.
     */
    public static float crowdingAt(Molecule m, float x, float y) {
        float result = 0;
        for (int i = 1; i <= m.numAtoms(); i++) {
            float dx = m.atomX(i) - x;
            float dy = m.atomY(i) - y;
            // The 0.001 keeps the sum finite when the point sits on an atom, which adds 1000; an
            // atom 1 away adds about 0.999 and one 10 away about 0.01.
            result += 1 / (dx * dx + dy * dy + 0.001f);
        }
        return result;
    }

    public static float positionScore(Molecule m, float x, float y) {
        return crowdingAt(m, x, y);
    }

    /**
     * Direction from atom to each of nbrs, in the order given.
     */
    public static float[] neighbourAngles(Molecule m, int atom, int[] nbrs) {
        float[] result = new float[nbrs.length];
        for (int i = 0; i < nbrs.length; i++) {
            // Math.atan2 takes dy first; each angle is in [-pi, pi], measured from the positive x
            // axis with y up.
            result[i] = atan2(m.atomY(nbrs[i]) - m.atomY(atom), m.atomX(nbrs[i]) - m.atomX(atom));
        }
        return result;
    }

    /**
     * Makes sure m has a bond from a to b, adding it in place with the given order and type when
     * missing (an existing bond is left as it is). Returns the bond's number, or 0 when a equals b.
     */
    public static int ensureBond(Molecule m, int a, int b, int order, int type) {
        if (a == b) {
            return 0;
        }
        // A 0 from bondIndex means no bond; replaceBond then adds one, and the second lookup
        // returns its number.
        if (m.bondIndex(a, b) == 0) {
            m.replaceBond(a, b, order, type);
        }
        return m.bondIndex(a, b);
    }

    /**
     * No atom property marks an atom fixed, so every atom is free to change.
     */
    public static boolean isFixed(Molecule m, int atom) {
        return false;
    }

    public static boolean isAtomFixed(Molecule m, int atom) {
        return isFixed(m, atom);
    }

    /**
     * True when atom i is an inline abbreviation that carries its expansion.
     */
    public static boolean atomNeedsExpansion(Molecule m, int i) {
        return expansionOf(m, i) != null;
    }

    /**
     * The stored fragment of an abbreviation atom, or null when there is none or it is empty.
     */
    private static Molecule expansionOf(Molecule m, int i) {
        Molecule fragment = m.atomExpansion(i);
        // An empty fragment counts as no expansion, so expandAtoms never copies a fragment without
        // an atom 1.
        return fragment == null || fragment.numAtoms() == 0 ? null : fragment;
    }

    /**
     * Replaces in place every abbreviation atom by its fragment, nested ones included. The fragment
     * is moved so its atom 1 sits where the abbreviation was, the abbreviation's bonds are moved
     * onto that atom, and the abbreviation atom is then removed. Fragment atoms are appended, so
     * atoms other than the abbreviations keep their order. The flag changes nothing.
     */
    public static void expandAtoms(Molecule m, boolean flag) {
        // Passes repeat until one finds nothing, because a spliced fragment may itself hold
        // abbreviation atoms.
        boolean expanded = true;
        while (expanded) {
            expanded = false;
            // Counting down: removing atom a renumbers only atoms above it, so the lower atoms
            // still to visit keep their numbers. Fragment atoms appended in this pass are checked
            // on the next pass.
            for (int a = m.numAtoms(); a >= 1; a--) {
                Molecule fragment = expansionOf(m, a);
                if (fragment == null) {
                    continue;
                }
                // Works on a copy so translating does not move the fragment stored on the atom.
                Molecule piece = fragment.copy();
                // Shifts the copy so its atom 1 lands on atom a. Example: a at (2, 3) and fragment
                // atom 1 at (0, 0) moves the fragment by (2, 3).
                translate(piece, m.atomX(a) - piece.atomX(1), m.atomY(a) - piece.atomY(1));
                // Number that fragment atom 1 takes once appended, read before copyFrom changes
                // numAtoms.
                int anchor = m.numAtoms() + 1;
                m.copyFrom(piece);
                // The bond list is copied before its bonds are rewired, so the loop walks a list
                // that the edits cannot change under it.
                int[] bonds = copyInts(m.atomBonds(a));
                for (int k = 0; k < bonds.length; k++) {
                    // Both ends are checked on their own, so whichever end is a is moved to the
                    // anchor.
                    if (m.bondFrom(bonds[k]) == a) {
                        m.setBondAtom1(bonds[k], anchor);
                    }
                    if (m.bondTo(bonds[k]) == a) {
                        m.setBondAtom2(bonds[k], anchor);
                    }
                }
                // Removed last, once no bond in a's list still names it.
                m.removeAtom(a);
                expanded = true;
            }
        }
    }

    /**
     * Sum of the atomic masses plus the attached hydrogens, with abbreviations expanded first.
     * Atoms that are not elements weigh nothing.
     */
    public static double molecularWeight(Molecule m) {
        if (m == null) {
            return 0;
        }
        // Expansion happens on m.copy(), and only when some atom needs it, so the caller's
        // molecule is not expanded.
        for (int i = 1; i <= m.numAtoms(); i++) {
            if (atomNeedsExpansion(m, i)) {
                m = m.copy();
                expandAtoms(m, false);
                break;
            }
        }
        double result = 0;
        for (int i = 1; i <= m.numAtoms(); i++) {
            int z = m.atomicNumber(i);
            // Atomic numbers of 0 or below, or past the end of the mass table, add no mass; the
            // index is the atomic number, so entry 1 is hydrogen.
            if (z > 0 && z < PeriodicTable.atomicMasses.length) {
                result += PeriodicTable.atomicMasses[z];
            }
            // Attached hydrogens count for every atom, element or not. Example: an atom with z = 6
            // and 3 hydrogens adds atomicMasses[6] + 3 * atomicMasses[1].
            result += m.atomHydrogens(i) * PeriodicTable.atomicMasses[1];
        }
        return result;
    }

    /**
     * True for no molecule or a molecule without atoms.
     */
    public static boolean isBlank(Molecule m) {
        return m == null || m.numAtoms() == 0;
    }

    public static boolean hasContent(Molecule m) {
        return !isBlank(m);
    }

    /**
     * Removes, in place, bonds from an atom to itself and every bond after the first between the
     * same two atoms. Atoms are never added, moved or renumbered.
     */
    public static void normalizeMolecule(Molecule m) {
        // Counting down keeps the lower bonds, the only ones isBadBond compares against, unchanged
        // by a removal. Example: bonds 1 (1-2), 2 (2-1), 3 (3-3) lose 3 as a self bond and 2 as a
        // repeat of 1.
        for (int b = m.numBonds(); b >= 1; b--) {
            if (isBadBond(m, b)) {
                m.removeBond(b);
            }
        }
    }

    /**
     * A cleaned copy of m (see normalizeMolecule), or null when m needs no change.
     */
    public static Molecule normalize(Molecule m) {
        if (m == null) {
            return null;
        }
        // The scan stops at the first bad bond; only then is a copy made and cleaned, so null
        // means m passed without change.
        for (int b = 1; b <= m.numBonds(); b++) {
            if (isBadBond(m, b)) {
                Molecule result = m.copy();
                normalizeMolecule(result);
                return result;
            }
        }
        return null;
    }

    /**
     * True for a bond to its own atom, or one joining the same atoms as a lower numbered bond.
     */
    private static boolean isBadBond(Molecule m, int b) {
        int from = m.bondFrom(b), to = m.bondTo(b);
        if (from == to) {
            return true;
        }
        // Direction is ignored: a bond 2-1 repeats an earlier 1-2. Each bond is checked against
        // all lower ones, so the work grows with the square of the bond count.
        for (int c = 1; c < b; c++) {
            int f = m.bondFrom(c), t = m.bondTo(c);
            if ((f == from && t == to) || (f == to && t == from)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the molecule's native text and closes the writer.
     */
    public static void writeMolecule(FileWriter w, Molecule m) throws IOException {
        // The finally closes w even when write throws; a null m writes nothing but still closes
        // the writer.
        try {
            if (m != null) {
                w.write(m.toString());
            }
        }
        finally {
            w.close();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Datasheet text (.ds): "DS 1", then name, description, column and note lines, then "row"
    // entries with one cell entry per column, then "end". Fields are tab separated and escaped.

    /**
     * Reads a datasheet from UTF-8 bytes and closes the stream.
     */
    public static MemoryTable readTable(InputStream in) throws IOException {
        // Decoding as UTF-8 matches the encoding writeTable uses; closing the BufferedReader
        // closes in as well.
        return readTable(new BufferedReader(new InputStreamReader(in, "UTF-8")));
    }

    /**
     * Reads a datasheet and closes the reader. Malformed text throws an IOException that names
     * the line.
     */
    public static MemoryTable readTable(BufferedReader in) throws IOException {
        // The finally closes in on every path, errors included.
        try {
            MemoryTable table = new MemoryTable();
            // Set by the first non-blank, non-comment line, which must be the header.
            boolean header = false;
            boolean ended = false;
            // The open row, and the column its next cell entry belongs to; -1 before the first row.
            int row = -1;
            int col = 0;
            // Counts every physical line, molecule lines included, so error messages point at the
            // right line.
            int lineNo = 0;
            String line;
            while (!ended && (line = in.readLine()) != null) {
                lineNo++;
                String trimmed = line.trim();
                // Blank lines and lines starting with # are skipped anywhere outside a molecule
                // block.
                if (trimmed.length() == 0 || trimmed.startsWith("#")) {
                    continue;
                }
                if (!header) {
                    if (!trimmed.equals("DS 1")) {
                        throw badLine(lineNo, "expected the header \"DS 1\"");
                    }
                    header = true;
                    continue;
                }
                String[] fields = split(line, '\t');
                // A one-field line is matched trimmed, so a row line with trailing blanks still
                // counts; with more fields the key is the raw first field and must match exactly.
                String key = fields.length == 1 ? trimmed : fields[0];

                // While a row is open and has cells still to come, every line is read as that
                // column's cell, so row and end are only recognised after all columns of the row
                // are filled. Example: with two columns, row, cell, null, row is a full row
                // followed by a new one, while row, cell, end throws.
                if (row >= 0 && col < table.getColumnCount()) {
                    int type = table.getColumnType(col);
                    // null fits any column type and stores a null cell.
                    if (key.equals("null") && fields.length == 1) {
                        table.setObject(row, col, null);
                    }
                    else if (key.equals("molecule") && fields.length == 1 && type == 1) {
                        // Raw lines are collected through the !End line, which is kept in the text
                        // handed to Molecule.parse; blank and # lines inside are kept too.
                        StringBuilder text = new StringBuilder();
                        int start = lineNo;
                        boolean complete = false;
                        while (!complete && (line = in.readLine()) != null) {
                            lineNo++;
                            text.append(line).append('\n');
                            complete = line.trim().equals("!End");
                        }
                        if (!complete) {
                            throw badLine(start, "molecule without its !End line");
                        }
                        Molecule m = Molecule.parse(text.toString());
                        if (m == null) {
                            throw badLine(start, "unreadable molecule");
                        }
                        table.setObject(row, col, m);
                    }
                    else if (key.equals("cell") && fields.length == 2 && type >= 2 && type <= 6) {
                        // Type 1 columns take only molecule or null entries, types 2 to 6 only
                        // cell or null.
                        table.setObject(row, col, parseCell(type, unescape(fields[1], lineNo), lineNo));
                    }
                    else {
                        throw badLine(lineNo, "expected a cell of column " + (col + 1) + " (type " + type + ")");
                    }
                    // Advanced after each stored cell; once it reaches the column count the row is
                    // complete.
                    col++;
                }
                else if (key.equals("row") && fields.length == 1) {
                    // addRow's return value is the row the following cells fill.
                    row = table.addRow();
                    col = 0;
                }
                else if (key.equals("end") && fields.length == 1) {
                    // Stops the loop; any text after end is not read.
                    ended = true;
                }
                else if (row >= 0) {
                    // Header entries are allowed only before the first row, so columns cannot be
                    // added once rows exist.
                    throw badLine(lineNo, "unexpected entry after the first row");
                }
                else if (key.equals("name") && fields.length == 2) {
                    String name = unescape(fields[1], lineNo);
                    // A \N name is stored as an empty string rather than null.
                    table.setName(name == null ? "" : name);
                }
                else if (key.equals("description") && fields.length == 2) {
                    table.setDescription(unescape(fields[1], lineNo));
                }
                else if (key.equals("column") && fields.length == 4) {
                    // A type that is not a number parses as 0 and is rejected with the others
                    // outside 1 to 6.
                    int type = parseInt(fields[1], 0);
                    if (type < 1 || type > 6) {
                        throw badLine(lineNo, "unknown column type " + fields[1]);
                    }
                    table.addColumn(unescape(fields[2], lineNo), type, unescape(fields[3], lineNo));
                }
                else if (key.equals("note") && fields.length == 4) {
                    table.addNote(unescape(fields[1], lineNo), unescape(fields[2], lineNo),
                                  unescape(fields[3], lineNo));
                }
                else {
                    throw badLine(lineNo, "unknown entry");
                }
            }
            // Reached for input with only blank or comment lines.
            if (!header) {
                throw new IOException("Datasheet: no \"DS 1\" header");
            }
            if (!ended) {
                throw badLine(lineNo, "text ends without the end line");
            }
            return table;
        }
        finally {
            in.close();
        }
    }

    /**
     * The value of a cell entry of a column of type 2 to 6.
     */
    private static Object parseCell(int type, String text, int lineNo) throws IOException {
        // Types 2 and 6 keep the text exactly, blanks included; a \N cell stores null.
        if (type == 2 || type == 6) {
            return text;
        }
        // RuntimeException catches both NumberFormatException and the NullPointerException from a
        // \N cell in a number column.
        try {
            if (type == 3) {
                return Integer.valueOf(text.trim());
            }
            if (type == 4) {
                return Double.valueOf(text.trim());
            }
        }
        catch (RuntimeException e) {
            throw badLine(lineNo, "not a number: " + text);
        }
        // Type 5 accepts only lower case true and false, with no trimming; \N and any other text
        // are errors.
        if ("true".equals(text)) {
            return Boolean.TRUE;
        }
        if ("false".equals(text)) {
            return Boolean.FALSE;
        }
        throw badLine(lineNo, "not true or false: " + text);
    }

    /**
     * Returned, not thrown, so callers write throw badLine(...) and the compiler sees that the
     * statement ends the path.
     */
    private static IOException badLine(int lineNo, String message) {
        return new IOException("Datasheet line " + lineNo + ": " + message);
    }

    /**
     * Writes all of the table in the .ds text, UTF-8. The stream is flushed but left open.
     */
    public static void writeTable(FileOutputStream out, Table table) throws IOException {
        // The writer buffers; the final flush pushes everything into out, which stays open because
        // w is never closed.
        BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
        w.write("DS 1\n");
        w.write("name\t" + escape(table.getName()) + "\n");
        w.write("description\t" + escape(table.getDescription()) + "\n");
        int cols = table.getColumnCount();
        for (int col = 0; col < cols; col++) {
            // One field per table property, each escaped so no tab or newline inside a value can
            // break the line.
            w.write("column\t" + table.getColumnType(col) + "\t" + escape(table.getColumnName(col))
                    + "\t" + escape(table.getColumnUnit(col)) + "\n");
        }
        for (int i = 0; i < table.getNoteCount(); i++) {
            w.write("note\t" + escape(table.getNoteName(i)) + "\t" + escape(table.getNoteText(i))
                    + "\t" + escape(table.getNoteValue(i)) + "\n");
        }
        for (int row = 0; row < table.getRowCount(); row++) {
            w.write("row\n");
            for (int col = 0; col < cols; col++) {
                int type = table.getColumnType(col);
                Molecule m = null;
                String text = null;
                // Null cells, a type 1 cell whose structure is null, and types outside 1 to 6
                // leave both m and text null and become a null entry.
                if (!table.isNull(row, col)) {
                    if (type == 1) {
                        m = table.getStructure(row, col);
                    }
                    else if (type == 2) {
                        text = table.getCellText(row, col);
                    }
                    else if (type == 3) {
                        // Integer.toString and Double.toString produce text that Integer.valueOf
                        // and Double.valueOf in parseCell read back, NaN and Infinity included.
                        text = Integer.toString(table.getInt(row, col));
                    }
                    else if (type == 4) {
                        text = Double.toString(table.getDouble(row, col));
                    }
                    else if (type == 5) {
                        text = table.getBoolean(row, col) ? "true" : "false";
                    }
                    else if (type == 6) {
                        text = table.getCellString(row, col);
                    }
                }
                if (m != null) {
                    String el = m.toString();
                    // The entry runs through the !End line, so nothing may trail it.
                    int end = el.length();
                    while (end > 0 && Character.isWhitespace(el.charAt(end - 1))) {
                        end--;
                    }
                    // molecule on its own line, then the molecule text, matching the block
                    // readTable collects.
                    w.write("molecule\n" + el.substring(0, end) + "\n");
                }
                else if (text != null) {
                    w.write("cell\t" + escape(text) + "\n");
                }
                else {
                    w.write("null\n");
                }
            }
        }
        // The end line lets readTable tell a complete text from a cut one.
        w.write("end\n");
        w.flush();
    }

    /**
     * Field escape of the .ds text: backslash, tab, newline and return become \\, \t, \n and \r,
     * and null becomes \N.
     */
    private static String escape(String s) {
        // \N cannot clash with real text: an actual backslash-N string escapes to a doubled
        // backslash and N, which unescape reads back as the two characters backslash and N, not
        // null.
        if (s == null) {
            return "\\N";
        }
        StringBuilder result = new StringBuilder(s.length());
        // Each character is handled once, so the order of the tests does not matter. Example: a,
        // tab, b becomes a, backslash, t, b, four characters in all.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                result.append("\\\\");
            }
            else if (c == '\t') {
                result.append("\\t");
            }
            else if (c == '\n') {
                result.append("\\n");
            }
            else if (c == '\r') {
                result.append("\\r");
            }
            else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static String unescape(String s, int lineNo) throws IOException {
        // Only the whole field \N means null; \N inside a longer field is an escape error, since N
        // is not a known escape letter.
        if (s.equals("\\N")) {
            return null;
        }
        StringBuilder result = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                result.append(c);
                continue;
            }
            // Steps i past the escape letter; a lone backslash at the end gives 0, which falls
            // into the error branch.
            char next = ++i < s.length() ? s.charAt(i) : 0;
            if (next == '\\') {
                result.append('\\');
            }
            else if (next == 't') {
                result.append('\t');
            }
            else if (next == 'n') {
                result.append('\n');
            }
            else if (next == 'r') {
                result.append('\r');
            }
            else {
                // Any other letter after a backslash rejects the whole field.
                throw badLine(lineNo, "bad escape in " + s);
            }
        }
        return result.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Logging: never throws, since it runs on error paths

    public static void logError(String message) {
        // Routes through the two-argument form so both share one guarded call.
        logError(message, null);
    }

    public static void logError(String message, Throwable t) {
        try {
            if (t == null) {
                // Log.e with a throwable also logs its stack trace.
                Log.e(TAG, message);
            }
            else {
                Log.e(TAG, message, t);
            }
        }
        catch (Throwable ignored) {
            // No Android log, as in a plain JVM; the message is dropped.
        }
    }

    public static void logWarning(String message) {
        try {
            // Warning level, with the same guard as logError.
            Log.w(TAG, message);
        }
        catch (Throwable ignored) {
            // No Android log; the message is dropped.
        }
    }

    public static void log(String message) {
        try {
            // Debug level, with the same guard as logError.
            Log.d(TAG, message);
        }
        catch (Throwable ignored) {
            // No Android log; the message is dropped.
        }
    }

}
