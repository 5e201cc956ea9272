package com.welrotec.mdtlib.database;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * General class for extracting collection of data from cursor.
 *
 * Sequence of work of the object:
 * - check, that count of elements is greater than zero.
 * - first iteration: create a collection of fixed size according to count of elements.
 * - next iterations: add all elements into the collection, one-by-one, while cursor is not over.
 *
 * @param <DataType> type of collection's data elements.
 */
public abstract class ExtractList<DataType> {
    /**
     * Constant for limit, which means, that Cursor must not be limited
     */
    public static final int ALL = -1;

    /**
     * Creates a collection with extracted data from the cursor
     *
     * @param c cursor
     * @param limit maximal number of elements to be extracted
     * @return created collection
     */
    public List<DataType> extract(Cursor c, int limit) {
        final int count = c.getCount();
        List<DataType> data;
        // An empty cursor gives an empty list without moving the cursor.
        if (count <= 0) {
            data = new ArrayList<DataType>(0);
        } else {
            // Capacity is sized to the full count even when a limit is smaller.
            data = new ArrayList<DataType>(count);
            boolean working = c.moveToFirst();
            // A negative limit never reaches zero, so ALL reads every row; limit 0 yields an empty
            // list, limit 2 at most two rows.
            while (working  && (limit != 0)) {
                data.add(create(c));
                working = c.moveToNext();
                limit --;
            }
        }
        return data;
    }

    /**
     * Method for creating each element of the collection inherited from general method.
     *
     * @param c cursor to extract data from current position.
     * @return element of the collection.
     */
    protected abstract DataType create(Cursor c);
}
