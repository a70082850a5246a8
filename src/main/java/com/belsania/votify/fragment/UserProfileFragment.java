/*
 * Shows another user's profile as a ListView whose header holds the avatar, name, social link
 * buttons, follow button and four tab counters, and whose body switches between four paged lists:
 * posted questions, voted questions, followings and followers. onCreateView builds the header and
 * adapters and requests the profile, whose response fills the counters and the first page of every
 * list through updateUserInfo. Scrolling to the end of the list requests the next page of the
 * shown tab. onApiOpen, onApiDone and onApiError keep the busy flag, the progress indicators and
 * the per-tab page counters in step with each request. Follow and unfollow results are handed to
 * the host activity, and the public updateFollowingStatus applies such a result to the header and
 * both user lists here.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.BaseActivity;
import com.belsania.votify.adapters.MiniQuestionAdapter;
import com.belsania.votify.adapters.UserAdapter;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.delegate.UpdateFollowingDelegate;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.Blur;
import com.belsania.votify.utils.SharedVariables;
import com.belsania.votify.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, scroll, API and header-menu listener, so all four tabs share one scroll
 * handler and one set of API callbacks that branch on menuIndex and on the endpoint.
 */
public class UserProfileFragment extends SherlockFragment implements View.OnClickListener, APIWrapperDelegate, AbsListView.OnScrollListener, HeaderMenuDelegate{
	/**
	 * The profile shown. It is set by the one-argument constructor or restored from saved state,
	 * and updateUserInfo and updateFollowingStatus change it in place, so onClick always sees the
	 * latest follow state and links.
	 */
	UserModel user;
	
	TextView textPosteds, textVoteds, textFollowings, textFollowers;
	TextView textFullname;
	RelativeLayout layoutPosted, layoutVoted, layoutFollowing, layoutFollower;
	ImageView iconPosted, iconVoted, iconFollowing, iconFollower;
	ImageButton buttonFacebook, buttonTwitter, buttonGoogle;
	
	ImageButton buttonFollow;
	
	ListView listView;
	
	View headerView;
	/**
	 * Backing lists held by reference by the four adapters. updateUserInfo clears and refills each
	 * one, and onApiDone then appends later pages to it.
	 */
	ArrayList<FeedModel> posteds;
	ArrayList<FeedModel> voteds;
	ArrayList<UserModel> followings;
	ArrayList<UserModel> followers;	
	
	UserAdapter adapterFollowings;
	UserAdapter adapterFollowers;
	MiniQuestionAdapter adapterPosteds;
	MiniQuestionAdapter adapterVoteds;
	
	/**
	 * True while a request is in flight. onScroll checks it so that reaching the end of the list
	 * sends only one page request. Every request passing through onApiOpen sets it, including
	 * profile and follow calls, and onApiDone and onApiError clear it.
	 */
	boolean isLoading;
	/**
	 * Whether another page may exist for each tab. A response with fewer than 10 items clears the
	 * flag: 7 items stop the paging, while exactly 10 let the next scroll ask for the following
	 * page.
	 */
	boolean hasNextPosteds;
	boolean hasNextVoteds;
	boolean hasNextFollowings;
	boolean hasNextFollowers;
	
	/**
	 * Last page requested per tab. The profile response stands for page 0, onScroll raises the
	 * counter before each request, and a failed request lowers it again.
	 */
	int currentPagePosteds;
	int currentPageVoteds;
	int currentPageFollowings;
	int currentPageFollowers;
	
	/**
	 * Shown tab: 0 posted, 1 voted, 2 followings, 3 followers. It decides which adapter the
	 * ListView holds, which list onScroll pages, and which adapter a response notifies.
	 */
	int menuIndex=0;
	
	Typeface customFont;
	ProgressBar progressBar;
	
	/**
	 * Image options for the background avatar; circularOptions below is the same set plus a
	 * rounding displayer.
	 */
	DisplayImageOptions options;
	DisplayImageOptions circularOptions;
	ProgressDialog progressDialog;
	ImageView circularAvatar;
	ImageView blurredAvatar;
	private ImageLoadingListener animateFirstListenerBlur;
	
	/**
	 * The user must not be null, because onCreateView reads its fields at once.
	 */
	public UserProfileFragment (UserModel user) {
		this.user = user;
	}

	/**
	 * Used when the system recreates the fragment; in that case user comes only from the "user"
	 * entry written by onSaveInstanceState.
	 */
	public UserProfileFragment() {
	}

