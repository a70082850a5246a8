/*
 * Wraps the app's REST API for Android screens. Each public method stores the target endpoint, the
 * URL built from API_HOST and any form fields in instance fields, then calls doGet, doPost,
 * doProgressPost or doDelete. Those methods check the shared static flags and the network, call
 * listener.onApiOpen, and start an AsyncTask. The task reads link, data, images and avatar on a
 * background thread, and its onPostExecute reports onApiDone, onApiError or onApi401Error on the
 * UI thread. Because the tasks read the instance fields when they run, an instance should carry
 * one request at a time. The two static flags are shared by every instance and are reset by each
 * constructor.
 */
package com.belsania.votify.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.belsania.votify.R;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.UploadProgressDelegate;
import com.belsania.votify.models.ImageModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One instance holds the state of its latest request. The endpoint passed to the listener is read
 * when the task finishes, so a second call on the same instance while a task is running changes
 * what that task reports.
 */
public class APIWrapper {
	// The system property "votify.api.host" points the app at another server, such as a stand-in.
	static String API_HOST = System.getProperty("votify.api.host", "https://api.example/v1/");
	/**
	 * Used to build the connection AlertDialog and to look up the connectivity service, so it must
	 * be a context that can show dialogs, such as an Activity.
	 */
	private Context context;
	/**
	 * Sent as the raw Authorization header value by every task unless it is the empty literal
	 * stored by the two-argument constructor.
	 */
	private String apikey;
	/**
	 * May be null; every callback is skipped then, including the error and 401 paths.
	 */
	private APIWrapperDelegate listener;
	/**
	 * Set only by the four-argument constructor and read only by
	 * ProgressPostTask.onProgressUpdate.
	 */
	private UploadProgressDelegate progressListener;
	/**
	 * Passed back in each listener callback so one delegate can tell responses apart.
	 */
	private APIEndpoint endpoint;
	/**
	 * Full request URL, query string included, read by the task in doInBackground.
	 */
	private String link;
	/**
	 * When non-null, PostTask uploads these instead of a form. ProgressPostTask sets it to null
	 * after building its entity.
	 */
	private List<Bitmap> images;
	private Bitmap avatar;
	/**
	 * Form fields for the next POST. Only createFeed, updateProfile and loginWithFacebook clear it
	 * first; the other posting methods append to whatever earlier calls on this instance left. GET
	 * and DELETE tasks ignore it.
	 */
	private List<NameValuePair> data;

	/**
	 * Set on the first 401 reply seen by any task. While it is true, every do* method on every
	 * instance starts no request and makes no onApiOpen call.
	 */
	private static boolean isGetting401Status;
	/**
	 * Set when the network check fails or a task hits an IOException. While it is true, all do*
	 * methods return at once without notifying the listener.
	 */
	private static boolean isNotConnecting;

	/**
	 * Each constructor clears both static flags, so creating a new wrapper re-enables requests
	 * that an earlier 401 or connection failure had blocked for the whole app.
	 */
	public APIWrapper(Context context, APIWrapperDelegate listener) {
		this.context = context;
		this.apikey = "";
		this.listener = listener;
		this.data = new ArrayList<NameValuePair>();
		
		isGetting401Status = false;
		isNotConnecting = false;
	}
	
	public APIWrapper(Context context, String apikey, APIWrapperDelegate listener) {
		this.context = context;
		this.apikey = apikey;
		this.listener = listener;
		this.data = new ArrayList<NameValuePair>();
		
		isGetting401Status = false;
		isNotConnecting = false;
	}
	
	/**
	 * createFeed needs a wrapper built this way, because its upload reports progress through
	 * progressListener.
	 */
	public APIWrapper(Context context, String apikey, APIWrapperDelegate listener, UploadProgressDelegate progressListener) {
		this.context = context;
		this.apikey = apikey;
		this.listener = listener;
		this.progressListener = progressListener;
		this.data = new ArrayList<NameValuePair>();
		
		isGetting401Status = false;
		isNotConnecting = false;
	}
	
