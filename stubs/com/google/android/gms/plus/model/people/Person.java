// Stand-in for Google Play services plus (a sign-in service, not available here): a person, over the JSON of a setting
// ("id", "displayName", "gender", "image").
package com.google.android.gms.plus.model.people;

import org.json.JSONObject;

public class Person {

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final JSONObject json;

    public Person(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getDisplayName() {
        return json.optString("displayName");
    }

    public int getGender() {
        return json.optInt("gender", 0);
    }

    public Image getImage() {
        return new Image(json.optString("image"));
    }
}
