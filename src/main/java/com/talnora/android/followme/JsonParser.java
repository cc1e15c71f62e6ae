/*
 * Copies JSON from a streaming android.util.JsonReader into org.json trees, with getObject and
 * getArray calling each other for nested values. Two helpers scan the entries of an object the
 * reader is already inside. The tree builders rethrow read and JSON errors unchecked, while the
 * helpers let IOException through.
 */
package com.talnora.android.followme;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {
    /**
     * Expects the reader to be at an object's opening brace and leaves it just past the closing
     * brace; a repeated name keeps its last value.
     */
    public static JSONObject getObject(JsonReader jr) {
        JSONObject obj = new JSONObject();

        try {
            jr.beginObject();
            while (jr.hasNext()) {
                String n = jr.nextName();
                JsonToken t = jr.peek();

                if (JsonToken.STRING.equals(t)) {
                    obj.put(n, jr.nextString());
                } else if (JsonToken.NUMBER.equals(t)) {
                    // Whole numbers are stored as long, so 3.0 becomes 3 while 2.5 stays a Double;
                    // the comparison promotes the long back to double.
                    Double num = jr.nextDouble();

                    if (num == num.longValue()) {
                        obj.put(n, num.longValue());
                    } else {
                        obj.put(n, num);
                    }
                } else if (JsonToken.BOOLEAN.equals(t)) {
                    obj.put(n, jr.nextBoolean());
                } else if (JsonToken.NULL.equals(t)) {
                    jr.nextNull();
                    // org.json removes a name when it is put with a null value, so a JSON null
                    // leaves the name absent; nextNull is still needed to advance the reader.
                    obj.put(n, (Object) null);
                } else if (JsonToken.BEGIN_OBJECT.equals(t)) {
                    obj.put(n, getObject(jr));
                } else if (JsonToken.BEGIN_ARRAY.equals(t)) {
                    obj.put(n, getArray(jr));
                }
            }
            jr.endObject();
        } catch (Exception ex) {
            // Wrapping lets callers avoid checked exceptions; the reader is left wherever the
            // failure happened.
            throw new RuntimeException(ex);
        }

        return obj;
    }

    /**
     * Same contract as getObject but starting at an array's opening bracket; number handling
     * matches, so [1.0, 1.5] becomes [1, 1.5].
     */
    public static JSONArray getArray(JsonReader jr) {
        JSONArray arr = new JSONArray();

        try {
            jr.beginArray();
            while (jr.hasNext()) {
                JsonToken t = jr.peek();

                if (JsonToken.STRING.equals(t)) {
                    arr.put(jr.nextString());
                } else if (JsonToken.NUMBER.equals(t)) {
                    Double num = jr.nextDouble();

                    if (num == num.longValue()) {
                        arr.put(num.longValue());
                    } else {
                        arr.put(num);
                    }
                } else if (JsonToken.BOOLEAN.equals(t)) {
                    arr.put(jr.nextBoolean());
                } else if (JsonToken.NULL.equals(t)) {
                    jr.nextNull();
                    // Unlike the object case, a null element is kept, so array positions are
                    // preserved.
                    arr.put((Object)null);
                } else if (JsonToken.BEGIN_OBJECT.equals(t)) {
                    arr.put(getObject(jr));
                } else if (JsonToken.BEGIN_ARRAY.equals(t)) {
                    arr.put(getArray(jr));
                }
            }
            jr.endArray();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        return arr;
    }

    /**
     * On true the reader sits at that key's value, which the caller must consume; on false every
     * remaining entry has been skipped and the reader is just before the object's end.
     */
    public static boolean moveToKey(JsonReader jr, String key) throws IOException {
        // Assuming the next value is an object, this will take you
        // to an item in the object with the specified key.
        while (jr.hasNext()) {
            String name = jr.nextName();
            if (key.equals(name)) {
                return true;
            } else {
                jr.skipValue();
            }
        }
        return false;
    }

    /**
     * Unlike moveToKey this always consumes every remaining entry, so a repeated key yields its
     * last value and an absent key yields null; the caller still has to end the object.
     */
    public static String getString(JsonReader jr, String key) throws IOException {
        // Assuming the reader is inside an object, this reads the remaining
        // entries and returns the string value with the specified key.
        String value = null;

        while (jr.hasNext()) {
            String name = jr.nextName();
            if (key.equals(name)) {
                // JsonReader's nextString also accepts a number and returns its text; any other
                // value type makes it throw.
                value = jr.nextString();
            } else {
                jr.skipValue();
            }
        }

        return value;
    }
}
