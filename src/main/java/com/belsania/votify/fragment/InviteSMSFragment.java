/*
 * Lists device contacts that have a phone number so the user can pick several and text them one
 * invite. onCreateView binds an empty users list to an SMSAdapter and starts GetContacts, which
 * reads contacts on a background thread, keeps each contact's first number, sorts by full name and
 * appends them to users on the main thread. Tapping a row toggles its isSelected flag. The
 * header's Invite button joins the selected numbers into one smsto: address, opens the messaging
 * app and pops this fragment. onDetach asks the host activity to refresh its menu.
 */
package com.belsania.votify.fragment;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.belsania.votify.R;
import com.belsania.votify.SVApplication;
import com.belsania.votify.SVApplication.TrackerName;
import com.belsania.votify.adapters.SMSAdapter;
import com.belsania.votify.delegate.HeaderMenuDelegate;
import com.belsania.votify.delegate.NotifyUpdateMenuDelegate;
import com.belsania.votify.models.UserModel;
import com.belsania.votify.utils.FullnameComparator;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Collections;

public class InviteSMSFragment extends SherlockFragment implements AbsListView.OnScrollListener,
		View.OnClickListener, HeaderMenuDelegate,
		AdapterView.OnItemClickListener{

	ProgressBar progressBar;
	boolean hasNext;

	boolean isLoading;
	ListView listView;

	ArrayList<UserModel> users;

	SMSAdapter adapter;

	ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list, container, false);

        Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
                TrackerName.APP_TRACKER);
        t.setScreenName("InviteSMSPage");
        t.send(new HitBuilders.AppViewBuilder().build());

		updateHeaderMenu();

		listView = (ListView) view.findViewById(R.id.listView);

		// The adapter holds this same list instance, and GetContacts fills it in place once the
		// load ends. Replacing the list would disconnect it from the adapter.
		users = new ArrayList<UserModel>();
		adapter = new SMSAdapter (this, users);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// The loading dialog is shown in onPreExecute on the main thread before the background
		// read starts.
		new GetContacts().execute();

		view.setBackgroundColor(Color.WHITE);

		return view;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The last row is on screen when the visible rows reach the total, e.g. first 10 plus 8
		// visible equals a total of 18.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((lastInScreen == totalItemCount)) {
			try {
				if ((isLoading == false)) {
					isLoading = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		((NotifyUpdateMenuDelegate) getActivity()).notifyUpdateMenu();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.leftButton) {
			// Inclusive pop removes this fragment's own entry too, by the name
			// InviteFriendsFragment gave it, returning to the invite screen.
			getActivity().getSupportFragmentManager().popBackStack("InviteSMSFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}else if (v.getId() == R.id.buttonDone) {
            // Every selected number gets a leading comma, e.g. selected 555-1 and 555-3 give
            // ",555-1,555-3" and then "555-1,555-3" once the comma is dropped.
            String selectedContacts = "";
            for (int i = 0; i < users.size(); i++) {
            	if (users.get(i).isSelected) {
            		selectedContacts += "," + users.get(i).socialId;
            	}
            }

            // With nothing selected the string stays empty and the tap does nothing.
            if (!selectedContacts.isEmpty()) {
            	// drop the leading comma
            	selectedContacts = selectedContacts.substring(1);
            	inviteFriend(selectedContacts);
            }
		}
	}

    @SuppressWarnings("deprecation")
	@Override
    public void updateHeaderMenu() {
        ActionBar topbar = getSherlockActivity().getSupportActionBar();
        topbar.getCustomView().findViewById(R.id.imageHeader).setVisibility(View.GONE);
        topbar.getCustomView().findViewById(R.id.textHeader).setVisibility(View.VISIBLE);
        ((TextView) topbar.getCustomView().findViewById(R.id.textHeader)).setText("Contacts");
        topbar.getCustomView().findViewById(R.id.menuButton).setVisibility(View.GONE);
        topbar.getCustomView().findViewById(R.id.leftButton).setVisibility(View.VISIBLE);
        topbar.getCustomView().findViewById(R.id.leftButton).setOnClickListener(this);
        topbar.getCustomView().findViewById(R.id.layoutAlert).setVisibility(View.GONE);
        topbar.getCustomView().findViewById(R.id.buttonDone).setVisibility(View.VISIBLE);
        ((Button) topbar.getCustomView().findViewById(R.id.buttonDone)).setText("Invite");
        topbar.getCustomView().findViewById(R.id.buttonDone).setOnClickListener(this);
    }

    public void inviteFriend(String selectedContacts) {

    	// The comma-separated numbers form the recipient list of one smsto: address.
    	Uri uri = Uri.parse("smsto:" + selectedContacts);
    	Intent it = new Intent(Intent.ACTION_SENDTO, uri);
    	it.putExtra("sms_body", "Join me on #Votify - the best free photo based voting app: https://invite-app.example");
    	startActivity(it);
        // popBackStack only enqueues the pop, so getActivity is still usable for the tracker call
        // below.
        getActivity().getSupportFragmentManager().popBackStack("InviteSMSFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        
         Tracker t = ((SVApplication) getActivity().getApplication()).getTracker(
                 TrackerName.APP_TRACKER);
         t.send(new HitBuilders.EventBuilder()
         .setCategory("Friends")
         .setAction("Invite SMS")
         .build());
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Flips the selection, then redraws so the adapter shows the new state.
		if (users.get(position).isSelected) {
			users.get(position).isSelected = false;
		}else {
			users.get(position).isSelected = true;
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Neither the String parameters nor the Boolean result are used; onPostExecute hands over the
	 * contacts whatever the result.
	 */
	private class GetContacts extends AsyncTask<String, String, Boolean> {
		// Filled off the main thread, and handed to the list on it.
		ArrayList<UserModel> contacts = new ArrayList<UserModel>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Loading ...");
			// Not cancelable, so the user cannot touch the list until the load ends.
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			try {
				ContentResolver cr = getActivity().getContentResolver();
				// A null projection returns every contact column.
				Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

				while (cursor.moveToNext()) {
					String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
					String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					boolean hasPhone;
					// HAS_PHONE_NUMBER is 0 for contacts without a number; those are skipped
					// entirely.
					if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) == 0) {
					    hasPhone = false;
					} else
					{
					    hasPhone = true;
					}

					if (hasPhone) {
						UserModel user = new UserModel();
						user.fullname = contactName;
						// One extra query per contact with a phone, selecting that contact's phone
						// rows by CONTACT_ID.
						Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
										ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);
						// only the contact's first number is used
						while (phones.moveToNext()) {
							String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

							user.socialId = number;
							break;
						}

						user.isSelected = false;
						contacts.add(user);

						phones.close();
					}

				}
				cursor.close();

				// Sorted here, off the main thread, so the list arrives in FullnameComparator
				// order.
				Collections.sort(contacts, new FullnameComparator());

				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean response) {

			progressDialog.dismiss();
			// Appends into the same list the adapter holds, then notifies it, both on the main
			// thread.
			users.addAll(contacts);
			adapter.notifyDataSetChanged();
		}
	}
}
