/*
 * Compares two JSON objects by content, recursing through nested objects and arrays, so key order
 * never matters but array order does.
 */
package com.iab.omid.library.cydevan.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class c
{
    /**
     * True when both hold the same keys with equal values, nested objects and arrays compared by
     * content; false when either is null.
     */
    public static boolean h(JSONObject a, JSONObject b)
    {
        // With equal key counts, finding every key of a in b with an equal value also proves the
        // two key sets are the same.
        if (a == null || b == null || a.length() != b.length())
        {
            return false;
        }
        Iterator<String> keys = a.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            if (!b.has(key) || !a(a.opt(key), b.opt(key)))
            {
                return false;
            }
        }
        return true;
    }

    private static boolean a(JSONArray a, JSONArray b)
    {
        if (a.length() != b.length())
        {
            return false;
        }
        for (int i = 0; i < a.length(); i++)
        {
            if (!a(a.opt(i), b.opt(i)))
            {
                return false;
            }
        }
        return true;
    }

    private static boolean a(Object a, Object b)
    {
        if (a instanceof JSONObject && b instanceof JSONObject)
        {
            return h((JSONObject) a, (JSONObject) b);
        }
        if (a instanceof JSONArray && b instanceof JSONArray)
        {
            return a((JSONArray) a, (JSONArray) b);
        }
        // Leaf values compare with equals, so an Integer 1 and a Long 1 differ, as do an object
        // and an array under the same key.
        return a.equals(b);
    }
}
