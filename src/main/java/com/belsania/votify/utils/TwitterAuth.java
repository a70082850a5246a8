/*
 * Gives the listener a twitter4j client signed in to the user's account. If a token is already
 * stored, the listener is called at once. Otherwise the request token is fetched in the background
 * and the authorisation page is shown in a dialog. When that page redirects with a verifier,
 * getAccessToken exchanges it for an access token in the background, stores it, and only then
 * calls the listener.
 */
package com.belsania.votify.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.belsania.votify.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The Twitter sign-in that the sign-in and invite screens share, as TwitterFriendsFragment does
 * it: a token kept under ACCESS_TOKEN in VOTIFY_PREFERENCES is used again; otherwise the user
 * authorises the app in the auth_dialog web view, and the token that the verifier buys is kept.
 */
public class TwitterAuth {

	public interface Listener {
		/**
		 * Called on the main thread with a client that acts for the signed-in account.
		 */
		void onAuthorized(Twitter twitter);
	}

	public static void authorize(final Activity activity, final Listener listener) {
		final Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
		final SharedPreferences pref = activity.getSharedPreferences("VOTIFY_PREFERENCES", Context.MODE_PRIVATE);
		// The stored pair is used again with no network call, and the listener runs on the
		// caller's thread before authorize returns.
		if (pref.contains("ACCESS_TOKEN")) {
			twitter.setOAuthAccessToken(new AccessToken(pref.getString("ACCESS_TOKEN", ""), pref.getString("ACCESS_TOKEN_SECRET", "")));
			listener.onAuthorized(twitter);
			return;
		}
		new AsyncTask<Void, Void, RequestToken>() {
			@Override
			protected RequestToken doInBackground(Void... params) {
				try {
					// Any failure turns into null here, and onPostExecute then shows the network
					// error.
					return twitter.getOAuthRequestToken();
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(final RequestToken requestToken) {
				if (requestToken == null) {
					Toast.makeText(activity, "Sorry !, Network Error or Invalid Credentials", Toast.LENGTH_SHORT).show();
					return;
				}
				final Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.auth_dialog);
				WebView web = (WebView) dialog.findViewById(R.id.webview);
				web.getSettings().setJavaScriptEnabled(true);
				web.setWebViewClient(new WebViewClient() {
					// Redirects can start the verifier page more than once; this flag makes sure
					// the verifier is exchanged only once.
					boolean authComplete = false;

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						// The callback address carries the verifier as its oauth_verifier query
						// parameter.
						if (url.contains("oauth_verifier") && !authComplete) {
							authComplete = true;
							dialog.dismiss();
							getAccessToken(twitter, requestToken, Uri.parse(url).getQueryParameter("oauth_verifier"), pref, listener);
						} else if (url.contains("denied")) {
							dialog.dismiss();
							Toast.makeText(activity, "Sorry !, Permission Denied", Toast.LENGTH_SHORT).show();
						}
					}
				});
				web.loadUrl(requestToken.getAuthorizationURL());
				dialog.show();
			}
		}.execute();
	}

	private static void getAccessToken(final Twitter twitter, final RequestToken requestToken, final String verifier,
			final SharedPreferences pref, final Listener listener) {
		new AsyncTask<Void, Void, AccessToken>() {
			@Override
			protected AccessToken doInBackground(Void... params) {
				try {
					return twitter.getOAuthAccessToken(requestToken, verifier);
				} catch (Exception ex) {
					ex.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(AccessToken accessToken) {
				// A failed exchange stores nothing and shows nothing, and the listener is never
				// called.
				if (accessToken == null) return;
				// The token is stored before the listener runs, so later calls to authorize skip
				// the web sign-in.
				pref.edit().putString("ACCESS_TOKEN", accessToken.getToken())
						.putString("ACCESS_TOKEN_SECRET", accessToken.getTokenSecret()).commit();
				listener.onAuthorized(twitter);
			}
		}.execute();
	}
}