	/**
	 * Stores the current profile, including follow state and links updated since creation, under
	 * the key that onCreateView reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("user", user);
	}
	
	/**
	 * Rebuilds everything each time the view is created, so lists, adapters and paging state start
	 * empty. The lists are built before the adapters that wrap them, and addHeaderView comes
	 * before setAdapter, an order older Android versions require.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // A fragment that the system makes again gets its settings back from the saved state.
        if (savedInstanceState != null) user = (UserModel) savedInstanceState.getSerializable("user");
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        // Reports a screen view named UserProfilePage to the application's Google Analytics
        // tracker.
        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
				SVApplication.TrackerName.APP_TRACKER);
		t.setScreenName("UserProfilePage");
		t.send(new HitBuilders.AppViewBuilder().build());
		customFont = Typeface.createFromAsset(getActivity().getAssets(),"HelveticaNeueLight.otf");
		// Needs the activity's action bar custom view, which is reachable here because the
		// fragment is attached.
		updateHeaderMenu();
		listView = (ListView) view.findViewById(R.id.listView);
		posteds = new ArrayList<FeedModel>();
		voteds = new ArrayList<FeedModel>();
		followings = new ArrayList<UserModel>();
		followers = new ArrayList<UserModel>();
		
		adapterPosteds = new MiniQuestionAdapter(this, posteds);
		adapterVoteds = new MiniQuestionAdapter(this, voteds);
		adapterFollowings = new UserAdapter(this, followings);
		adapterFollowers = new UserAdapter(this, followers);
		
		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_user_profile_header, listView, false);
		blurredAvatar = (ImageView)headerView.findViewById(R.id.blurredAvatar);
		circularAvatar = (ImageView)headerView.findViewById(R.id.avatar);
		
		textFullname = (TextView)headerView.findViewById(R.id.fullname);
		textFullname.setTypeface(customFont);
		buttonFollow = (ImageButton)headerView.findViewById(R.id.buttonFollowing);
		buttonFollow.setOnClickListener(this);
		buttonFacebook = (ImageButton)headerView.findViewById(R.id.buttonFacebook);
		buttonFacebook.setOnClickListener(this);
		buttonTwitter = (ImageButton)headerView.findViewById(R.id.buttonTwitter);
		buttonTwitter.setOnClickListener(this);
		buttonGoogle = (ImageButton)headerView.findViewById(R.id.buttonGoogle);
		buttonGoogle.setOnClickListener(this);
		
		textPosteds = (TextView)headerView.findViewById(R.id.textPosteds);
		textPosteds.setTypeface(customFont);
		textVoteds = (TextView)headerView.findViewById(R.id.textVoteds);
		textVoteds.setTypeface(customFont);
		textFollowings = (TextView)headerView.findViewById(R.id.textFollowings);
		textFollowings.setTypeface(customFont);
		textFollowers = (TextView)headerView.findViewById(R.id.textFollowers);
		textFollowers.setTypeface(customFont);
		
		layoutPosted = (RelativeLayout)headerView.findViewById(R.id.layoutPosted);
		layoutPosted.setOnClickListener(this);
		layoutVoted = (RelativeLayout)headerView.findViewById(R.id.layoutVoted);
		layoutVoted.setOnClickListener(this);
		layoutFollowing = (RelativeLayout)headerView.findViewById(R.id.layoutFollowing);
		layoutFollowing.setOnClickListener(this);
		layoutFollower = (RelativeLayout)headerView.findViewById(R.id.layoutFollower);
		layoutFollower.setOnClickListener(this);
		
		iconPosted = (ImageView)headerView.findViewById(R.id.iconPosted);
		iconVoted = (ImageView)headerView.findViewById(R.id.iconVoted);
		iconFollowing = (ImageView)headerView.findViewById(R.id.iconFollowing);
		iconFollower = (ImageView)headerView.findViewById(R.id.iconFollower);
		
		listView.addHeaderView(headerView);
		
		// The posted tab is the default, matching the menuIndex of 0 set further down.
		listView.setAdapter(adapterPosteds);
		listView.setOnScrollListener(this);
		
		// This first button image comes from the user passed in. updateUserInfo later replaces it
		// with the server's state, which can also be friend_button when both users follow each
		// other.
		if (user.isFollowing) {
			buttonFollow.setImageResource(R.drawable.following_button);
		} else {
			buttonFollow.setImageResource(R.drawable.follow_button);
		}

		// Both option sets cache in memory and on disk and show the stub, empty and error
		// drawables. circularOptions adds a RoundedBitmapDisplayer with a 500-pixel corner radius
		// to round the avatar.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.build();
		
		circularOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(500))
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.build();
		
		animateFirstListenerBlur = new AnimateFirstDisplayListener(getActivity());
		// The same avatar URL is loaded into two views. The background view goes through
		// AnimateFirstDisplayListener, which swaps in a blurred copy; the circular view uses a
		// plain listener that changes nothing.
		ImageLoader.getInstance().displayImage(Utils.getAvatarURL(user.avatar, 200), blurredAvatar, options, animateFirstListenerBlur);	
		ImageLoader.getInstance().displayImage(Utils.getAvatarURL(user.avatar, 200), circularAvatar, circularOptions, new SimpleImageLoadingListener());
		
		textFullname.setText(user.fullname);
		
		// The fragment passes itself as the delegate, so the profile response reaches onApiDone
		// and then updateUserInfo. The dialog built here is the one onApiOpen shows for this
		// request.
		APIWrapper api = new APIWrapper(getActivity(),SharedVariables.APIKEY, this);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		api.getUserProfile(user.userId);	
		// Paging state is reset so that a recreated view starts again from page 0. The profile
		// response then sets every hasNext flag from the size of its lists.
		menuIndex = 0;
		hasNextPosteds = true;
		hasNextVoteds = true;
		hasNextFollowings = true;
		hasNextFollowers = true;
		
		currentPagePosteds = 0;
		currentPageVoteds = 0;
		currentPageFollowings = 0;
		currentPageFollowers = 0;
		
        return view;
    }
	
	/**
	 * Shows the blocking dialog for profile, follow and unfollow requests, and the action bar
	 * spinner for later pages. Any exception, such as a missing custom view, is printed and
	 * swallowed, and isLoading is then left unchanged.
	 */
	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		try {
			if (endPoint == APIEndpoint.API_GET_USER_PROFILES || endPoint == APIEndpoint.API_FOLLOW || endPoint == APIEndpoint.API_UNFOLLOW) {
				progressDialog.show();
			}
			// Only pages after the first show the spinner; onScroll raises the counter before the
			// call, so its first page request already arrives here with a value of 1.
			if (endPoint == APIEndpoint.API_GET_USER_POSTEDS && currentPagePosteds > 0) {
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				View customActionView = actionBar.getCustomView();
				customActionView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
			if (endPoint == APIEndpoint.API_GET_USER_VOTEDS && currentPageVoteds > 0) {
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				View customActionView = actionBar.getCustomView();
				customActionView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
			if (endPoint == APIEndpoint.API_GET_USER_FOLLOWINGS && currentPageFollowings > 0) {
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				View customActionView = actionBar.getCustomView();
				customActionView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
			if (endPoint == APIEndpoint.API_GET_USER_FOLLOWERS && currentPageFollowers > 0) {
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				View customActionView = actionBar.getCustomView();
				customActionView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
			isLoading = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Undoes what onApiOpen did for the endpoint and clears isLoading, so that the next
	 * end-of-list scroll can send a request again.
	 */
	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		try {
			if (endPoint == APIEndpoint.API_GET_USER_PROFILES || endPoint == APIEndpoint.API_FOLLOW || endPoint == APIEndpoint.API_UNFOLLOW) {
				progressDialog.dismiss();
			}
			if (endPoint == APIEndpoint.API_GET_USER_POSTEDS && currentPagePosteds > 0) {
				// A page that failed is asked for again on the next scroll.
				currentPagePosteds--;
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				View customActionView = actionBar.getCustomView();
				customActionView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			// If voted page 2 fails, the counter drops back to 1, so the next scroll raises it to
			// 2 and asks for the same page.
			if (endPoint == APIEndpoint.API_GET_USER_VOTEDS && currentPageVoteds > 0) {
				currentPageVoteds--;
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				View customActionView = actionBar.getCustomView();
				customActionView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if (endPoint == APIEndpoint.API_GET_USER_FOLLOWINGS && currentPageFollowings > 0) {
				currentPageFollowings--;
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				View customActionView = actionBar.getCustomView();
				customActionView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if (endPoint == APIEndpoint.API_GET_USER_FOLLOWERS && currentPageFollowers > 0) {
				currentPageFollowers--;
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				View customActionView = actionBar.getCustomView();
				customActionView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			isLoading = false;
			
			// The error text is logged at verbose level under the tag "TAG".
			Log.v("TAG", error);
		}  catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * First hides the indicators and clears isLoading for any endpoint, then parses the body by
	 * endpoint. Each body is a JSON object whose error_code of 0 means success. A parse failure or
	 * a missing key is caught and printed, and the list keeps the items added before it.
	 */
	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		try {
			if (endPoint == APIEndpoint.API_GET_USER_PROFILES || endPoint == APIEndpoint.API_FOLLOW || endPoint == APIEndpoint.API_UNFOLLOW) {
				progressDialog.dismiss();
			}
			if (endPoint == APIEndpoint.API_GET_USER_POSTEDS && currentPagePosteds > 0) {
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				View customActionView = actionBar.getCustomView();
				customActionView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if (endPoint == APIEndpoint.API_GET_USER_VOTEDS && currentPageVoteds > 0) {
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				View customActionView = actionBar.getCustomView();
				customActionView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if (endPoint == APIEndpoint.API_GET_USER_FOLLOWINGS && currentPageFollowings > 0) {
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				View customActionView = actionBar.getCustomView();
				customActionView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			if (endPoint == APIEndpoint.API_GET_USER_FOLLOWERS && currentPageFollowers > 0) {
				ActionBar actionBar = getSherlockActivity().getSupportActionBar();
				View customActionView = actionBar.getCustomView();
				customActionView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
			isLoading = false;
			Log.v("TAG", response);
			// The profile carries the first page of all four lists, so it goes wholesale to
			// updateUserInfo.
			if (endPoint == APIEndpoint.API_GET_USER_PROFILES) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					JSONObject jUser = jResponse.getJSONObject("user");
					updateUserInfo(jUser);
				}
			} else if (endPoint == APIEndpoint.API_GET_USER_POSTEDS) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					// New items are appended after the earlier pages. The adapter is notified only
					// when its tab is shown; a hidden tab picks up its new items when onClick
					// hands its adapter to the ListView.
					JSONArray jPosteds = jResponse.getJSONArray("feeds");
					
					for (int i=0; i < jPosteds.length(); i++) {
						JSONObject jObject = jPosteds.getJSONObject(i);
						posteds.add(new FeedModel(jObject, true));
					}
					
					// Pages hold 10 items, so a short page marks the end. For example, 10 items
					// followed by 4 items stops the paging after the second request.
					if (jPosteds.length() < 10) {
						this.hasNextPosteds = false;
					} else {
						this.hasNextPosteds = true;
					}
					
					if (menuIndex == 0) {
						adapterPosteds.notifyDataSetChanged();
					}			
				} else if (currentPagePosteds > 0) {
					currentPagePosteds--;
				}				
			} else if (endPoint == APIEndpoint.API_GET_USER_VOTEDS) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					JSONArray jVoteds = jResponse.getJSONArray("feeds");
					
					for (int i=0; i < jVoteds.length(); i++) {
						JSONObject jObject = jVoteds.getJSONObject(i);
						voteds.add(new FeedModel(jObject, true));
					}
					
					if (jVoteds.length() < 10) {
						this.hasNextVoteds = false;
					} else {
						this.hasNextVoteds = true;
					}
					
					if (menuIndex == 1) {
						adapterVoteds.notifyDataSetChanged();
					}			
				} else if (currentPageVoteds > 0) {
					currentPageVoteds--;
				}
			} else if (endPoint == APIEndpoint.API_GET_USER_FOLLOWINGS) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					JSONArray jFollowings = jResponse.getJSONArray("users");
					
					for (int i=0; i < jFollowings.length(); i++) {
						JSONObject jObject = jFollowings.getJSONObject(i);
						followings.add(new UserModel(jObject, true));
					}
					
					if (jFollowings.length() < 10) {
						this.hasNextFollowings = false;
					} else {
						this.hasNextFollowings = true;
					}
					
					if (menuIndex == 2) {
						adapterFollowings.notifyDataSetChanged();
					}			
				} else if (currentPageFollowings > 0) {
					currentPageFollowings--;
				}
			} else if (endPoint == APIEndpoint.API_GET_USER_FOLLOWERS) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					JSONArray jFollowers = jResponse.getJSONArray("users");
					
					for (int i=0; i < jFollowers.length(); i++) {
						JSONObject jObject = jFollowers.getJSONObject(i);
						followers.add(new UserModel(jObject, true));
					}
					
					if (jFollowers.length() < 10) {
						this.hasNextFollowers = false;
					} else {
						this.hasNextFollowers = true;
					}
					
					if (menuIndex == 3) {
						adapterFollowers.notifyDataSetChanged();
					}			
				} else if (currentPageFollowers > 0) {
					currentPageFollowers--;
				}
			} else if (endPoint == APIEndpoint.API_FOLLOW) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					// The returned user JSON goes to the host activity, which must implement
					// UpdateFollowingDelegate. The header button is not changed on this path;
					// updateFollowingStatus is the code that redraws it.
					JSONObject juser = jResponse.getJSONObject("user");
					((UpdateFollowingDelegate)getActivity()).updateFollowingStatus(juser, true);
				}
			} else if (endPoint == APIEndpoint.API_UNFOLLOW) {
				JSONObject jResponse = new JSONObject(response);
				int errorCode = jResponse.getInt("error_code");
				if (errorCode == 0) {
					JSONObject juser = jResponse.getJSONObject("user");
					((UpdateFollowingDelegate)getActivity()).updateFollowingStatus(juser, false);
				}
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * progressDialog is created in onCreateView, so after the view exists this path dismisses it
	 * and logs out through the host, which must be a BaseActivity.
	 */
	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			((BaseActivity)getActivity()).logout();
		}
	}

	/**
	 * Left empty, because paging is driven entirely by onScroll.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}
	
	/**
	 * Runs on every scroll callback and treats the list as ended when the last visible position
	 * equals the total count, header row included. With a header and 10 posts there are 11 rows:
	 * first visible 4 plus 7 visible makes 11, so page 1 is requested. A list with a header and 3
	 * items that fits on screen also matches (0 + 4 = 4), but its hasNext flag is already false.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		int lastInScreen = firstVisibleItem + visibleItemCount;
		
		if (lastInScreen == totalItemCount) {
			try {
				if (!isLoading) {
					if (menuIndex == 0) {
						if (hasNextPosteds) {
							APIWrapper api = new APIWrapper(getActivity(),SharedVariables.APIKEY, this);
							// The counter is raised before the call so the request carries the new
							// page number. isLoading is also set here, so a second onScroll that
							// arrives before onApiOpen sends nothing.
							currentPagePosteds ++;
							api.getUserPosteds(user.userId, currentPagePosteds);
							isLoading = true;
						}
					} else if (menuIndex == 1) {
						if (hasNextVoteds) {
							APIWrapper api = new APIWrapper(getActivity(),SharedVariables.APIKEY, this);
							currentPageVoteds ++;
							api.getUserVoteds(user.userId, currentPageVoteds);
							isLoading = true;
						}
					} else if (menuIndex == 2) {
						if (hasNextFollowings) {
							APIWrapper api = new APIWrapper(getActivity(),SharedVariables.APIKEY, this);
							currentPageFollowings ++;
							api.getUserFollowings(user.userId, currentPageFollowings);
							isLoading = true;
						}
					} else if (menuIndex == 3) {
						if (hasNextFollowers) {
							APIWrapper api = new APIWrapper(getActivity(),SharedVariables.APIKEY, this);
							currentPageFollowers ++;
							api.getUserFollowers(user.userId, currentPageFollowers);
							isLoading = true;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * One handler serves the four tab headers, the follow button, the action bar back button wired
	 * in updateHeaderMenu, and the three social buttons.
	 */
	@Override
	public void onClick(View v) {
		// A click on the tab already shown is ignored. The chosen tab gets its selected icon and
		// 0xFF32B6C6 text, and the other three get their unselected icons and 0xFFA5A5A5.
		// setAdapter then shows the list's current contents, including pages that arrived while
		// the tab was hidden.
		if (v.getId() == R.id.layoutPosted) {
			if (menuIndex != 0) {
				menuIndex = 0;
				iconPosted.setImageResource(R.drawable.posted_selected);
				textPosteds.setTextColor(0xFF32B6C6);
				iconVoted.setImageResource(R.drawable.voted_unselected);
				textVoteds.setTextColor(0xFFA5A5A5);
				iconFollowing.setImageResource(R.drawable.friends_feed_unselected);
				textFollowings.setTextColor(0xFFA5A5A5);
				iconFollower.setImageResource(R.drawable.follower_unselected);
				textFollowers.setTextColor(0xFFA5A5A5);
				listView.setAdapter(adapterPosteds);
			}			
		} else if (v.getId() == R.id.layoutVoted) {
			if (menuIndex != 1) {
				menuIndex = 1;
				iconPosted.setImageResource(R.drawable.posted_unselected);
				textPosteds.setTextColor(0xFFA5A5A5);
				iconVoted.setImageResource(R.drawable.voted_selected);
				textVoteds.setTextColor(0xFF32B6C6);
				iconFollowing.setImageResource(R.drawable.friends_feed_unselected);
				textFollowings.setTextColor(0xFFA5A5A5);
				iconFollower.setImageResource(R.drawable.follower_unselected);
				textFollowers.setTextColor(0xFFA5A5A5);
				listView.setAdapter(adapterVoteds);
			}
		} else if (v.getId() == R.id.layoutFollowing) {
			if (menuIndex != 2) {
				menuIndex = 2;
				iconPosted.setImageResource(R.drawable.posted_unselected);
				textPosteds.setTextColor(0xFFA5A5A5);
				iconVoted.setImageResource(R.drawable.voted_unselected);
				textVoteds.setTextColor(0xFFA5A5A5);
				iconFollowing.setImageResource(R.drawable.friends_feed_selected);
				textFollowings.setTextColor(0xFF32B6C6);
				iconFollower.setImageResource(R.drawable.follower_unselected);
				textFollowers.setTextColor(0xFFA5A5A5);
				listView.setAdapter(adapterFollowings);
			}
		} else if (v.getId() == R.id.layoutFollower) {
			if (menuIndex != 3) {
				menuIndex = 3;
				iconPosted.setImageResource(R.drawable.posted_unselected);
				textPosteds.setTextColor(0xFFA5A5A5);
				iconVoted.setImageResource(R.drawable.voted_unselected);
				textVoteds.setTextColor(0xFFA5A5A5);
				iconFollowing.setImageResource(R.drawable.friends_feed_unselected);
				textFollowings.setTextColor(0xFFA5A5A5);
				iconFollower.setImageResource(R.drawable.follower_selected);
				textFollowers.setTextColor(0xFF32B6C6);
				listView.setAdapter(adapterFollowers);
			}
		} else if (v.getId() == R.id.buttonFollowing) {
			// The choice rests on user.isFollowing, which updateUserInfo and updateFollowingStatus
			// keep current.
			if (user.isFollowing) {
				unfollowUser(user);
			} else {
				followUser(user);
			}
		} else if (v.getId() == R.id.leftButton) {
			// Pops back to and including the back stack entry named "UserProfileFragment". If no
			// entry has that name, nothing is popped.
			getActivity().getSupportFragmentManager().popBackStack("UserProfileFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if (v.getId() == R.id.buttonFacebook) {
			// Keeps the text after the last "/" and builds an app-scoped Facebook profile address
			// from it. A link ending in "/12345" gives 12345, and a link with no "/" is used
			// whole, since lastIndexOf returns -1 and substring(0) returns the full string.
			if (user.facebookLink != null && !user.facebookLink.isEmpty()) {
				int pos = user.facebookLink.lastIndexOf("/");
				String facebookId = user.facebookLink.substring(pos + 1);
				String url = "https://www.facebook.com/app_scoped_user_id/" + facebookId + "/";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		} else if (v.getId() == R.id.buttonTwitter) {
			// Opened as stored. A null or empty link does nothing, and for such links
			// updateUserInfo shows the disabled icon.
			if (user.twitterLink != null && !user.twitterLink.isEmpty()) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(user.twitterLink));
				startActivity(i);
			}
		} else if (v.getId() == R.id.buttonGoogle) {
			if (user.googleLink != null && !user.googleLink.isEmpty()) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(user.googleLink));
				startActivity(i);
			}
		}
	}
	
	/**
	 * A new dialog replaces the field, so onApiOpen shows "Following ..." and onApiDone or
	 * onApiError dismisses this one. The analytics event, labelled with the user id, is sent
	 * whether or not the follow later succeeds.
	 */
	private void followUser(UserModel user) {
		try {          
          APIWrapper api = new APIWrapper(getActivity(),SharedVariables.APIKEY, this);
          progressDialog = new ProgressDialog(getActivity());
          progressDialog.setMessage("Following ...");
          progressDialog.setCancelable(false);
          api.follow(user.userId);
          
          // Track follow
  		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
            SVApplication.TrackerName.APP_TRACKER);

  		t.send(new HitBuilders.EventBuilder()
  			.setCategory("Users")
  			.setAction("Follow")
  			.setLabel(String.valueOf(user.userId))
  			.build());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Mirrors followUser with the "Unfollowing ..." message and an Unfollow event.
	 */
	private void unfollowUser(UserModel user) {
		try {          
          APIWrapper api = new APIWrapper(getActivity(),SharedVariables.APIKEY, this);
          progressDialog = new ProgressDialog(getActivity());
          progressDialog.setMessage("Unfollowing ...");
          progressDialog.setCancelable(false);
          api.unfollow(user.userId);
          
          // Track unfollow
  		Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
            SVApplication.TrackerName.APP_TRACKER);

  		t.send(new HitBuilders.EventBuilder()
  			.setCategory("Users")
  			.setAction("Unfollow")
  			.setLabel(String.valueOf(user.userId))
  			.build());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Applies a full profile: counters, follow button, social links and the first page of every
	 * list. The lists are cleared before refilling, so a reload replaces their contents. A missing
	 * key throws and is caught, but the steps before it stay applied; a missing google_link, for
	 * example, leaves the counters and the other buttons updated while the lists stay unchanged.
	 */
	private void updateUserInfo(JSONObject juser) {
		try {
			textPosteds.setText("Questions (" + juser.getInt("num_posted_feeds") + ")");
			textVoteds.setText("Voted On (" + juser.getInt("num_voted_feeds") + ")");
			textFollowings.setText("Following (" + juser.getInt("num_followings") + ")");
			textFollowers.setText("Follower (" + juser.getInt("num_followers") + ")");
			
			// is_follower is read only when is_following is true. Both true gives friend_button,
			// following alone gives following_button, and not following gives follow_button while
			// isFollower keeps its old value.
			boolean isFollowing = juser.getBoolean("is_following");
			if (isFollowing) {
				user.isFollowing = true;
				boolean isFollower = juser.getBoolean("is_follower");
				if (isFollower) {
					user.isFollower = true;
					buttonFollow.setImageResource(R.drawable.friend_button);
				} else {
					user.isFollower = false;
					buttonFollow.setImageResource(R.drawable.following_button);
				}
			} else {
				user.isFollowing = false;
				buttonFollow.setImageResource(R.drawable.follow_button);
			}
			
			// Each link is stored on user so that onClick can open it, and an empty string selects
			// the disabled icon.
			String facebookLink = juser.getString("facebook_link");
			user.facebookLink = facebookLink;
			if (facebookLink.isEmpty() == false) {
				buttonFacebook.setBackgroundResource(R.drawable.facebook_icon);
			} else {
				buttonFacebook.setBackgroundResource(R.drawable.facebook_icon_disabled);
			}
			
			
			String twitterLink = juser.getString("twitter_link");
			user.twitterLink = twitterLink;
			if (twitterLink.isEmpty() == false) {
				buttonTwitter.setBackgroundResource(R.drawable.twitter_icon);
			} else {
				buttonTwitter.setBackgroundResource(R.drawable.twitter_icon_disabled);
			}
			
			String googleLink = juser.getString("google_link");
			user.googleLink = googleLink;
			if (googleLink.isEmpty() == false) {
				buttonGoogle.setBackgroundResource(R.drawable.google_plus_icon);
			} else {
				buttonGoogle.setBackgroundResource(R.drawable.google_plus_icon_disabled);
			}
			
			JSONArray jPosteds = juser.getJSONArray("posted_feeds");
			JSONArray jVoteds = juser.getJSONArray("voted_feeds");
			JSONArray jFollowings = juser.getJSONArray("followings");
			JSONArray jFollowers = juser.getJSONArray("followers");
			
			posteds.clear();
			voteds.clear();
			followings.clear();
			followers.clear();
			
			for (int i=0; i < jPosteds.length(); i++) {
				JSONObject jObject = jPosteds.getJSONObject(i);
				posteds.add(new FeedModel(jObject, true));
			}
			
			for (int i=0; i < jVoteds.length(); i++) {
				JSONObject jObject = jVoteds.getJSONObject(i);
				voteds.add(new FeedModel(jObject, true));
			}
			
			for (int i=0; i < jFollowings.length(); i++) {
				JSONObject jObject = jFollowings.getJSONObject(i);
				followings.add(new UserModel(jObject, true));
			}
			
			for (int i=0; i < jFollowers.length(); i++) {
				JSONObject jObject = jFollowers.getJSONObject(i);
				followers.add(new UserModel(jObject, true));
			}
			
			// Same 10-item page rule as in onApiDone. A profile with 10 posted items lets the
			// first scroll request page 1.
			if (jPosteds.length() < 10) {
				this.hasNextPosteds = false;
			} else {
				this.hasNextPosteds = true;
			}
			
			if (jVoteds.length() < 10) {
				this.hasNextVoteds = false;
			} else {
				this.hasNextVoteds = true;
			}
			
			if (jFollowings.length() < 10) {
				this.hasNextFollowings = false;
			} else {
				this.hasNextFollowings = true;
			}
			
			if (jFollowers.length() < 10) {
				this.hasNextFollowers = false;
			} else {
				this.hasNextFollowers = true;
			}
			
			// Only the shown tab's adapter is notified; the others refresh when onClick hands
			// their adapter to the ListView.
			if (menuIndex == 0) {
				adapterPosteds.notifyDataSetChanged();
			} else if (menuIndex == 1) {
				adapterVoteds.notifyDataSetChanged();
			} else if (menuIndex == 2) {
				adapterFollowings.notifyDataSetChanged();
			} else if (menuIndex == 3) {
				adapterFollowers.notifyDataSetChanged();
			}			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fades each image URI in only the first time any listener sees it. With setBlur always true
	 * from the constructor, it then replaces the displayed bitmap with the result of Blur.fastblur
	 * called with 10.
	 */
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the record spans every instance and outlives the fragment. Entries are only
         * ever added, so a URI fades in at most once per process.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
        
        Context context;
        boolean setBlur;
        
        public AnimateFirstDisplayListener(Context context) {
        	this.context = context;
        	this.setBlur = true;
        }
        
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap is skipped, so neither the fade nor the blur runs and the view keeps
            // whatever image it already shows.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
                
                if (setBlur) {
                	Bitmap blurredImage = Blur.fastblur(this.context, loadedImage, 10);
                	imageView.setImageBitmap(blurredImage);
                }
            }
        }
    }

	/**
	 * Asks the host activity to update its menu once this fragment leaves; the host must implement
	 * NotifyUpdateMenuDelegate, or the cast throws.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		((NotifyUpdateMenuDelegate)getActivity()).notifyUpdateMenu();
	}
	
	/**
	 * Sets the shared action bar custom view for this screen: image header and back button shown,
	 * text header, menu and done button hidden. The back button's clicks go to onClick.
	 */
	@Override
	public void updateHeaderMenu() {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		View customActionView = actionBar.getCustomView();
		
		customActionView.findViewById(R.id.imageHeader).setVisibility(View.VISIBLE);
		customActionView.findViewById(R.id.textHeader).setVisibility(View.GONE);
		customActionView.findViewById(R.id.menuButton).setVisibility(View.GONE);
		customActionView.findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
		customActionView.findViewById(R.id.leftButton).setOnClickListener(this);
		
		// Show alert layout
		customActionView.findViewById(R.id.layoutAlert).setVisibility(View.VISIBLE);
		
		// Hide done button
		customActionView.findViewById(R.id.buttonDone).setVisibility(View.GONE);
	}
	
	/**
	 * Applies a follow or unfollow result. The header button changes only when the user id matches
	 * this profile, while every matching row in both lists gets the new isFollowing and both
	 * adapters are notified, whichever tab is shown. Following user 42 who follows back gives
	 * friend_button if this is 42's profile.
	 */
	public void updateFollowingStatus(JSONObject juser, boolean isFollowing) {
		try {
			int userId = juser.getInt("user_id");
			if (user.userId == userId) {
				if (isFollowing) {
					user.isFollowing = true;
					boolean isFollower = juser.getBoolean("is_follower");
					if (isFollower) {
						user.isFollower = true;
						buttonFollow.setImageResource(R.drawable.friend_button);
					} else {
						user.isFollower = false;
						buttonFollow.setImageResource(R.drawable.following_button);
					}
				} else {
					user.isFollowing = false;
					buttonFollow.setImageResource(R.drawable.follow_button);
				}
			}
			
			// Duplicates are all updated, since the loop checks each row instead of stopping at
			// the first match.
			for (int i=0; i < followings.size(); i++) {
				if (followings.get(i).userId == userId) {
					followings.get(i).isFollowing = isFollowing;
				}
			}
			adapterFollowings.notifyDataSetChanged();
			
			for (int i=0; i < followers.size(); i++) {
				if (followers.get(i).userId == userId) {
					followers.get(i).isFollowing = isFollowing;
				}
			}
			adapterFollowers.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	} 
}
