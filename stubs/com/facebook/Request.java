// Stand-in for the Facebook Android SDK 3 (a sign-in service, not available here). "me" is the
// JSON object of the "facebook.me" setting; friends and taggable friends are the JSON array of the
// "facebook.friends" setting. Status updates are kept in statusUpdates, as their parameters with
// the "message", instead of being posted.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    public static final List<Bundle> statusUpdates = new ArrayList<Bundle>();

    private Runnable work;
    private Bundle parameters = new Bundle();

    private Request(Runnable work) {
        this.work = work;
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    static JSONObject me() {
        try {
            return new JSONObject(System.getProperty("facebook.me", "{}"));
        } catch (Exception ex) {
            return new JSONObject();
        }
    }

    static JSONArray friends() {
        try {
            return new JSONArray(System.getProperty("facebook.friends", "[]"));
        } catch (Exception ex) {
            return new JSONArray();
        }
    }

    /**
     * The session is ignored, so this answers even with no open session, unlike the SDK, which
     * sends the session's access token.
     */
    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(new Runnable() {
            @Override
            public void run() {
                JSONObject me = me();
                callback.onCompleted(GraphObject.Factory.create(me, GraphUser.class), new Response(me, null));
            }
        });
    }

    public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
        return new Request(new Runnable() {
            @Override
            public void run() {
                JSONObject body = new JSONObject();
                try {
                    body.put("data", friends());
                } catch (Exception ignored) {
                }
                List<GraphUser> users = new ArrayList<GraphUser>();
                JSONArray data = friends();
                for (int i = 0; i < data.length(); i++) {
                    users.add(GraphObject.Factory.create(data.optJSONObject(i), GraphUser.class));
                }
                callback.onCompleted(users, new Response(body, null));
            }
        });
    }

    public static Request newGraphPathRequest(Session session, final String graphPath, final Callback callback) {
        return new Request(new Runnable() {
            @Override
            public void run() {
                JSONObject body = new JSONObject();
                FacebookRequestError error = null;
                try {
                    // Only these three paths are answered and any other gets an error, where the
                    // SDK would send the path to the Graph API.
                    if (graphPath.equals("me")) body = me();
                    else if (graphPath.equals("me/friends") || graphPath.equals("me/taggable_friends")) body.put("data", friends());
                    else error = new FacebookRequestError("Unknown path " + graphPath);
                } catch (Exception ex) {
                    error = new FacebookRequestError(ex.getMessage());
                }
                callback.onCompleted(new Response(error == null ? body : null, error));
            }
        });
    }

    public static Request newStatusUpdateRequest(Session session, String message, final Callback callback) {
        final Request request = new Request(null);
        request.parameters.putString("message", message);
        request.work = new Runnable() {
            @Override
            public void run() {
                statusUpdates.add(request.parameters);
                callback.onCompleted(new Response(new JSONObject(), null));
            }
        };
        return request;
    }

    /**
     * Runs the work later on the main thread and returns nothing, unlike the SDK, whose
     * executeAsync returns a RequestAsyncTask running the request in the background.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(work);
    }
}
