package com.ralrevio.common.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * ArrayList whose get returns null for an out-of-range index instead of throwing. A null result
 * can therefore mean either a stored null or a bad index.
 */
public class Array<T> extends ArrayList<T> {
   
    private static final long serialVersionUID = 1L;

    public Array() {
    }

    public Array(@NonNull Iterator<T> tIterator) {
        while (tIterator.hasNext())
            add(tIterator.next());
    }

    public Array(@NonNull Collection<T> collection) {
        super(collection);
    }

    public Array(@NonNull SparseArray<T> arr) {
        addAll(arr);
    }

    public Array(@NonNull T[] arr) {
        addAll(arr);
    }

    public Array<T> addAll(@NonNull SparseArray<T> arr) {
        for (int i = 0; i < arr.size(); ++i)
            add(arr.valueAt(i));
        return this;
    }

    public Array<T> addAll(@NonNull T[] arr) {
        for (T t : arr)
            add(t);
        return this;
    }

    /**
     * Safe way to get an element using a position. If the index is out of range, 'null' is returned.
     * 
     * @param location
     * @return the element at the specified location or 'null'.
     */
    @Override
    @Nullable
    public T get(int location) {
        // Code that needs the usual exception for a bad index should call getOrThrow instead.
        return (location < 0 || location >= size()) ? null : super.get(location);
    }

    @Nullable
    public T getOrThrow(int location) {
        if (location < 0 || location >= size())
            throw new ArrayIndexOutOfBoundsException("Index " + location);
        return super.get(location);
    }

    @Nullable
    public T getFirst() {
        return size() > 0 ? get(0) : null;
    }

    @Nullable
    public T getLast() {
        return getLast(0);
    }

    @Nullable
    public T getLast(int offset) {
        int size = size();
        // The offset counts back from the end: with size 5 and offset 1 this reads index 3. An
        // offset of size or more gives null.
        return size > offset ? get(size - 1 - offset) : null;
    }

    public boolean hasElements() {
        return !isEmpty();
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    /**
     * Removes the first element and returns it.
     * 
     * @return the first element, null if the array is empty.
     */
    @Nullable
    public T popFirst() {
        return isNotEmpty() ? remove(0) : null;
    }

    /**
     * Removes the last element and returns it.
     * 
     * @return the last element, null if the array is empty.
     */
    @Nullable
    public T popLast() {
        return isNotEmpty() ? remove(size() - 1) : null;
    }

    /**
     * Removes every element equal to object, one removal per pass, and each pass scans again from
     * the start. Returns the number removed, or 0 if none matched.
     */
    public int removeAll(T object) {
        int count = 0;

        while (contains(object)) {
            remove(object);
            count++;
        }

        return count;
    }

    /**
     * Sort and keep the duplicates.
     * 
     * @param comparator
     *            can not null
     */
    public void sortKeepDups(@NonNull Comparator<T> comparator) {
        Collections.sort(this, comparator);
    }

    /**
     * Sort and remove the duplicates.
     * 
     * @param comparator
     *            can not null
     */
    public void sortRemoveDups(@NonNull Comparator<T> comparator) {
        // Sorting first puts elements that compare equal next to each other, so only the first of
        // each run is kept. A kept null is never used for comparison, so the element after it is
        // always kept.
        Collections.sort(this, comparator);
        Iterator<T> iterator = iterator();
        T lastT = null;
        while (iterator.hasNext()) {
            T currentT = iterator.next();
            if (lastT != null && comparator.compare(lastT, currentT) == 0)
                iterator.remove();
            else
                lastT = currentT;
        }
    }

}
