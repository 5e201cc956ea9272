package com.welrotec.mdtlib.database;

import android.database.Cursor;
import android.util.Log;

import java.text.DateFormat;
import java.util.Date;

/**
 * General class for value retrieving from {@link Cursor}.
 */
public class ExtractValue {
    private static final int INVALID_INDEX = -1;
    /**
     * Cached after the first lookup, so one instance assumes all cursors it sees share the same
     * column layout.
     */
    int _columnIndex = INVALID_INDEX;
    String _columnName;

    /**
     * Create {@link ExtractValue}
     *
     * @param columnName column name, from which the data will be extracted.
     *
     * @throws IllegalArgumentException if {@code columnName} is null.
     */
    public ExtractValue(String columnName) {
        if (columnName == null) {
            throw new IllegalArgumentException("Column name can not be null!");
        }
        _columnName = columnName;
    }

    /**
     * Extract string value from {@link Cursor} {@code c}.
     *
     * @param c cursor to extract data from.
     *
     * @return string with the data.
     */
    public String asString(Cursor c) {
        return c.getString(columnIndex(c));
    }

    /**
     * Extract int value from {@link Cursor} {@code c}.
     *
     * @param c cursor to extract data from.
     *
     * @return int with the data.
     */
    public int asInt(Cursor c) {
        return c.getInt(columnIndex(c));
    }

    /**
     * Extract long value from {@link Cursor} {@code c}.
     *
     * @param c cursor to extract data from.
     *
     * @return long with the data.
     */
    public long asLong(Cursor c) {
        return c.getLong(columnIndex(c));
    }

    /**
     * Extract double value from {@link Cursor} {@code c}.
     *
     * @param c cursor to extract data from.
     *
     * @return double with the data.
     */
    public double asDouble(Cursor c) {
        return c.getDouble(columnIndex(c));
    }

    /**
     * Extract boolean value from {@link Cursor} {@code c}.
     *
     * @param c cursor to extract data from.
     *
     * @return true if value in column is != 0, false otherwise or on Null.
     */
    public boolean asBoolean(Cursor c) {
        int index = columnIndex(c);
        // Checks NULL first so a NULL column reads as false, not as getInt's value.
        return !c.isNull(index) && (c.getInt(index) != 0);
    }

    /**
     * Check, if value of the column is NULL
     *
     * @param c cursor to extract data from.
     *
     * @return true if value is NULL, false otherwise.
     */
    public boolean isNull(Cursor c) {
        return c.isNull(columnIndex(c));
    }

    /**
     * Extract {@link Date} value from {@link Cursor} {@code c}
     * by using specified {@link DateFormat}.
     *
     * @param c cursor to extract data from.
     * @param format expected format of the date representation within the table.
     *
     * @return date object from the cursor, null if date in incorrect format.
     */
    public Date asDate(Cursor c, DateFormat format) {
        final String data = asString(c);
        Date date;
        try {
            date = format.parse(data);
        } catch (Throwable e) {
            date = null;
            Log.e("ExtractValue", "Failed to extract date from: " + data + ": " + e.toString());
        }
        return date;
    }

    /**
     * Extract {@link Date} value from {@link Cursor} {@code c}
     * by interpreting value within the column as long value.
     *
     * @param c cursor to extract data from.
     *
     * @return date object from the cursor.
     */
    public Date asDate(Cursor c) {
        return new Date(asLong(c));
    }

    private int columnIndex(Cursor c) {
        if (_columnIndex == INVALID_INDEX) {
            _columnIndex = c.getColumnIndex(_columnName);
        }
        // An unknown column stays uncached, so each call looks it up again and throws.
        if (_columnIndex == INVALID_INDEX) {
            throw new IllegalStateException("Can't find column: " + _columnName);
        }
        return _columnIndex;
    }
}