	/**
	 * Sends up to four images with their x, y and size values as multipart through
	 * ProgressPostTask. The images list must hold at least one entry. Slots beyond its size are
	 * filled from a freshly constructed ImageModel, so with two images, x3..size4 carry that
	 * model's default values.
	 */
	public void createFeed(String question, String taglist, int duration, List<ImageModel> images, int isPublic, String locationInfo, String selectedUserIds) {
		ImageModel image1 = images.get(0);
		ImageModel image2 = new ImageModel();
		if(images.size() > 1) image2 = images.get(1);
		ImageModel image3 = new ImageModel();
		if(images.size() > 2) image3 = images.get(2);
		ImageModel image4 = new ImageModel();
		if(images.size() > 3) image4 = images.get(3);

		// Cleared so fields from an earlier call on this instance don't end up in the create
		// request.
		data.clear();
		data.add(new BasicNameValuePair("question", question));
		data.add(new BasicNameValuePair("tag_list", taglist));
		data.add(new BasicNameValuePair("duration", String.valueOf(duration)));

		data.add(new BasicNameValuePair("x1", String.valueOf(image1.x)));
		data.add(new BasicNameValuePair("y1", String.valueOf(image1.y)));
		data.add(new BasicNameValuePair("size1", String.valueOf(image1.size)));

		data.add(new BasicNameValuePair("x2", String.valueOf(image2.x)));
		data.add(new BasicNameValuePair("y2", String.valueOf(image2.y)));
		data.add(new BasicNameValuePair("size2", String.valueOf(image2.size)));

		data.add(new BasicNameValuePair("x3", String.valueOf(image3.x)));
		data.add(new BasicNameValuePair("y3", String.valueOf(image3.y)));
		data.add(new BasicNameValuePair("size3", String.valueOf(image3.size)));

		data.add(new BasicNameValuePair("x4", String.valueOf(image4.x)));
		data.add(new BasicNameValuePair("y4", String.valueOf(image4.y)));
		data.add(new BasicNameValuePair("size4", String.valueOf(image4.size)));
		
		data.add(new BasicNameValuePair("is_public", String.valueOf(isPublic)));
		data.add(new BasicNameValuePair("location_info", locationInfo));
		data.add(new BasicNameValuePair("selected_user_ids", selectedUserIds==null?"":selectedUserIds));
		
		// Only the bitmaps are kept for upload; their positions and sizes travel as the form
		// fields above. A fifth image or more is copied here but never sent, since the task adds
		// parts only up to image4.
		this.images = new ArrayList<Bitmap>();
		for(int i=0; i<images.size(); i++) {
			this.images.add(images.get(i).originalImage);
		}

		this.endpoint = APIEndpoint.API_CREATE_FEED;
		this.link = API_HOST + "feed/create2";
		doProgressPost();
	}
	
	public void updateProfile(String fullname, String location, Bitmap avatar, int gender, String birthday, String facebookLink, String twitterLink, String googleLink, boolean isNotifyFollow, boolean isNotifyExpire, boolean isNotifyFlash) {
		data.clear();
		data.add(new BasicNameValuePair("fullname", fullname));
		data.add(new BasicNameValuePair("location", location));
		data.add(new BasicNameValuePair("gender", String.valueOf(gender)));
		data.add(new BasicNameValuePair("notify_follow", isNotifyFollow?"1":"0"));
		data.add(new BasicNameValuePair("notify_expire", isNotifyExpire?"1":"0"));
		data.add(new BasicNameValuePair("notify_flash", isNotifyFlash?"1":"0"));
		// Both a null birthday and the literal text "null" become an empty field.
		data.add(new BasicNameValuePair("birthday", (birthday!=null && !birthday.equals("null")?birthday:"")));
		data.add(new BasicNameValuePair("facebook_link", facebookLink));
		data.add(new BasicNameValuePair("twitter_link", twitterLink));
		data.add(new BasicNameValuePair("google_link", googleLink));
		// A non-null avatar makes PostTask send multipart with an "avatar" part; images are null
		// once an upload has sent them. A null avatar sends a URL-encoded form.
		this.avatar = avatar;
		
		this.endpoint = APIEndpoint.API_UPDATE_PROFILE;
		this.link = API_HOST + "me/update";
		doPost();
	}
	
	/**
	 * The paged overloads add items_per_page; the single-argument forms leave the page size to the
	 * server.
	 */
	public void getPublicFeeds(int page, int itemsPerPage) {
		this.endpoint = APIEndpoint.API_GET_PUBLIC_FEEDS;
		this.link = API_HOST + "feeds/public?page=" + page + "&items_per_page=" + itemsPerPage;
		doGet();
	}
	
	public void getPublicFeeds(int page) {
		this.endpoint = APIEndpoint.API_GET_PUBLIC_FEEDS;
		this.link = API_HOST + "feeds/public?page=" + page;
		doGet();
	}
	
	public void getFeedsByTag(String tag, int page, int itemsPerPage) {
		this.endpoint = APIEndpoint.API_GET_FEED_BY_TAG;
		// The tag is percent-encoded so that characters such as '#', '&' or spaces don't break the
		// query string.
		this.link = API_HOST + "feeds/tag?tag=" + Uri.encode(tag) + "&page=" + page + "&items_per_page=" + itemsPerPage;
		doGet();
	}
	
	public void getFeedsByTag(String tag, int page) {
		this.endpoint = APIEndpoint.API_GET_FEED_BY_TAG;
		this.link = API_HOST + "feeds/tag?tag=" + Uri.encode(tag) + "&page=" + page;
		doGet();
	}
	
	public void getFollowingFeeds(int page, int itemsPerPage) {
		this.endpoint = APIEndpoint.API_GET_FOLLOWING_FEEDS;
		this.link = API_HOST + "feeds/following?page=" + page + "&items_per_page=" + itemsPerPage;
		doGet();
	}
	
	public void getFollowingFeeds(int page) {
		this.endpoint = APIEndpoint.API_GET_FOLLOWING_FEEDS;
		this.link = API_HOST + "feeds/following?page=" + page;
		doGet();
	}
	
