package com.valvifen.android.lap.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils that help making a Json comparison easier
 */
public class JsonUtils {

    /**
     * Converts one Json object into a map or set and does the same to the other
     * Then runs equals() to compare if the two match.
     * @param jsonA object a to compare
     * @param jsonB object b to compare
     * @return true if the two objects match (without order), false if they do not
     */
    public static boolean areEqual(Object jsonA, Object jsonB) throws JSONException{
        // Both arguments must be non-null, or equals throws NullPointerException.
        jsonA =  convertJsonElement(jsonA);
        jsonB =  convertJsonElement(jsonB);
        return jsonA.equals(jsonB);
    }

    /**
     * Converts a Json object to set or map. Takes any kind of object and recursively searches
     * for nested arrays and objects and runs [convertJsonElement] on them.
     * This allows to ignore the kind of object in the first place,
     * just run [areEqual]
     * @param element Json object to parse
     * @return a set or hashmap in the place of an array or object respectively and input element otherwise
     */
    private static Object convertJsonElement(Object element) throws JSONException {
        // Objects become HashMaps, so key order does not matter.
        if (element instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) element;
            Iterator<String> keysItr = jsonObject.keys();
            Map<String, Object> map = new HashMap<>();
            while(keysItr.hasNext()) {
                String key = keysItr.next();
                Object value = jsonObject.get(key);
                map.put(key, convertJsonElement(value));
            }
            return map;
        } else if (element instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) element;
            // Arrays become HashSets, so order and duplicates are both ignored. For example,
            // [1,1,2] equals [2,1]. Number types must match, so 1 and 1.0 differ.
            Set<Object> set = new HashSet<>();
            for (int i = 0; i < jsonArray.length(); i++){
                set.add(convertJsonElement(jsonArray.get(i)));
            }
            return set;
        } else {
            return element;
        }
    }
}
