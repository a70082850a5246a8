// Stand-in for the Facebook Android SDK 3 (a sign-in service, not available here). The session
// opens at once, with no login screen, for the account that the "facebook.me" setting names.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The permissions are ignored, unlike the SDK, which asks the user to grant them.
         */
        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }
    }

    private static Session activeSession;
    private SessionState state = SessionState.CREATED;

    public Session(Context context) {
    }

    /**
     * Makes a new session in the CREATED state when none is set, where the SDK returns null.
     */
    public static Session getActiveSession() {
        if (activeSession == null) activeSession = new Session(null);
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        session.open(callback);
        return session;
    }

    /**
     * Saves nothing into the bundle, unlike the SDK.
     */
    public static void saveSession(Session session, Bundle bundle) {
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public void openForRead(OpenRequest request) {
        open(request.callback);
    }

    private void open(final StatusCallback callback) {
        state = SessionState.OPENED;
        if (callback == null) return;
        // As with a real login, the caller hears of the opened session after it returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.call(Session.this, state, null);
            }
        });
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