	public void getMyFeeds(int page, int itemsPerPage) {
		this.endpoint = APIEndpoint.API_GET_MY_FEEDS;
		this.link = API_HOST + "me/posted?page=" + page + "&items_per_page=" + itemsPerPage;
		doGet();
	}
	
	public void getMyFeeds(int page) {
		this.endpoint = APIEndpoint.API_GET_MY_FEEDS;
		this.link = API_HOST + "me/posted?page=" + page;
		doGet();
	}
	
	public void getTrendingFeeds(int page, int itemsPerPage) {
		this.endpoint = APIEndpoint.API_GET_TRENDING_FEEDS;
		this.link = API_HOST + "feeds/trend?page=" + page + "&items_per_page=" + itemsPerPage;
		doGet();
	}
	
	public void getTrendingFeeds(int page) {
		this.endpoint = APIEndpoint.API_GET_TRENDING_FEEDS;
		this.link = API_HOST + "feeds/trend?page=" + page;
		doGet();
	}
	
	public void getMostActiveFeeds(int page, int itemsPerPage) {
		this.endpoint = APIEndpoint.API_GET_MOST_ACTIVE_FEEDS;
		this.link = API_HOST + "feeds/most_active?page=" + page + "&items_per_page=" + itemsPerPage;
		doGet();
	}
	
	public void getMostActiveFeeds(int page) {
		this.endpoint = APIEndpoint.API_GET_MOST_ACTIVE_FEEDS;
		this.link = API_HOST + "feeds/most_active?page=" + page;
		doGet();
	}
	
	public void getEndingSoonFeeds(int page, int itemsPerPage) {
		this.endpoint = APIEndpoint.API_GET_ENDING_SOON_FEEDS;
		this.link = API_HOST + "feeds/ending_soon?page=" + page + "&items_per_page=" + itemsPerPage;
		doGet();
	}
	
	public void getEndingSoonFeeds(int page) {
		this.endpoint = APIEndpoint.API_GET_ENDING_SOON_FEEDS;
		this.link = API_HOST + "feeds/ending_soon?page=" + page;
		doGet();
	}
	
	public void getFeedVoters(int feedId, int page) {
		this.endpoint = APIEndpoint.API_GET_FEED_VOTERS;
		this.link = API_HOST + "feed/" + feedId + "/voters?page=" + page;
		doGet();
	}
	
	public void getFeedComments(int feedId, int page) {
		this.endpoint = APIEndpoint.API_GET_FEED_COMMENTS;
		this.link = API_HOST + "feed/" + feedId + "/comments?page=" + page;
		doGet();
	}
	
	public void loginWithFacebook(String facebookId, String email, String fullname, String gender, String deviceToken) {
		this.endpoint = APIEndpoint.API_LOGIN_FACEBOOK;
		this.link = API_HOST + "user/signin/facebook";

		data.clear();
		data.add(new BasicNameValuePair("facebook_id", facebookId));
		data.add(new BasicNameValuePair("email", email));
		data.add(new BasicNameValuePair("fullname", fullname));
		// Maps "female" to 2 and "male" to 1. Any other text, including null, becomes 0, because
		// the literal is the receiver of equals.
		if("female".equals(gender)) data.add(new BasicNameValuePair("gender", "2")); 
		else if("male".equals(gender)) data.add(new BasicNameValuePair("gender", "1"));
		else data.add(new BasicNameValuePair("gender", "0"));
		data.add(new BasicNameValuePair("device_token", deviceToken==null?"":deviceToken));
		data.add(new BasicNameValuePair("device_type", "1"));
		doPost();
	}
	
	/**
	 * Unlike the Facebook login, data is not cleared, so on a reused instance these fields follow
	 * any left there.
	 */
	public void loginWithTwitter(String twitterId, String fullname, String tlink, String profileImage, String deviceToken) {
		this.endpoint = APIEndpoint.API_LOGIN_TWITTER;
		this.link = API_HOST + "user/signin/twitter";
		
		data.add(new BasicNameValuePair("twitter_id", twitterId));
		data.add(new BasicNameValuePair("fullname", fullname));
		data.add(new BasicNameValuePair("twitter_link", tlink));
		data.add(new BasicNameValuePair("avatar_url", profileImage));
		data.add(new BasicNameValuePair("device_token", deviceToken==null?"":deviceToken));
		data.add(new BasicNameValuePair("device_type", "1"));
		doPost();
	}
	
	public void loginWithGoogle(String googleId, String email, String fullname, int gender, String avatarUrl, String deviceToken) {
		this.endpoint = APIEndpoint.API_LOGIN_GOOGLE;
		this.link = API_HOST + "user/signin/google";

		data.add(new BasicNameValuePair("google_id", googleId));
		data.add(new BasicNameValuePair("email", email));
		data.add(new BasicNameValuePair("fullname", fullname));
		data.add(new BasicNameValuePair("gender", String.valueOf(gender)));
		data.add(new BasicNameValuePair("avatar_url", avatarUrl));
		data.add(new BasicNameValuePair("device_token", deviceToken==null?"":deviceToken));
		data.add(new BasicNameValuePair("device_type", "1"));
		doPost();
	}
	
