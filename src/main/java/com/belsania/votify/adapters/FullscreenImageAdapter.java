/*
 * Shows each image of the selected feed full screen in a pager and lets the user vote on it,
 * keeping the feed's local counts in step and rolling them back when the server refuses.
 * instantiateItem inflates one page per image name, loads the original-size image behind a
 * circular progress ring, and draws the tick and cross buttons from feed.selectedIndex. A tap
 * first edits the shared FeedModel (vote1 to vote4, numVotes, selectedIndex), saving the prior
 * choice in previousIndex, then calls doCreateVote or doDeleteVote, which start an APIWrapper
 * request with this adapter as its delegate. The delegate callbacks show and dismiss the progress
 * dialog, undo the local change on failure, and on success return RESULT_OK and close the
 * activity.
 */
package com.belsania.votify.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.activity.LoginActivity;
import com.belsania.votify.delegate.APIWrapperDelegate;
import com.belsania.votify.models.FeedModel;
import com.belsania.votify.utils.APIEndpoint;
import com.belsania.votify.utils.APIWrapper;
import com.belsania.votify.utils.SharedVariables;
import com.belsania.votify.utils.TouchImageView;
import com.belsania.votify.utils.Utils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pascalwelsch.holocircularprogressbar.HoloCircularProgressBar;

import org.json.JSONObject;

public class FullscreenImageAdapter extends PagerAdapter implements APIWrapperDelegate {

	private Activity activity;
	private String[] imageNames;
	private LayoutInflater inflater;
	/**
	 * Shared by every page: RGB_565 bitmaps (two bytes per pixel), memory and disk caching,
	 * EXACTLY scaling, and placeholder drawables for an empty URI or a failed load.
	 */
	DisplayImageOptions options;
	/**
	 * Read once from SharedVariables.selectedFeed in the constructor. The click handlers change
	 * this same object, so anything else holding that reference sees the new counts before the
	 * server replies.
	 */
	FeedModel feed;
	// The choice before the tap, put back when the vote fails.
	int previousIndex;
	/**
	 * A new dialog is built for each request, but it is only shown when the API reports onApiOpen.
	 * The callbacks dismiss whichever dialog was created last.
	 */
	ProgressDialog progressDialog;

	// constructor
	public FullscreenImageAdapter(Activity activity, String[] imageNames) {
		this.activity = activity;
		this.imageNames = imageNames;
		options = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		
		feed = SharedVariables.selectedFeed;
	}

	@Override
	public int getCount() {
		return this.imageNames.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.item_fullscreen_image, container, false);

