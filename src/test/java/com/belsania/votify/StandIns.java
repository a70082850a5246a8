package com.belsania.votify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belsania.votify.utils.SharedVariables;
import com.facebook.Request;
import com.facebook.Session;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import com.belsania.votify.utils.GalleryImageLoader;

import backend.StubServer;

import com.belsania.votify.models.UserModel;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: one stand-in server for the test run, started before the app first
 * reads its address, the settings that point the app and twitter4j at it, and waiting for the
 * app's background requests the way a user waits for a screen.
 */
public class StandIns {
    public static StubServer server;

    /**
     * A content provider of the device's, answering only queries.
     */
    public abstract static class DeviceProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The device's photos, as the media store lists them.
     */
    public static class DevicePhotos extends DeviceProvider {
        public static final List<String> paths = new ArrayList<String>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "date_added"});
            for (int i = 0; i < paths.size(); i++) cursor.addRow(new Object[]{i + 1, paths.get(i), 1000 - i});
            return cursor;
        }
    }

    /**
     * Ticks a photo in the gallery grid, as a tap on it does.
     */
    public static void pick(GridView grid, int position) {
        ((ViewGroup) grid.getAdapter().getView(position, null, grid)).getChildAt(0).performClick();
    }

    /**
     * Call first in each test: a server with no data and an app with no signed-in user.
     */
    public static StubServer fresh() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            String base = "http://127.0.0.1:" + server.port();
            System.setProperty("votify.api.host", base + "/v1/");
            System.setProperty("twitter4j.http.useSSL", "false");
            System.setProperty("twitter4j.restBaseURL", base + "/twitter/1.1/");
            System.setProperty("twitter4j.oauth.requestTokenURL", base + "/twitter/oauth/request_token");
            System.setProperty("twitter4j.oauth.authorizationURL", base + "/twitter/oauth/authorize");
            System.setProperty("twitter4j.oauth.accessTokenURL", base + "/twitter/oauth/access_token");
            System.setProperty("twitter4j.oauth.authenticationURL", base + "/twitter/oauth/authenticate");
        }
        server.reset();
        // The address is read once per class loader; a new test class loader keeps this server.
        apiHost().set(null, System.getProperty("votify.api.host"));
        SharedVariables.APIKEY = "";
        SharedVariables.currentUser = null;
        SharedVariables.selectedFeed = null;
        SharedVariables.googleApiClient = null;
        SharedVariables.currentAddress = null;
        SharedVariables.currentLocation = null;
        Session.setActiveSession(null);
        Request.statusUpdates.clear();
        // The loaders outlive a test's application: they are set up again for this one.
        ImageLoader.getInstance().destroy();
        GalleryImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        GalleryImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        return server;
    }

    /**
     * Runs the main looper, letting background requests finish, until the condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
            Thread.sleep(10);
        }
    }

    /**
     * Call last in each test: lets the requests in flight finish and stops the image loaders, so
     * that nothing of this test's runs while the next one is set up.
     */
    public static void quiet() throws Exception {
        settle();
        ImageLoader.getInstance().stop();
        GalleryImageLoader.getInstance().stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the alert that says the message, past any progress dialog shown before it.
     */
    public static AlertDialog alert(final String message) throws Exception {
        waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            return latest != null && latest.isShowing() && shadowOf(latest).getMessage() != null
                    && shadowOf(latest).getMessage().toString().equals(message);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Lets the requests in flight finish.
     */
    public static void settle() throws Exception {
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Signs a Facebook account in at the server, as an earlier session of the app did, and keeps
     * it as the app keeps its user. Returns the key.
     */
    public static String signedIn(android.content.Context context, String facebookId, String name) throws Exception {
        JSONObject answer = post("user/signin/facebook", "", "facebook_id=" + facebookId + "&fullname=" + name + "&gender=1");
        SharedVariables.APIKEY = answer.getString("api_key");
        SharedVariables.currentUser = new UserModel(answer.getJSONObject("user"));
        SharedVariables.SaveUserData(context);
        return SharedVariables.APIKEY;
    }

    /**
     * Another user's request, made straight to the server.
     */
    public static JSONObject post(String path, String key, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("votify.api.host") + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", key);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        return new JSONObject(new String(StubServer.readAll(connection.getInputStream()), "UTF-8"));
    }

    /**
     * Another user's question with the given number of images, posted straight to the server.
     */
    public static int postQuestion(String key, String question, int numImages, String tags) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("votify.api.host") + "feed/create2").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", key);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        StringBuilder body = new StringBuilder();
        for (int k = 1; k <= numImages; k++) {
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"image").append(k).append("\"; filename=\"image").append(k)
                    .append(".jpg\"\r\n\r\nimage").append(k).append("\r\n");
        }
        String[][] fields = {{"question", question}, {"tag_list", tags}, {"duration", "1440"}, {"is_public", "1"}};
        for (String[] field : fields) {
            body.append("--XyZ\r\nContent-Disposition: form-data; name=\"").append(field[0]).append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        body.append("--XyZ--\r\n");
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(new String(StubServer.readAll(connection.getInputStream()), "UTF-8")).getInt("feed_id");
    }

    public static JSONObject get(String path, String key) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("votify.api.host") + path).openConnection();
        connection.setRequestProperty("Authorization", key);
        return new JSONObject(new String(StubServer.readAll(connection.getInputStream()), "UTF-8"));
    }

    /**
     * The row a list shows at a position, bound as the list binds it.
     */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    public static int rows(View root) {
        ListView list = (ListView) root.findViewById(R.id.listView);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private static Field apiHost() throws Exception {
        Field host = Class.forName("com.belsania.votify.utils.APIWrapper").getDeclaredField("API_HOST");
        host.setAccessible(true);
        return host;
    }

    /**
     * Runs the action with the app pointed at a closed port, as when the server can't be reached.
     * The requests it starts keep that address; later ones go to the server again.
     */
    public static void unreachable(Runnable action) throws Exception {
        Field host = apiHost();
        Object server = host.get(null);
        host.set(null, "http://127.0.0.1:1/v1/");
        try {
            action.run();
        } finally {
            host.set(null, server);
        }
    }

    /**
     * Scrolls the list of `frame` to its end while the server can't be reached, then again: the
     * page that failed comes the second time, and the list grows from `before` rows to `after`.
     */
    public static void aFailedPageComesOnTheNextScroll(View frame, AbsListView.OnScrollListener list, int before, int after) throws Exception {
        ListView view = (ListView) frame.findViewById(R.id.listView);
        waitFor(() -> rows(frame) == before);
        unreachable(() -> list.onScroll(view, 0, before, before));
        alert(RuntimeEnvironment.getApplication().getString(R.string.connection_error_message)).dismiss();
        list.onScroll(view, 0, before, before);
        waitFor(() -> rows(frame) == after);
    }

    /**
     * Scrolls the list of `frame`, all of whose `all` rows have come, to its end, then pulls: the
     * first page of `first` rows comes again.
     */
    public static void aPullAfterTheLastPageReloads(View frame, Object list, int all, int first) throws Exception {
        waitFor(() -> rows(frame) == all);
        ((AbsListView.OnScrollListener) list).onScroll((ListView) frame.findViewById(R.id.listView), 0, all, all);
        settle();
        ((SwipeRefreshLayout.OnRefreshListener) list).onRefresh();
        waitFor(() -> rows(frame) == first);
    }

    /**
     * Opens each screen over the content of the controller's activity, as the app opens them, then
     * has the system make the activity again, as after a rotation. Returns the screens it made
     * again, in the order given.
     */
    public static List<Fragment> restarted(ActivityController<? extends FragmentActivity> controller, Fragment... screens) throws Exception {
        for (int i = 0; i < screens.length; i++) {
            controller.get().getSupportFragmentManager().beginTransaction().add(R.id.main_frame, screens[i], "screen" + i).addToBackStack(null).commit();
            settle();
        }
        controller.recreate();
        settle();
        List<Fragment> made = new ArrayList<Fragment>();
        for (int i = 0; i < screens.length; i++) made.add(controller.get().getSupportFragmentManager().findFragmentByTag("screen" + i));
        return made;
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
