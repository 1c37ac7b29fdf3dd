/*
 * Shows the stored inbox messages in a list, or an empty-state view when there are none. Tapping
 * an item marks it clicked in memory and in the database, and tracks a click event carrying the
 * message's campaign id. It then copies any coupon code to the clipboard and opens either the
 * message's web URL or the activity class it names, with the message fields as extras. When a
 * click changed a message, onResume rebuilds the adapter from the same in-memory list so the new
 * state shows.
 */
package com.moe.pushlibrary.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.delight.pushlibrary.R;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.listadapters.MoEInboxListAdapter;
import com.moe.pushlibrary.models.MoEMessage;
import com.moe.pushlibrary.utils.MOESqliteHelper;
import com.moe.pushlibrary.utils.MoEUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoEInboxActivity extends Activity {

	private Context mContext;
	List<HashMap<String, String>> listMessages;
	List<MoEMessage> mMessages;
	private ListView mListView;
	private static final String TAG = MoEInboxActivity.class.getSimpleName();
	/**
	 * Set only on the first click of an unclicked message, and cleared by onResume once the list
	 * is rebuilt.
	 */
	private boolean shouldReload = false;
	private MOESqliteHelper dbHelper;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		dbHelper = MOESqliteHelper.getHelper(mContext);


		// setUp uses the action bar, which this code calls only from Honeycomb on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setUp();
		}
		setContentView(R.layout.moe_activity_inbox);

		mListView = findViewById(R.id.MOEInboxList);

		listMessages = new ArrayList<HashMap<String, String>>();

		// Loaded once; list positions index straight into this list, so every adapter must be
		// built from it.
		mMessages = dbHelper.getAllMsgs();

		if (mMessages.size() > 0) {
			mListView.setAdapter(new MoEInboxListAdapter(mContext, mMessages));
			mListView.setOnItemClickListener(listClick);
		} else {
			findViewById(R.id.MOEInboxList).setVisibility(View.GONE);
			findViewById(R.id.emptyBox).setVisibility(View.VISIBLE);
		}

	}

	private AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			try {
				MoEMessage newMessage = mMessages.get(position);

				// mark the message as clicked and refresh the list on resume
				if (!newMessage.isClicked()) {
					newMessage.setClicked(true);

					shouldReload = true;
				}
				final JSONObject jsonMsg = newMessage.getMsg_details();

				if (dbHelper != null && jsonMsg != null) {
					// The database row is found by the message's received time, not by a list
					// position.
					dbHelper.setMSGClicked(newMessage.getReceivedTime());
				}

				// Track the click
				JSONObject extras = new JSONObject();
				// JSONObject.put with a null value removes the key, so a message without a
				// campaign id is tracked with empty extras.
				extras.put("gcm_campaign_id", jsonMsg.opt("gcm_campaign_id"));

				MoEHelper.getInstance(mContext).trackEvent(
						"EVENT_ACTION_INBOX_LIST_ITEM_CLICK", extras);

				// if the notification does not contain any action. Then return.
				String actionType = jsonMsg.optString("gcm_notificationType", null);
				if (actionType == null) {
					return;
				}

				if (jsonMsg.has("gcm_coupon_code")) {
					MoEUtils.copyCouponCodeToClipboard(mContext, jsonMsg.getString("gcm_coupon_code"));
				}

				Intent newIntent = null;
				// Only "gcm_webNotification" opens a URL; any other type is treated as the name of
				// an activity class.
				if (actionType.equals("gcm_webNotification")) {
					newIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(jsonMsg.getString("gcm_webUrl")));
				} else {

					String landingActivity = jsonMsg
							.getString("gcm_activityName");

					try {

						newIntent = new Intent(
								mContext,
								// activity that has to be started on message
								// click.
								Class.forName(landingActivity));
						newIntent.putExtras(MoEUtils
								.convertJSONObjecttoBundle(jsonMsg));

						// Unique action for each launch
						newIntent.setAction(System.currentTimeMillis() + "");
						newIntent.putExtra("from", "inbox");


					} catch (Exception e) {
						// A class that cannot be loaded or converted leaves newIntent null, so
						// nothing is started.
						Log.i(TAG,
								"activity not found " + e.toString());
					}
				}

				if (newIntent != null) {
					startActivity(newIntent);
				}

			} catch (JSONException e) {
				// getString throws when gcm_webUrl or gcm_activityName is absent; by then the
				// click is already stored and tracked.
				Log.i(TAG, "json key not found " + e.toString());
			}

		}

	};

	@Override
	protected void onResume() {
		super.onResume();

		if (shouldReload) {
			shouldReload = false;
			try {
				mListView.setAdapter(new MoEInboxListAdapter(mContext,
						mMessages));
			} catch (Exception e) {
				Log.i("exception has occured", "list changed");
			}

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		MoEHelper.getInstance(this).onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		MoEHelper.getInstance(this).onStop(this);
	}


	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setUp() {
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(
					getResources().getString(R.string.moe_inbox_name));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button in the action bar behaves like the back key.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}

		return super.onOptionsItemSelected(item);
	}

}
