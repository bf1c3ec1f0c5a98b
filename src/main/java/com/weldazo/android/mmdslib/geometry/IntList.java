/*
 * Growable int array with the same growth and trimming rules as FloatList, plus bulk append,
 * linear search and clearing.
 */
package com.weldazo.android.mmdslib.geometry;

/**
 * Expandable integer list for accumulating integer values and converting them to int arrays.
 */
public final class IntList {
    private int[] values;
    private int count;

    public IntList() {
        count = 0;
        values = new int[10];
    }

    private IntList(IntList l) {
        // Copies via toArray and takes its length as the count, so the clone's capacity equals its
        // size.
        values = l.toArray();
        count = values.length;
    }

    @Override
    public Object clone() {
        return new IntList(this);
    }

    public int size() {
        return count;
    }

    /**
     * Reallocates only when the requested length differs, and refuses to shrink below the stored
     * count.
     */
    private void ensureCapacity(int length) {
        if (values.length != length) {
            if (length < count) throw new ArrayIndexOutOfBoundsException("Setting capacity to "+length+" when size is "+count);
            values = GeometryUtil.resize(values, length);
        }
    }

    public int get(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException("Access index "+ index+" of array with size "+count);
        }
        return values[index];
    }

    public void add(int sample) {
        if (count >= values.length) {
            // Same growth step as FloatList: count/2, clamped to 10..1000.
            ensureCapacity(count + Math.min(1000, Math.max(10, count >> 1)));
        }
        values[count++] = sample;
    }

    public void addAll(int[] samples) {
        if (samples == null) {
            return;
        }
        // Bulk appends grow to exactly the needed length; with 8 stored, capacity 10 and 5 more,
        // capacity becomes 13.
        if (count + samples.length >= values.length) {
            ensureCapacity(count + samples.length);
        }
        for (int i = 0; i < samples.length; i++) {
            values[count++] = samples[i];
        }
    }

    /**
     * Linear scan returning the first matching position, or -1 when the value is absent or the
     * list is empty.
     */
    public int indexOf(int value) {
        for (int i = 0; i < count; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public void removeAt(int position) {
        if (position >= count) throw new ArrayIndexOutOfBoundsException("Deleting index "+position+" of array with size "+count);
        for (int i = position; i < count-1; i++) {
            values[i] = values[i+1];
        }
        count--;
    }

    public int[] toArray() {
        return GeometryUtil.resize(values, count);
    }

    /**
     * Keeps the backing array, so later adds reuse its capacity.
     */
    public void clear() {
        count = 0;
    }

    public int[] trimToSize() {
        if (values.length != count) {
            values = GeometryUtil.resize(values, count);
        }
        return values;
    }

    public void detach() {
        // Ensures an accurate array size has been allocated before detaching.
        values = GeometryUtil.detachedCopy(trimToSize());
    }

    @Override
    public String toString() {
        // Trims the backing array before formatting it.
        return GeometryUtil.arrayToString(trimToSize());
    }

}
