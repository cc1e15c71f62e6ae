/*
 * Copies a database Cursor into memory so its results can be walked and read after the cursor is
 * done with. The constructor records the column names, then builds one Row per cursor row, each
 * holding typed Column values. The moveTo* methods move position and currentRow over the rows
 * array. The typed getters read from currentRow, converting between stored integers, floats and
 * text. position starts at -1, before the first row, as with a Cursor.
 */
package com.talnora.android.followme.DataTypes;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class QueryResults{
    /**
     * These values match the Cursor.FIELD_TYPE_* codes returned by cursor.getType, which Row
     * switches on.
     */
    static final int FIELD_TYPE_NULL = 0;
    static final int FIELD_TYPE_INTEGER = 1;
    static final int FIELD_TYPE_FLOAT = 2;
    static final int FIELD_TYPE_STRING = 3;
    static final int FIELD_TYPE_BLOB = 4;

    class Column{
        Object value;
        public int type;
    }
    /**
     * Row reads only the cursor's current row, with as many columns as columnIndex holds, so the
     * names must be collected before any Row is built. Integers are kept as Long, floats as
     * Double, and NULL as a null value with type 0.
     */
    class Row{
        Column[] columns;
        public Row(Cursor cursor){
            columns = new Column[columnIndex.size()];
            for (int c = 0; c < columnIndex.size(); ++c){
                Column column = new Column();
                column.type = cursor.getType(c);
                switch (column.type){
                    case QueryResults.FIELD_TYPE_FLOAT:
                        column.value = cursor.getDouble(c);
                        break;
                    case QueryResults.FIELD_TYPE_INTEGER:
                        column.value = cursor.getLong(c);
                        break;
                    case QueryResults.FIELD_TYPE_NULL:
                        column.value = null;
                        break;
                    case QueryResults.FIELD_TYPE_STRING:
                        column.value = cursor.getString(c);
                        break;
                    case QueryResults.FIELD_TYPE_BLOB:
                        column.value = cursor.getBlob(c);
                        break;
                }
                columns[c] = column;
            }
        }
    }
    Row[] rows;
    Row currentRow;
    int position;
    List<String> columnIndex;

    /**
     * A null or empty cursor leaves rows null and no column names, so every move returns false and
     * getColumnNames is empty. Rows are taken with moveToNext from wherever the cursor stands, so
     * it should sit before its first row. The cursor is not closed here.
     */
    public QueryResults(Cursor cursor){
        position = -1;
        columnIndex = new ArrayList<String>();
        if (cursor == null || cursor.getCount() < 1){
            return;
        }
        rows = new Row[cursor.getCount()];
        for (int c = 0; c < cursor.getColumnCount(); ++c){
            columnIndex.add(cursor.getColumnName(c));
        }
        int i = 0;
        while(cursor.moveToNext()){
            rows[i++] = new Row(cursor);
        }
    }

    public boolean isEmpty(){
        return (rows == null || rows.length < 1);
    }

    public int getCount() {
        return rows != null ? rows.length : 0;
    }

    public String[] getColumnNames() {
        return columnIndex.toArray(new String[columnIndex.size()]);
    }

    public boolean moveToNext() {
        if (rows == null || rows.length < 1){
            return false;
        }
        // Past the last row, position is parked at rows.length with no current row, and
        // moveToPrevious from there steps back to the last row. With two rows, position goes -1,
        // 0, 1, then the call returns false with position 2.
        if ((rows.length - 1) <= position){
            currentRow = null;
            position = rows.length;
            return false;
        }
        position++;
        currentRow = rows[position];
        return true;
    }

    public boolean moveToPrevious() {
        if (rows == null || rows.length < 1){
            return false;
        }
        // From the first row this steps back to -1, the same before-first state the constructor
        // sets.
        if (position == 0){
            currentRow = null;
            position = -1;
            return false;
        }
        position--;
        currentRow = rows[position];
        return true;
    }

    public boolean moveToFirst() {
        if (rows == null || rows.length < 1){
            return false;
        }
        if (rows.length == 0){
            position = -1;
            currentRow = null;
            return false;
        }
        position = 0;
        currentRow = rows[0];
        return true;
    }

    public boolean moveToLast() {
        if (rows == null || rows.length < 1){
            return false;
        }
        if (rows.length == 0){
            currentRow = null;
            position = -1;
            return false;
        }
        position = rows.length - 1;
        currentRow = rows[position];
        return true;
    }

    /**
     * Out-of-range indexes return false and leave position and currentRow unchanged.
     */
    public boolean moveToPosition(int i) {
        if (rows == null || rows.length < 1 || i >= rows.length || i < 0){
            return false;
        }
        position = i;
        currentRow = rows[position];
        return true;
    }

    public boolean isLast() {
        // With no rows this is true; otherwise it is true only when position is exactly the last
        // index.
        return rows == null || position == rows.length - 1;
    }

    public int getPosition() {
        return position;
    }

    public int getColumnIndex(String columnName) {
        // Needs an exact match against the names from getColumnNames. An unknown name gives -1,
        // and a repeated name gives its first index.
        return columnIndex.indexOf(columnName);
    }

    public int getColumnCount() {
        return columnIndex.size();
    }

    /**
     * Checks the type recorded at copy time, so a NULL column reads true here, while getString
     * returns null and the numeric getters return 0.
     */
    public boolean isNull(int column) {
        return currentRow.columns[column].type == QueryResults.FIELD_TYPE_NULL;
    }

    public short getShort(int column) {
        // Numbers are narrowed by Java casts: a stored 70000 becomes 4464 as a short, and a stored
        // 3.9 becomes 3. No current row or a NULL value gives 0.
        short ret = 0;
        if (currentRow != null && currentRow.columns[column] != null && currentRow.columns[column].value != null){
            if (currentRow.columns[column].value instanceof Long)
                ret = (short) ((long)(Long)currentRow.columns[column].value);
            else
                ret = (short) ((double)(Double)currentRow.columns[column].value);
        }
        return ret;
    }

    public int getInt(int column) {
        int ret = 0;
        if (currentRow != null && currentRow.columns[column] != null && currentRow.columns[column].value != null){
            if (currentRow.columns[column].value instanceof Long)
                ret = (int) ((long)(Long)currentRow.columns[column].value);
            else
                ret = (int) ((double)(Double)currentRow.columns[column].value);
        }
        return ret;

    }

    public long getLong(int column) {
        long ret = 0;
        if (currentRow != null && currentRow.columns[column] != null && currentRow.columns[column].value != null){
            if (currentRow.columns[column].value instanceof Long)
                ret = (long)(Long)currentRow.columns[column].value;
            else
                ret = (long) ((double)(Double)currentRow.columns[column].value);
        }
        return ret;

    }

    public String getString(int column) {
        // Integers come back through Long.toString and floats through Double.toString, so a stored
        // 5.0 reads as "5.0". NULL or no current row gives null.
        return currentRow != null && currentRow.columns[column] != null && currentRow.columns[column].value != null ? (currentRow.columns[column].value instanceof Long ? Long.toString((long)(Long)currentRow.columns[column].value) : (currentRow.columns[column].value instanceof Double ? Double.toString((double)(Double)currentRow.columns[column].value) : currentRow.columns[column].value.toString())) : null;
    }

    public float getFloat(int column) {
        float ret = 0;
        if (currentRow != null && currentRow.columns[column] != null && currentRow.columns[column].value != null){
            if (currentRow.columns[column].value instanceof Long)
                ret = (float) ((long)(Long)currentRow.columns[column].value);
            else
                ret = (float) ((double)(Double)currentRow.columns[column].value);
        }
        return ret;

    }
    public double getDouble(int column) {
        // A stored integer 7 reads as 7.0, and floats come back as stored. NULL or no current row
        // gives 0.
        double ret = 0;
        if (currentRow != null && currentRow.columns[column] != null && currentRow.columns[column].value != null){
            if (currentRow.columns[column].value instanceof Long)
                ret = (double) ((long)(Long)currentRow.columns[column].value);
            else
                ret = (double) (Double)currentRow.columns[column].value;
        }
        return ret;

    }

    public byte[] getBlob(int column) {
        // Returns the array kept at copy time, so changes to it are seen by later reads of this
        // column.
        return currentRow != null && currentRow.columns[column] != null && currentRow.columns[column].value != null ? (byte[])currentRow.columns[column].value : null;
    }
}