	/**
	 * selectedIndex is sent as given; the server receives the chosen image's index as image_index.
	 */
	public void vote(int feedId, int selectedIndex) {
		this.endpoint = APIEndpoint.API_VOTE;
		this.link = API_HOST + "feed/" + feedId + "/vote";

		data.add(new BasicNameValuePair("image_index", String.valueOf(selectedIndex)));
		doPost();
	}
	
	public void unvote(int feedId) {
		this.endpoint = APIEndpoint.API_UNVOTE;
		this.link = API_HOST + "feed/" + feedId + "/unvote";
		// Sent as an HTTP DELETE with no body; only the URL identifies the vote.
		doDelete();
	}
	
	public void follow(int userId) {
		this.endpoint = APIEndpoint.API_FOLLOW;
		this.link = API_HOST + "user/" + userId + "/follow";
		// Posts whatever data currently holds, which is an empty form on a fresh instance.
		doPost();
	}
	
	public void unfollow(int userId) {
		this.endpoint = APIEndpoint.API_UNFOLLOW;
		this.link = API_HOST + "user/" + userId + "/unfollow";
		doPost();
	}
	
	public void getUserProfile(int userId) {
		this.endpoint = APIEndpoint.API_GET_USER_PROFILES;
		this.link = API_HOST + "user/" + userId;
		doGet();
	}
	
	public void getUserFollowings(int userId, int page) {
		this.endpoint = APIEndpoint.API_GET_USER_FOLLOWINGS;
		this.link = API_HOST + "user/" + userId + "/following?page=" + page;
		doGet();
	}
	
	public void getUserFollowers(int userId, int page) {
		this.endpoint = APIEndpoint.API_GET_USER_FOLLOWERS;
		this.link = API_HOST + "user/" + userId + "/follower?page=" + page;
		doGet();
	}
	
	public void getUserPosteds(int userId, int page) {
		this.endpoint = APIEndpoint.API_GET_USER_POSTEDS;
		this.link = API_HOST + "user/" + userId + "/posted?page=" + page;
		doGet();
	}
	
	public void getUserVoteds(int userId, int page) {
		this.endpoint = APIEndpoint.API_GET_USER_VOTEDS;
		this.link = API_HOST + "user/" + userId + "/voted?page=" + page;
		doGet();
	}
	
	public void getSingleQuestion(int feedId) {
		this.endpoint = APIEndpoint.API_GET_SINGLE_FEED;
		// is_getting_comments=1 is fixed, so the single-feed reply is always requested with its
		// comments.
		this.link = API_HOST + "feed/" + feedId + "/single?is_getting_comments=1";
		doGet();
	}
	
	public void getComments(int feedId, int page) {
		this.endpoint = APIEndpoint.API_GET_COMMENTS;
		this.link = API_HOST + "feed/" + feedId + "/comments?page=" + page;
		doGet();
	}
	
	public void addComment(int feedId, String content) {
		this.endpoint = APIEndpoint.API_ADD_COMMENT;
		this.link = API_HOST + "feed/" + feedId + "/comment";
		
		data.add(new BasicNameValuePair("content", content));
		doPost();
	}
	
	public void getNotifications(int page) {
		this.endpoint = APIEndpoint.API_GET_NOTIFICATIONS;
		// Page size is fixed at 20 here, unlike the feed methods that take it as a parameter.
		this.link = API_HOST + "notifications/get?page=" + page + "&items_per_page=20";
		doGet();
	}
	
	public void getRecommendedUsers() {
		this.endpoint = APIEndpoint.API_GET_RECOMMENDED_USERS;
		this.link = API_HOST + "users/most_active";
		doGet();
	}
	
	public void sendFeedback(String content) {
		this.endpoint = APIEndpoint.API_POST_FEEDBACK;
		this.link = API_HOST + "feedback";
		
		data.add(new BasicNameValuePair("content", content));
		doPost();
	}
	
	public void reportComment(int commentId, String reason) {
		this.endpoint = APIEndpoint.API_REPORT_COMMENT;
		this.link = API_HOST + "comment/" + commentId + "/report";
		
		data.add(new BasicNameValuePair("reason", reason));
		doPost();
	}
	
	public void reportQuestion(int feedId, String reason) {
		this.endpoint = APIEndpoint.API_REPORT_QUESTION;
		this.link = API_HOST + "feed/" + feedId + "/report";
		
		data.add(new BasicNameValuePair("reason", reason));
		doPost();
	}
	
	public void deleteComment(int commentId) {
		this.endpoint = APIEndpoint.API_DELETE_COMMENT;
		this.link = API_HOST + "comment/" + commentId + "/delete";
		doDelete();
	}
	
	public void deleteQuestion(int feedId) {
		this.endpoint = APIEndpoint.API_DELETE_QUESTION;
		this.link = API_HOST + "feed/" + feedId + "/delete";
		doDelete();
	}
	