		final TouchImageView imageDisplay = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);
		final ImageView buttonTick = (ImageView) viewLayout.findViewById(R.id.tickButton);
		final ImageView buttonCross = (ImageView) viewLayout.findViewById(R.id.crossButton);
		final HoloCircularProgressBar progressBar = (HoloCircularProgressBar) viewLayout.findViewById(R.id.holoCircularProgressBar);
		
		// An expired feed with no vote hides both buttons so nothing can be voted. An expired feed
		// the user already voted on still shows its buttons and their state.
		if (feed.isExpired && feed.selectedIndex == -1) {
			buttonTick.setVisibility(View.GONE);
			buttonCross.setVisibility(View.GONE);
		} else {
			// With one image, tick is choice 1 and cross is choice 2 on the same picture. For
			// example, selectedIndex 2 shows tick_unselected and cross_selected.
			if (feed.numImages == 1) {
				buttonCross.setVisibility(View.VISIBLE);
				if (feed.selectedIndex == 1) {
					buttonTick.setImageResource(R.drawable.tick_selected);
					buttonCross.setImageResource(R.drawable.cross_unselected);
				} else if (feed.selectedIndex == 2) {
					buttonTick.setImageResource(R.drawable.tick_unselected);
					buttonCross.setImageResource(R.drawable.cross_selected);
				} else {
					buttonTick.setImageResource(R.drawable.tick_normal);
					buttonCross.setImageResource(R.drawable.cross_normal);
				}
			} else {
				// With several images only the tick shows. Choices are 1-based, so page position 0
				// is choice 1, and the tick is highlighted only on the page whose position + 1
				// equals selectedIndex.
				buttonCross.setVisibility(View.GONE);
				if (feed.selectedIndex > -1) {
					if (feed.selectedIndex == position + 1) {
						buttonTick.setImageResource(R.drawable.tick_selected);
					} else {
						buttonTick.setImageResource(R.drawable.tick_unselected);
					}
				} else {
					buttonTick.setImageResource(R.drawable.tick_normal);
				}				
			}
		}
		
		// The ring restarts at 0 for each built page and fills from the loader's byte counts.
		progressBar.setProgress(0.0f);
		progressBar.setProgressColor(0xffaeaeae);
		progressBar.setProgressBackgroundColor(0xff121212);

		ImageLoader.getInstance().displayImage(Utils.getQuestionOriginalImageURL(imageNames[position]), imageDisplay, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				Log.e("TAG", "Loading Image ... Failed");
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				Log.e("TAG", "Loading Image ... Completed");
				progressBar.setVisibility(View.GONE);
				imageDisplay.setZoom(1.0f);
			}
		}, new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
				// This is the fraction of bytes read, from 0 to 1. For example, 30000 of 120000
				// gives 0.25. The float casts keep integer division from truncating it to 0.
				progressBar.setProgress((float)current / (float)total);
			}
		});
		
		buttonTick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every position follows the same pattern: take one count from the previous
				// choice, then either add one to the tapped choice or, if it was already chosen,
				// switch it off. Example: selectedIndex is 3 and page 0 is tapped, so vote3 drops
				// by one, vote1 rises by one, numVotes is unchanged, selectedIndex becomes 1 and a
				// vote is created. Tapping page 0 again lowers vote1 and numVotes, sets
				// selectedIndex to -1 and deletes the vote.
				boolean shouldChange = true;
				// This is saved before any counter changes so that onApiError and onApiDone can
				// pass it to undoVote.
				previousIndex = feed.selectedIndex;
				if (position == 0) {
					if (feed.selectedIndex == 1) {
						shouldChange = false;
					} else if (feed.selectedIndex == 2) {
						feed.vote2--;
					} else if (feed.selectedIndex == 3) {
						feed.vote3--;
					} else if (feed.selectedIndex == 4) {
						feed.vote4--;
					}
					
					if (shouldChange) {
						// numVotes counts voters, not choices. It rises only when there was no
						// previous choice (-1); switching from one choice to another leaves it
						// unchanged.
						if (feed.selectedIndex == -1) {
							feed.numVotes++;
						}
						feed.vote1++;
						feed.selectedIndex = 1;
						doCreateVote(feed);
					} else {
						feed.vote1--;
						feed.selectedIndex = -1;
						feed.numVotes--;
						doDeleteVote(feed);
					}
				} else if (position == 1) {
					if (feed.selectedIndex == 1) {
						feed.vote1--;
					} else if (feed.selectedIndex == 2) {
						shouldChange = false;
					} else if (feed.selectedIndex == 3) {
						feed.vote3--;
					} else if (feed.selectedIndex == 4) {
						feed.vote4--;
					}
					
					if (shouldChange) {
						if (feed.selectedIndex == -1) {
							feed.numVotes++;
						}
						feed.vote2++;
						feed.selectedIndex = 2;
						doCreateVote(feed);
					} else {
						feed.vote2--;
						feed.selectedIndex = -1;
						feed.numVotes--;
						doDeleteVote(feed);
					}
				} else if (position == 2) {
					if (feed.selectedIndex == 1) {
						feed.vote1--;
					} else if (feed.selectedIndex == 2) {
						feed.vote2--;
					} else if (feed.selectedIndex == 3) {
						shouldChange = false;
					} else if (feed.selectedIndex == 4) {
						feed.vote4--;
					}
					
					if (shouldChange) {
						if (feed.selectedIndex == -1) {
							feed.numVotes++;
						}
						feed.vote3++;
						feed.selectedIndex = 3;
						doCreateVote(feed);
					} else {
						feed.vote3--;
						feed.selectedIndex = -1;
						feed.numVotes--;
						doDeleteVote(feed);
					}
				} else if (position == 3) {
					if (feed.selectedIndex == 1) {
						feed.vote1--;
					} else if (feed.selectedIndex == 2) {
						feed.vote2--;
					} else if (feed.selectedIndex == 3) {
						feed.vote3--;
					} else if (feed.selectedIndex == 4) {
						shouldChange = false;
					}
					
					if (shouldChange) {
						if (feed.selectedIndex == -1) {
							feed.numVotes++;
						}
						feed.vote4++;
						feed.selectedIndex = 4;
						doCreateVote(feed);
					} else {
						feed.vote4--;
						feed.selectedIndex = -1;
						feed.numVotes--;
						doDeleteVote(feed);
					}
				}
			}
		});
		
		// The cross always stands for choice 2 and is hidden unless feed.numImages is 1. It
		// follows the same toggle rules as the tick at position 1.
		buttonCross.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean shouldChange = true;
				previousIndex = feed.selectedIndex;
				if (feed.selectedIndex == 1) {
					feed.vote1--;
				} else if (feed.selectedIndex == 2) {
					shouldChange = false;
				} else if (feed.selectedIndex == 3) {
					feed.vote3--;
				} else if (feed.selectedIndex == 4) {
					feed.vote4--;
				}
				
				if (shouldChange) {
					if (feed.selectedIndex == -1) {
						feed.numVotes++;
					}
					feed.vote2++;
					feed.selectedIndex = 2;
					doCreateVote(feed);
				} else {
					feed.vote2--;
					feed.selectedIndex = -1;
					feed.numVotes--;
					doDeleteVote(feed);
				}
			}
		});

		// The page view is added and also returned as the page key. isViewFromObject compares by
		// identity, and destroyItem removes that same view.
		container.addView(viewLayout);

		return viewLayout;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
	
	/**
	 * Sends feed.selectedIndex as the new choice, so the click handler must update it before this
	 * call. The dialog is only configured here; onApiOpen shows it. Any exception is printed and
	 * swallowed, and the local counts stay as already changed.
	 */
	private void doCreateVote(FeedModel feed) {
		try {
			APIWrapper api = new APIWrapper(activity, SharedVariables.APIKEY, this);
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("Voting...");
			progressDialog.setCancelable(false);
			api.vote(feed.feedId, feed.selectedIndex);
			
			// Google analytics
			Tracker t = ((SVApplication) activity.getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder().setCategory("Questions").setAction("Vote").setLabel(String.valueOf(feed.feedId)).build());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Works like doCreateVote but sends only the feed id, which clears the user's vote. The dialog
	 * and the analytics event are labelled as an unvote.
	 */
	private void doDeleteVote(FeedModel feed) {
		try {
			APIWrapper api = new APIWrapper(activity, SharedVariables.APIKEY, this);
			progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage("Unvoting...");
			progressDialog.setCancelable(false);
			api.unvote(feed.feedId);
			
			// Google analytics
			Tracker t = ((SVApplication) activity.getApplication()).getTracker(SVApplication.TrackerName.APP_TRACKER);
			t.send(new HitBuilders.EventBuilder().setCategory("Questions").setAction("Unvote").setLabel(String.valueOf(feed.feedId)).build());
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onApiOpen(APIEndpoint endPoint) {
		// Relies on doCreateVote or doDeleteVote having set progressDialog for this request.
		progressDialog.show();
	}

	@Override
	public void onApiError(APIEndpoint endPoint, String error) {
		progressDialog.dismiss();
		// On a transport error, the counts go back to the state saved in previousIndex.
		feed.undoVote(previousIndex);
		Log.v("TAG", error);
	}

	@Override
	public void onApiDone(APIEndpoint endPoint, String response) {
		progressDialog.dismiss();
		Log.v("TAG", response);
		
		try {
			// error_code 0 returns RESULT_OK to the launching activity and closes this one. Any
			// other code puts the counts back; 1002 also shows the question-deleted alert and 1001
			// the permission alert.
			if (endPoint == APIEndpoint.API_VOTE) {
				JSONObject responseJSON = new JSONObject(response);
				int errorCode = responseJSON.getInt("error_code");
				// The rollback happens before any alert. The alerts below only inform the user and
				// have no-op buttons.
				if (errorCode != 0) feed.undoVote(previousIndex);
				if (errorCode == 0) {
					Intent returnIntent = new Intent();
					activity.setResult(Activity.RESULT_OK, returnIntent);
					activity.finish();
				} else if (errorCode == 1002) {
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(activity);
					errorAlert.setTitle(R.string.question_deleted);
					errorAlert.setMessage(R.string.question_deleted_message);
					errorAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					});
					errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				} else if (errorCode == 1001) {
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(activity);
					errorAlert.setTitle(R.string.permission_error);
					errorAlert.setMessage(R.string.permission_error_message);
					errorAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					});
					errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				}
			} else if (endPoint == APIEndpoint.API_UNVOTE) {
				JSONObject responseJSON = new JSONObject(response);
				int errorCode = responseJSON.getInt("error_code");
				if (errorCode != 0) feed.undoVote(previousIndex);
				if (errorCode == 0) {
					Intent returnIntent = new Intent();
					activity.setResult(Activity.RESULT_OK, returnIntent);
					activity.finish();
				} else if (errorCode == 1002) {
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(activity);
					errorAlert.setTitle(R.string.question_deleted);
					errorAlert.setMessage(R.string.question_deleted_message);
					errorAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					});
					errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				} else if (errorCode == 1001) {
					AlertDialog.Builder errorAlert = new AlertDialog.Builder(activity);
					errorAlert.setTitle(R.string.permission_error);
					errorAlert.setMessage(R.string.permission_error_message);
					errorAlert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					});
					errorAlert.setIcon(android.R.drawable.ic_dialog_alert);
					AlertDialog alert = errorAlert.create();
					alert.show();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onApi401Error(APIEndpoint endPoint) {
		// This acts only after a request from this adapter has created a dialog. The NEW_TASK and
		// CLEAR_TASK flags clear the task, so LoginActivity becomes the only activity left.
		if(progressDialog != null) {
			progressDialog.dismiss();
			Intent intent = new Intent(activity, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			activity.startActivity(intent);
			activity.finish();
		}
	}
}
