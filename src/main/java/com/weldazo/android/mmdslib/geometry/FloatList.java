/*
 * Growable float array backed by a plain array and a count of used slots; add grows it in bounded
 * steps, while toArray and trimToSize give arrays holding exactly count elements.
 */
package com.weldazo.android.mmdslib.geometry;

/**
 * Expandable floating point list for accumulating floats and converting them to float arrays.
 */
public final class FloatList {
    private float[] values;
    /**
     * Number of valid entries; slots at or beyond it are spare capacity.
     */
    private int count;

    public FloatList() {
        count = 0;
        values = new float[10];
    }

    private FloatList(FloatList l) {
        values = l.toArray();
        count = values.length;
    }

    public FloatList(float[] initialValues) {
        values = GeometryUtil.duplicate(initialValues);
        count = values.length;
    }

    @Override
    public Object clone() {
        return new FloatList(this);
    }

    public float get(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException("Access index "+ index+" of array with size "+count);
        }
        return values[index];
    }

    public int size() {
        return count;
    }

    public void add(float sample) {
        if (count >= values.length) {
            // Growth is half the count, clamped to 10..1000: 10 elements grow to 20, 100 grow to
            // 150, and 4000 grow to 5000.
            int length = count + Math.min(1000, Math.max(10, count >> 1));
            if (values.length != length) {
                if (length < count) throw new ArrayIndexOutOfBoundsException("Setting capacity to "+length+" when size is "+count);
                values = GeometryUtil.resize(values, length);
            }
        }
        values[count++] = sample;
    }

    public void set(int index, float element) {
        if (index >= count) throw new ArrayIndexOutOfBoundsException("Setting index "+index+" of array with size "+count);
        values[index] = element;
    }

    public void removeAt(int position) {
        if (position >= count) throw new ArrayIndexOutOfBoundsException("Deleting index "+position+" of array with size "+count);
        // Shifts later entries down one slot, so removal costs time proportional to the number of
        // entries after position.
        for (int i = position; i < count-1; i++) values[i] = values[i+1];
        count--;
    }

    public float[] toArray() {
        return GeometryUtil.resize(values, count);
    }

    /**
     * Returns the backing array itself, so writes through set appear in it until it is regrown;
     * the next add must grow it again.
     */
    public float[] trimToSize() {
        if (values.length != count) {
            values = GeometryUtil.resize(values, count);
        }
        return values;
    }

    @Override
    public String toString() {
        String result = "";
        // Shrinks the backing array as a side effect.
        float[] a = trimToSize();
        if (a == null) {
            result = "{null}";
        }
        else {
            for (int i = 0; i < a.length; i++) {
                result += (i > 0 ? "," : "") + a[i];
            }
        }
        return result;
    }

}