	public void searchUser(String keyword, int page) {
		this.endpoint = APIEndpoint.API_SEARCH_USER;
		// The keyword is a path segment, so Uri.encode also escapes '/' and '?' and keeps the
		// search term out of the route.
		this.link = API_HOST + "user/search/" + Uri.encode(keyword) + "?page=" + page;
		doGet();
	}
	
	public void searchHashtag(String keyword, int page) {
		this.endpoint = APIEndpoint.API_SEARCH_HASHTAG;
		this.link = API_HOST + "feeds/search/" + Uri.encode(keyword) + "?page=" + page;
		doGet();
	}
	
	public void getFriends(int page) {
		this.endpoint = APIEndpoint.API_GET_FRIENDS;
		this.link = API_HOST + "user/me/friends?page=" + page;
		doGet();
	}
	
	public void syncFacebookFriends(String ids) {
		this.endpoint = APIEndpoint.API_SYNC_FACEBOOK;
		this.link = API_HOST + "user/sync/facebook";
		
		data.add(new BasicNameValuePair("ids", ids));
		doPost();
	}
	
	public void syncTwitterFriends(String ids) {
		this.endpoint = APIEndpoint.API_SYNC_TWITTER;
		this.link = API_HOST + "user/sync/twitter";
		
		data.add(new BasicNameValuePair("ids", ids));
		doPost();
	}
	
	public void syncGoogleFriends(String ids) {
		this.endpoint = APIEndpoint.API_SYNC_GOOGLE;
		this.link = API_HOST + "user/sync/google";
		
		data.add(new BasicNameValuePair("ids", ids));
		doPost();
	}
	
	public void countNewNotifications() {
		this.endpoint = APIEndpoint.API_COUNT_NEW_NOTIFICATIONS;
		this.link = API_HOST + "notifications/count";
		doGet();
	}
	
	public void updateNotifications() {
		this.endpoint = APIEndpoint.API_UPDATE_NOTIFICATIONS;
		this.link = API_HOST + "notifications/update";
		doGet();
	}
	
	public void deleteNotifications() {
		this.endpoint = APIEndpoint.API_DELETE_NOTIFICATIONS;
		this.link = API_HOST + "notifications/delete";
		doDelete();
	}
	
	public void logout() {
		this.endpoint = APIEndpoint.API_LOGOUT;
		this.link = API_HOST + "user/logout";
		doPost();
	}
	
	/**
	 * The feed id goes in the path; the server counts public feeds relative to that id.
	 */
	public void countNewPublicFeeds(int feedId) {
		this.endpoint = APIEndpoint.API_COUNT_NEW_PUBLIC_FEEDS;
		this.link = API_HOST + "count/public/" + feedId;
		doGet();
	}
	
	public void countNewFollowingFeeds(int feedId) {
		this.endpoint = APIEndpoint.API_COUNT_NEW_FOLLOWING_FEEDS;
		this.link = API_HOST + "count/following/" + feedId;
		doGet();
	}
	
	
	
	
	/**
	 * POST
	 * 
	 * **/
	
