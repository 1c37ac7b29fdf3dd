/*
 * When the broadcast arrives, a background task loops over the stored view events: it reads them
 * all from the SQLite helper, turns the batch into one JSON string, sends it to the server and, on
 * success, deletes exactly those rows by id. The loop stops when the table is empty or a send
 * fails.
 */
package com.moe.pushlibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.moe.pushlibrary.models.MoEevent;
import com.moe.pushlibrary.utils.MOESqliteHelper;
import com.moe.pushlibrary.utils.ServerCommunication;

import java.util.List;

public class SendReport extends BroadcastReceiver {

	private String mInteractions;
	private Context mContext;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		mContext = context;

		new AsyncTask<Void, Void, Void>() {
			private MOESqliteHelper dbHelper;
			@Override
			protected Void doInBackground(Void... params) {
				dbHelper = MOESqliteHelper.getHelper(mContext);

				// Each pass reads the table again, so events stored while a send was in flight go
				// out in the next batch.
				while (true) {
					List<MoEevent> views = dbHelper.getAllViews();
					if (views != null && views.size() != 0) {
						mInteractions = MoEevent.getAllViewsInJSONString(views);

						boolean success = ServerCommunication
								.sendViewsUpdate(mContext, mInteractions);
						if (success) {

							if (MoEHelper.APP_DEBUG) Log.d(
									"MoE:SendReport",
									"Successfully sent report");

							// On successfull send delete all the views sent
							int size = views.size();
							String[] viewsToDelete = new String[size];

							for (int i = 0; i < size; i++) {
								viewsToDelete[i] = String.valueOf(views.get(i)
										.getId());
							}

							dbHelper.deleteAllViews(viewsToDelete);
						} else {
							// A failed send returns without deleting, so the whole batch stays
							// stored for the next broadcast.
							return null;
						}
					} else {
						if (MoEHelper.APP_DEBUG) Log.d("MoE:SendReport",
								"No more events to send");
						break;
					}
				}

				return null;
			}

		}.execute();
	}
}
