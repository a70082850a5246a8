// Stand-in for the Facebook Android SDK 3 (a sign-in service, not available here): a Graph answer.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
    private final JSONObject body;
    private final FacebookRequestError error;

    Response(JSONObject body, FacebookRequestError error) {
        this.body = body;
        this.error = error;
    }

    public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
        return body == null ? null : GraphObject.Factory.create(body, graphObjectClass);
    }

    public FacebookRequestError getError() {
        return error;
    }
}
