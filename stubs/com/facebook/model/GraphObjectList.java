// Stand-in for the Facebook Android SDK 3 (a sign-in service, not available here): the objects of
// a list answer.
package com.facebook.model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public interface GraphObjectList<T> extends List<T> {
    <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass);

    class Of<T extends GraphObject> extends ArrayList<T> implements GraphObjectList<T> {
        private final JSONArray array;

        Of(JSONArray array, Class<T> graphObjectClass) {
            this.array = array == null ? new JSONArray() : array;
            for (int i = 0; i < this.array.length(); i++) {
                add(GraphObject.Factory.create(this.array.optJSONObject(i), graphObjectClass));
            }
        }

        @Override
        public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
            return new Of<U>(array, graphObjectClass);
        }
    }
}