	private void doPost() {
		// With isNotConnecting already set by any instance, the call does nothing at all: no
		// dialog, no onApiOpen, no request.
		if(!isNotConnecting) {
			// A failed check shows the dialog and sets the flag, but this call still goes on to
			// start the task. Only later calls are blocked.
			if(!isNetworkConnected()) {
				isNotConnecting = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.connection_error_title);
				builder.setMessage(R.string.connection_error_message);
				builder.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			}

			// After a 401 has been reported, the request is dropped silently and the listener is
			// not told it was opened.
			if(!isGetting401Status) {
				if(listener != null) listener.onApiOpen(endpoint);
				PostTask task = new PostTask();
				// AsyncTask.execute must be called from the UI thread, so these public API methods
				// are meant to be called there too.
				task.execute();        
			}
		}
	}
	
	/**
	 * Same gating as doPost, but starts ProgressPostTask, which always sends a multipart body
	 * built from images.
	 */
	private void doProgressPost() {
		if(!isNotConnecting) {
			if(!isNetworkConnected()) {
				isNotConnecting = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.connection_error_title);
				builder.setMessage(R.string.connection_error_message);
				builder.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			}

			if(!isGetting401Status) {
				if(listener != null) listener.onApiOpen(endpoint);
				ProgressPostTask task = new ProgressPostTask();
				task.execute();        
			}
		}
	}
	
	/**
	 * Sends a POST in one of three forms: multipart with images, multipart with the avatar, or a
	 * URL-encoded form. It returns the body as text, or null with errorMessage set.
	 */
	private class PostTask extends AsyncTask<String, Integer, String>{
		/**
		 * Set only on failure paths and read by onPostExecute when the result is null to choose
		 * which callback to fire.
		 */
		String errorMessage;
		
		@Override
		protected String doInBackground(String... params) {
			try{
				HttpClient client = new DefaultHttpClient();

				// link, apikey, images and data are read here on the worker thread, so their
				// values at run time decide the request, not their values when execute was called.
				HttpPost method = new HttpPost(link);

				// A reference comparison: the empty literal from the two-argument constructor
				// matches, and those requests carry no Authorization header.
				if(apikey != "") {
					method.setHeader("Authorization", apikey);
				}

				// images takes priority over avatar. Both are checked only on this instance, and
				// data is sent as text parts after the file parts.
				if(images != null) {
					MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
					// Each bitmap is re-encoded as JPEG at quality 100 into memory, so the whole
					// body is held in memory before sending.
					images.get(0).compress(Bitmap.CompressFormat.JPEG, 100, stream1);
					byte[] byteArray1 = stream1.toByteArray();
					ByteArrayBody baba1 = new ByteArrayBody(byteArray1, "image1.jpg");
					reqEntity.addPart("image1", baba1);

					if(images.size() > 1) {
						ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
						images.get(1).compress(Bitmap.CompressFormat.JPEG, 100, stream2);
						byte[] byteArray2 = stream2.toByteArray();
						ByteArrayBody baba2 = new ByteArrayBody(byteArray2, "image2.jpg");
						reqEntity.addPart("image2", baba2);
					}

					if(images.size() > 2) {
						ByteArrayOutputStream stream3 = new ByteArrayOutputStream();
						images.get(2).compress(Bitmap.CompressFormat.JPEG, 100, stream3);
						byte[] byteArray3 = stream3.toByteArray();
						ByteArrayBody baba3 = new ByteArrayBody(byteArray3, "image3.jpg");
						reqEntity.addPart("image3", baba3);
					}

					if(images.size() > 3) {
						ByteArrayOutputStream stream4 = new ByteArrayOutputStream();
						images.get(3).compress(Bitmap.CompressFormat.JPEG, 100, stream4);
						byte[] byteArray4 = stream4.toByteArray();
						ByteArrayBody baba4 = new ByteArrayBody(byteArray4, "image4.jpg");
						reqEntity.addPart("image4", baba4);
					}

					// Every field becomes its own UTF-8 text part with the same name used in the
					// form case.
					for(int i=0; i<data.size(); i++) {
						NameValuePair current = data.get(i);
						reqEntity.addPart(current.getName(), new StringBody(current.getValue(), Charset.forName("UTF-8")));
					}

					method.setEntity(reqEntity);
				} else if(avatar != null) {
					MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
					avatar.compress(Bitmap.CompressFormat.JPEG, 100, stream1);
					byte[] byteArray1 = stream1.toByteArray();
					ByteArrayBody baba1 = new ByteArrayBody(byteArray1, "avatar.jpg");
					reqEntity.addPart("avatar", baba1);
					// Sent once: later posts on this instance go out as forms again.
					avatar = null;

					for(int i=0; i<data.size(); i++) {
						NameValuePair current = data.get(i);
						reqEntity.addPart(current.getName(), new StringBody(current.getValue(), Charset.forName("UTF-8")));
					}

					method.setEntity(reqEntity);
				} else {
					// With no files, the same data list is sent as an
					// application/x-www-form-urlencoded body in UTF-8.
					method.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));
				}

				HttpResponse httpResponse = client.execute(method);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				Log.i("TAG", "Status Code: " + statusCode);

				// Only 401 gets special handling. Any other status, 404 or 500 included, returns
				// its body to onApiDone as a success.
				if (statusCode == 401) {
					errorMessage = "Invalid api key.";
					return null;
				}

				return EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
			}catch(UnsupportedEncodingException e){
				errorMessage = "This encoding is not supported";
				e.printStackTrace();
			}catch(ClientProtocolException e){
				errorMessage = "Unknown protocol used";
				e.printStackTrace();
			}catch(IOException e){
				errorMessage = "No connection to the server";
				e.printStackTrace();
			}catch(Exception e) {
				errorMessage = "Unknown exception";
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(listener != null) {
				if(result != null) {
					listener.onApiDone(endpoint, result);
				}
				else {
					// The first 401 seen by any task calls onApi401Error and sets the static flag.
					// Later 401s that were already in flight are reported as plain errors, so the
					// delegate's 401 handling runs only once until a new wrapper is built.
					if(errorMessage.equals("Invalid api key.")){
						if(!isGetting401Status) {
							listener.onApi401Error(endpoint);
							isGetting401Status = true;
						}
						else {
							listener.onApiError(endpoint, errorMessage);
						}
					}
					else if(errorMessage.equals("No connection to the server")) {
						// Any IOException, including a read failure after the server answered,
						// lands here. The dialog appears once per flag cycle, and every occurrence
						// still reaches onApiError.
						if(!isNotConnecting) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(R.string.connection_error_title);
							builder.setMessage(R.string.connection_error_message);
							builder.setPositiveButton("OK", null);
							AlertDialog alert = builder.create();
							alert.show();
							
							listener.onApiError(endpoint, errorMessage);
							isNotConnecting = true;
						}
						else {
							listener.onApiError(endpoint, errorMessage);
						}
					}
					else {
						listener.onApiError(endpoint, errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Uploads the createFeed images and fields as one multipart body through
	 * CustomMultiPartEntity, whose listener turns the bytes written into percentage updates.
	 */
	private class ProgressPostTask extends AsyncTask<String, Integer, String>{
		String errorMessage;
		/**
		 * Total body length in bytes, used as the divisor for progress. It is filled in only after
		 * all parts are added.
		 */
		long totalSize;
		
		@Override
		protected String doInBackground(String... params) {
			try{
				HttpClient client = new DefaultHttpClient();

				HttpPost method = new HttpPost(link);

				if(apikey != "") {
					method.setHeader("Authorization", apikey);
				}
				
				CustomMultiPartEntity reqEntity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
					
					@Override
					public void transferred(long num) {
						// Worked example: 250000 of 1000000 bytes gives (250000 / 1000000f) * 100
						// = 25. The float cast keeps the integer division from rounding every
						// value below the total down to 0.
						publishProgress((int) ((num / (float) totalSize) * 100));
					}
				});
				ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
				// Assumes images holds at least one bitmap, which createFeed ensures by reading
				// images.get(0) first.
				images.get(0).compress(Bitmap.CompressFormat.JPEG, 100, stream1);
				byte[] byteArray1 = stream1.toByteArray();
				ByteArrayBody baba1 = new ByteArrayBody(byteArray1, "image1.jpg");
				reqEntity.addPart("image1", baba1);

				if(images.size() > 1) {
					ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
					images.get(1).compress(Bitmap.CompressFormat.JPEG, 100, stream2);
					byte[] byteArray2 = stream2.toByteArray();
					ByteArrayBody baba2 = new ByteArrayBody(byteArray2, "image2.jpg");
					reqEntity.addPart("image2", baba2);
				}

				if(images.size() > 2) {
					ByteArrayOutputStream stream3 = new ByteArrayOutputStream();
					images.get(2).compress(Bitmap.CompressFormat.JPEG, 100, stream3);
					byte[] byteArray3 = stream3.toByteArray();
					ByteArrayBody baba3 = new ByteArrayBody(byteArray3, "image3.jpg");
					reqEntity.addPart("image3", baba3);
				}

				if(images.size() > 3) {
					ByteArrayOutputStream stream4 = new ByteArrayOutputStream();
					images.get(3).compress(Bitmap.CompressFormat.JPEG, 100, stream4);
					byte[] byteArray4 = stream4.toByteArray();
					ByteArrayBody baba4 = new ByteArrayBody(byteArray4, "image4.jpg");
					reqEntity.addPart("image4", baba4);
				}
				// Sent once: later posts on this instance don't upload these images again.
				images = null;

				for(int i=0; i<data.size(); i++) {
					NameValuePair current = data.get(i);
					reqEntity.addPart(current.getName(), new StringBody(current.getValue(), Charset.forName("UTF-8")));
				}

				method.setEntity(reqEntity);
				// Must run after the last addPart and before execute, since transferred is called
				// only while the entity is written during execute.
				totalSize = reqEntity.getContentLength();

				HttpResponse httpResponse = client.execute(method);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				Log.i("TAG", "Status Code: " + statusCode);

				if (statusCode == 401) {
					errorMessage = "Invalid api key.";
					return null;
				}

				return EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
			}catch(UnsupportedEncodingException e){
				errorMessage = "This encoding is not supported";
				e.printStackTrace();
			}catch(ClientProtocolException e){
				errorMessage = "Unknown protocol used";
				e.printStackTrace();
			}catch(IOException e){
				errorMessage = "No connection to the server";
				e.printStackTrace();
			}catch(Exception e) {
				errorMessage = "Unknown exception";
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * publishProgress values arrive here on the UI thread, where progressListener can update
		 * views directly.
		 */
		@Override
		protected void onProgressUpdate(Integer... progress) {
			progressListener.onProgressUpdate(progress[0]);
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(listener != null) {
				if(result != null) {
					listener.onApiDone(endpoint, result);
				}
				else {
					// Same outcome dispatch as PostTask, sharing the same static flags.
					if(errorMessage.equals("Invalid api key.")){
						if(!isGetting401Status) {
							listener.onApi401Error(endpoint);
							isGetting401Status = true;
						}
						else {
							listener.onApiError(endpoint, errorMessage);
						}
					}
					else if(errorMessage.equals("No connection to the server")) {
						if(!isNotConnecting) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(R.string.connection_error_title);
							builder.setMessage(R.string.connection_error_message);
							builder.setPositiveButton("OK", null);
							AlertDialog alert = builder.create();
							alert.show();
							
							listener.onApiError(endpoint, errorMessage);
							isNotConnecting = true;
						}
						else {
							listener.onApiError(endpoint, errorMessage);
						}
					}
					else {
						listener.onApiError(endpoint, errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * GET
	 * 
	 * **/
	
	private void doGet() {
		// Same gating as doPost: the static flags can block the call, and a failed network check
		// still lets this one request start.
		if(!isNotConnecting) {
			if(!isNetworkConnected()) {
				isNotConnecting = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.connection_error_title);
				builder.setMessage(R.string.connection_error_message);
				builder.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			}

			if(!isGetting401Status) {
				if(listener != null) listener.onApiOpen(endpoint);
				GetTask task = new GetTask();
				task.execute();        
			}
		}
	}
	
	/**
	 * Sends a GET to link with the optional Authorization header. The result and error handling
	 * match the POST tasks, and data is never used.
	 */
	private class GetTask extends AsyncTask<String, Integer, String>{
		String errorMessage;
		
		@Override
		protected String doInBackground(String... params) {
			try{
				HttpClient client = new DefaultHttpClient();
				HttpGet method = new HttpGet(link);
				// Logs the full URL, query parameters included, at verbose level under the tag
				// "TAG".
				Log.v("TAG", "Link: " + link);
				if(apikey != "") {
					method.setHeader("Authorization", apikey);
				}

				HttpResponse httpResponse = client.execute(method);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				Log.i("TAG", "Status Code: " + statusCode);

				if (statusCode == 401) {
					errorMessage = "Invalid api key.";
					return null;
				}
				
				// The body is decoded as UTF-8 whatever charset the response declares.
				return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			}catch(UnsupportedEncodingException e){
				errorMessage = "This encoding is not supported";
				e.printStackTrace();
			}catch(ClientProtocolException e){
				errorMessage = "Unknown protocol used";
				e.printStackTrace();
			}catch(IOException e){
				errorMessage = "No connection to the server";
				e.printStackTrace();
			}catch(Exception e) {
				errorMessage = "Unknown exception";
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(listener != null) {
				if(result != null) {
					listener.onApiDone(endpoint, result);
				}
				else {
					if(errorMessage.equals("Invalid api key.")){
						if(!isGetting401Status) {
							listener.onApi401Error(endpoint);
							isGetting401Status = true;
						}
						else {
							listener.onApiError(endpoint, errorMessage);
						}
					}
					else if(errorMessage.equals("No connection to the server")) {
						if(!isNotConnecting) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(R.string.connection_error_title);
							builder.setMessage(R.string.connection_error_message);
							builder.setPositiveButton("OK", null);
							AlertDialog alert = builder.create();
							alert.show();
							
							listener.onApiError(endpoint, errorMessage);
							isNotConnecting = true;
						}
						else {
							listener.onApiError(endpoint, errorMessage);
						}
					}
					else {
						listener.onApiError(endpoint, errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * DELETE
	 * 
	 * **/
	
	private void doDelete() {
		// Same gating as the other do* methods, starting a DeleteTask.
		if(!isNotConnecting) {
			if(!isNetworkConnected()) {
				isNotConnecting = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.connection_error_title);
				builder.setMessage(R.string.connection_error_message);
				builder.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			}

			if(!isGetting401Status) {
				if(listener != null) listener.onApiOpen(endpoint);
				DeleteTask task = new DeleteTask();
				task.execute();        
			}
		}
	}
	
	/**
	 * Sends an HTTP DELETE with no body. The response is handled exactly as in GetTask.
	 */
	private class DeleteTask extends AsyncTask<String, Integer, String>{
		String errorMessage;
		
		@Override
		protected String doInBackground(String... params) {
			try{
				HttpClient client = new DefaultHttpClient();
				HttpDelete method = new HttpDelete(link);

				if(apikey != "") {
					method.setHeader("Authorization", apikey);
				}

				HttpResponse httpResponse = client.execute(method);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				Log.i("TAG", "Status Code: " + statusCode);
				
				if (statusCode == 401) {
					errorMessage = "Invalid api key.";
					return null;
				}

				return EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
			}catch(UnsupportedEncodingException e){
				errorMessage = "This encoding is not supported";
				e.printStackTrace();
			}catch(ClientProtocolException e){
				errorMessage = "Unknown protocol used";
				e.printStackTrace();
			}catch(IOException e){
				errorMessage = "No connection to the server";
				e.printStackTrace();
			}catch(Exception e) {
				errorMessage = "Unknown exception";
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if(listener != null) {
				if(result != null) {
					listener.onApiDone(endpoint, result);
				}
				else {
					if(errorMessage.equals("Invalid api key.")){
						if(!isGetting401Status) {
							listener.onApi401Error(endpoint);
							isGetting401Status = true;
						}
						else {
							listener.onApiError(endpoint, errorMessage);
						}
					}
					else if(errorMessage.equals("No connection to the server")) {
						if(!isNotConnecting) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(R.string.connection_error_title);
							builder.setMessage(R.string.connection_error_message);
							builder.setPositiveButton("OK", null);
							AlertDialog alert = builder.create();
							alert.show();
							
							listener.onApiError(endpoint, errorMessage);
							isNotConnecting = true;
						}
						else {
							listener.onApiError(endpoint, errorMessage);
						}
					}
					else {
						listener.onApiError(endpoint, errorMessage);
					}
				}
			}
		}
	}
	
	/**
	 * Reads the current default network from the system connectivity service.
	 */
	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
		// A null NetworkInfo means no active network. A network that is still connecting counts as
		// connected, so the request is tried.
		return netWorkInfo != null && netWorkInfo.isConnectedOrConnecting();
	}
}
