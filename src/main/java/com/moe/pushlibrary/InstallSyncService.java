/*
 * Fetches install-triggered in-app campaigns from a server and stores them locally. Starting the
 * service and calling registerInstallation both run the same sync: the service runs it on its
 * worker thread, while registerInstallation runs it on the calling thread. On a successful reply
 * the sync saves the smart-trigger list and inserts each parsed in-app message through the SQLite
 * helper, then records the update time.
 */
package com.moe.pushlibrary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.moe.pushlibrary.models.MoEInappMessage;
import com.moe.pushlibrary.utils.MOESqliteHelper;
import com.moe.pushlibrary.utils.MoEUtils;
import com.moe.pushlibrary.utils.RequestMethod;
import com.moe.pushlibrary.utils.RestClient;
import com.moe.pushlibrary.utils.ServerCommunication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallSyncService extends IntentService{

	private static final String TAG = "MoE:InstallSyncService";
	private static final boolean DEBUG = MoEHelper.APP_DEBUG;
	
	public InstallSyncService() {
		super("InstallSyncService");		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		_syncInternal(getApplicationContext());
	}
	
	private static void _syncInternal(Context con){
		RestClient client = new RestClient("https://triggers.example/v1/autotriggerinapps", con);
		client.AddParam("event", "INSTALL");
		// A failed Execute is only logged, and the response code is still read below, so handling
		// falls through to the status checks.
		try {
			client.Execute(RequestMethod.GET);
		} catch (Exception e1) {
			Log.e(TAG, "InstallSyncService:onHandleIntent",e1);
		}
		int responseCode = client.getResponseCode();
		if(responseCode==200){
			String response = client.getResponse();
			if(DEBUG)Log.d(TAG, "_syncInternal:Response: "+response);
			try {
				JSONObject resp = new JSONObject(response);
				String res = resp.getString("result");
				ArrayList<MoEInappMessage> inAppMessageList = null;
				// A reply whose result is not "OK" is ignored, and a missing "result" key makes
				// getString throw a JSONException that is caught below.
				if(res.equals("OK")){
					if(DEBUG) Log.d(TAG, "Received success response");
					if(resp.has("campaignsInfo"))
						inAppMessageList = ServerCommunication.parseCampaignInfo(resp);
					if(resp.has("eventsInfo")){
						String smartTriggerString = ServerCommunication.parseEventsInfo(resp);
						if(DEBUG) Log.d(TAG, "Smart Triggers: "+ smartTriggerString);
						MoEUtils.saveSmartTriggerList(con, smartTriggerString);
					}
					// The last in-app update time advances only when at least one message was
					// stored, so an OK reply with no campaigns leaves it unchanged.
					if(inAppMessageList!=null && inAppMessageList.size() >0){
						MOESqliteHelper helper = MOESqliteHelper.getHelper(con);					
						for(MoEInappMessage msg: inAppMessageList){
							helper.addInAppMsg(msg);
							if(DEBUG)Log.d(TAG, "Adding In App Message to DB: "+msg.getCid());
						}
						Log.d(TAG, "Completed processing");
						MoEUtils.setLastInappUpdateTime(System.currentTimeMillis(), con);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "InstallSync Parsing JSON", e);
			}
		}else if(responseCode==0){
			Log.e(TAG, "No Network connection");
		}
	}	
	
	/**
	 * Runs the sync synchronously on the caller's thread, unlike starting the service.
	 */
	public static void registerInstallation(Context con){
		_syncInternal(con);
	}
}
