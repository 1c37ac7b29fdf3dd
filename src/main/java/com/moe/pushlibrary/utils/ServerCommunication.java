/*
 * Wraps each backend call the push library makes in a static method: device initialization, push
 * token registration, acknowledgements, interaction reports, geofence download and hit reports,
 * in-app campaign fetches and smart-trigger events. Each request method builds a RestClient,
 * executes it, then reads the response code and JSON body. An exception while building or
 * executing, or a non-200 code, yields null or false. A 200 body is usually accepted only when its
 * result field is OK (or, on the V2 API, its status is success), while geoFenceHit accepts any
 * 200. The in-app fetches share parseCampaignInfo and parseEventsInfo and save the event list
 * through MoEUtils.saveSmartTriggerList.
 */
package com.moe.pushlibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.exceptions.SDKNotInitializedException;
import com.moe.pushlibrary.models.MoEInappMessage;
import com.moe.pushlibrary.models.MoEevent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunication {

	private static final String TAG = "MoE:ServerCommunication";

	/**
	 * Response code the methods treat as no network connection; they only log it and still return
	 * null or false.
	 */
	private static final int NO_NETWORK = 0;

	/**
	 * Copied once from MoEHelper.APP_DEBUG when the class initializes, so a later change to that
	 * flag does not affect logging here.
	 */
	private static final boolean DEBUG = MoEHelper.APP_DEBUG;

	/**
	 * Sends the install referrer and a second value read through MoEUtils as GET parameters.
	 * Returns the uid string when result is OK, and null on any exception, non-200 code, parse
	 * failure or result other than OK.
	 */
	public static String initialize(Context con) {
		RestClient client;
		try {
			client = new RestClient("https://api.moengage.com/v1/initialize", con, RestClient.API_VERSION.V1);
			client.AddParam("INSTALL_REFERRER_MOE", MoEUtils.getInstallReferrer(con));
			client.AddParam("MOE_HAS_OFFERS_ID", MoEUtils.getHasOffersId(con));
			client.Execute(RequestMethod.GET);
		} catch (SDKNotInitializedException e1) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e1.getMessage());
			}
			return null;
		} catch (Exception e) {
			Log.e(TAG, "initialize", e);
			return null;
		}

		// client is definitely assigned here, because every exception path above returns.
		int resCode = client.getResponseCode();
		if (resCode == 200) {
			String response = client.getResponse();
			try {
				JSONObject jsonResponse = new JSONObject(response);
				// getString throws JSONException when result is missing, and the catch below turns
				// that into null.
				String result = jsonResponse.getString("result");
				if (!result.equals("OK"))
					return null;
				else {
					return jsonResponse.getString("uid");
				}
			} catch (JSONException e) {
				Log.e(TAG, "initialize", e);
				return null;
			}
		} else {
			// Only a code of 0 is logged, and only in debug; other non-200 codes return null
			// silently.
			if (DEBUG && resCode == NO_NETWORK)
				Log.d(TAG, "No Network");
			return null;
		}
	}

	/**
	 * Posts the JSON from MoEUtils.deviceInfo() to the endpoint chosen by SERVER_API_VERSION. On
	 * success it sends a local com.moe.pushlibrary.checkinapp broadcast and returns true.
	 */
	public static boolean registerGCM(String registerId, Context con) {
		RestClient client = null;
		try {

			// Create the POST client
			if (MoEConstants.SERVER_API_VERSION == RestClient.API_VERSION.V1) {
				client = new RestClient("https://api.moengage.com/v1/registerGCM", con, RestClient.API_VERSION.V1);
			} else {
				client = new RestClient("https://apiv2.moengage.com/v2/device/add", con, RestClient.API_VERSION.V2);
			}

			client.AddBody(MoEUtils.deviceInfo().toString());
			client.Execute(RequestMethod.POST);
		} catch (SDKNotInitializedException e1) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e1.getMessage());
			}
			return false;
		} catch (Exception e) {
			Log.e(TAG, "registerGCM: ", e);
			return false;
		}

		int resCode = client.getResponseCode();
		if (resCode == 200) {
			String response = client.getResponse();
			try {
				JSONObject jsonResponse = new JSONObject(response);
				String result = null;
				// The success field differs by version: V1 answers result OK, V2 answers status
				// success. This check must stay in step with the version check that picked the
				// endpoint above.
				if (MoEConstants.SERVER_API_VERSION == RestClient.API_VERSION.V1) {
					result = jsonResponse.getString("result");
					if (result.equals("OK")) {
						if (DEBUG) {
							Log.d(TAG, "Successfully sent GCM Token to server");
						}
						Intent resultsIntent = new Intent("com.moe.pushlibrary.checkinapp");
						LocalBroadcastManager.getInstance(con).sendBroadcast(resultsIntent);
						return true;
					}
				} else {
					result = jsonResponse.getString("status");
					if ("success".equals(result)) {
						if (DEBUG) {
							Log.d(TAG, "Successfully sent GCM Token to server");
						}
						Intent resultsIntent = new Intent("com.moe.pushlibrary.checkinapp");
						LocalBroadcastManager.getInstance(con).sendBroadcast(resultsIntent);
						return true;
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Send GCM Token to server", e);
			}
		} else {
			if (DEBUG && resCode == NO_NETWORK)
				Log.d(TAG, "No Network");
		}
		if (DEBUG) {
			Log.d(TAG, "Failed to send GCM Token to Server");
		}
		return false;
	}

	/**
	 * Posts to the V1 acknowledgement endpoint with no parameters or body added. Returns true only
	 * for code 200 with result OK; a non-200 code is returned as false without logging.
	 */
	public static boolean sendAckBack(Context con) {
		RestClient client;
		try {
			// Create the POST client
			client = new RestClient("https://api.moengage.com/v1/receiveAck", con, RestClient.API_VERSION.V1);
			client.Execute(RequestMethod.POST);
		} catch (SDKNotInitializedException e1) {
			if (DEBUG) {
				Log.e(TAG, "sendAck: " + e1.getMessage());
			}
			return false;
		} catch (Exception e) {
			Log.e(TAG, "sendAck: ", e);
			return false;
		}

		int resCode = client.getResponseCode();
		if (resCode == 200) {
			String response = client.getResponse();
			try {
				JSONObject jsonResponse = new JSONObject(response);
				String result = jsonResponse.getString("result");
				if (!result.equals("OK"))
					return false;
				else {
					return true;
				}
			} catch (JSONException e) {
				// The raw response is logged with the error so a malformed body can be inspected.
				Log.e(TAG, "SendAck: " + response, e);
				return false;
			}
		} else {
			return false;
		}

	}

	/**
	 * Posts an already serialized interactions string as the request body. Null input returns
	 * false before any client is built, while an empty string is still sent.
	 */
	public static boolean sendViewsUpdate(Context con, String interactions) {
		if (interactions == null) {
			if (DEBUG) {
				Log.d(TAG, "NULL interaction data");
			}
			return false;
		}
		RestClient client = null;
		if (DEBUG) {
			Log.d(TAG, "Sending events");
		}
		try {
			if (MoEConstants.SERVER_API_VERSION == RestClient.API_VERSION.V1) {
				client = new RestClient("https://api.moengage.com/v1/storeReports", con, RestClient.API_VERSION.V1);
			} else {
				client = new RestClient("https://apiv2.moengage.com/v2/report/add", con, RestClient.API_VERSION.V2);
			}

			client.AddBody(interactions);
			client.Execute(RequestMethod.POST);
		} catch (SDKNotInitializedException e1) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e1.getMessage());
			}
			return false;
		} catch (Exception e) {
			Log.e(TAG, "sendViewsUpdate", e);
			return false;
		}
		int resCode = client.getResponseCode();
		if (resCode == 200) {
			String response = client.getResponse();
			try {
				JSONObject jsonResponse = new JSONObject(response);
				String result = null;
				// Same version-dependent success check as registerGCM, but no broadcast follows a
				// success here.
				if (MoEConstants.SERVER_API_VERSION == RestClient.API_VERSION.V1) {
					result = jsonResponse.getString("result");
					if (result.equals("OK")) {
						if (DEBUG) {
							Log.d(TAG, "Successfully sent interaction data");
						}
						return true;
					}
				} else {
					result = jsonResponse.getString("status");
					if ("success".equals(result)) {
						if (DEBUG) {
							Log.d(TAG, "Successfully sent interaction data");
						}
						return true;
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "sendViewsUpdate", e);
			}
		} else {
			// Unlike registerGCM, the no-network case logs as an error even without DEBUG.
			if (resCode == NO_NETWORK)
				Log.e(TAG, "sendViewsUpdate: No Network");
		}
		if (DEBUG) {
			Log.d(TAG, "Failed to send interaction data successfully");
		}
		return false;
	}

	/**
	 * Requests fences near lat and lng and turns each fencesInfo entry into a circular Geofence
	 * that never expires. For example, an entry with geoId g1, transitionType exit, lat 12.9, lng
	 * 77.6 and distance 150 becomes an exit-only fence g1 with radius 150f. Any failure, including
	 * a result other than OK, returns null.
	 */
	public static ArrayList<Geofence> getGeoFences(double lat, double lng,
			Context con) {
		if (DEBUG) {
			Log.d(TAG, "Getting geo fences from platform");
		}
		RestClient client = null;
		try {
			client = new RestClient("https://geoapi.moengage.com/v1/geoFences", con, RestClient.API_VERSION.V1);
			client.AddParam("lat", Double.toString(lat));
			client.AddParam("lng", Double.toString(lng));
			client.Execute(RequestMethod.GET);

		} catch (SDKNotInitializedException e1) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e1.getMessage());
			}
			return null;
		} catch (Exception e) {
			Log.e(TAG, "getGeoFences", e);
			return null;
		}

		int resCode = client.getResponseCode();
		if (resCode == 200) {
			String response = client.getResponse();
			try {
				JSONObject jsonResponse = new JSONObject(response);
				String result = jsonResponse.getString("result");
				if (result.equals("OK")) {
					if (DEBUG) {
						Log.d(TAG, "Found geo fences to be added");
					}
					JSONArray jsonPlaces = jsonResponse.getJSONArray("fencesInfo");
					int placesLength = jsonPlaces.length();
					// Sized to the array length because exactly one fence is added per entry.
					ArrayList<Geofence> newFences = new ArrayList<Geofence>(
							placesLength);
					JSONObject jsonFence;
					for (int i = 0; i < placesLength; i++) {
						jsonFence = jsonPlaces.getJSONObject(i);
						// Any transitionType other than the exact string exit, such as enter or
						// Exit, becomes an enter fence. A missing key throws, and the whole list
						// is dropped for null.
						int transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
						if (jsonFence.getString("transitionType").equals("exit")) {
							transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
						}
						// distance is narrowed to float because setCircularRegion takes a float
						// radius.
						newFences.add(new Geofence.Builder().setRequestId(
								jsonFence.getString("geoId")).setCircularRegion(
								jsonFence.getDouble("lat"),
								jsonFence.getDouble("lng"),
								(float) jsonFence.getDouble("distance"))
								.setExpirationDuration(Geofence.NEVER_EXPIRE)
								.setTransitionTypes(transitionType).build());
					}
					return newFences;
				} else {
					return null;
				}
			} catch (JSONException e) {
				if (DEBUG) {
					Log.e(TAG, "getGeoFences", e);
				}
				return null;
			}
		} else {
			if (resCode == NO_NETWORK)
				Log.e(TAG, "No Network");
			return null;
		}
	}

	/**
	 * Reports a fence crossing by id. Any transition type other than ENTER, for example DWELL, is
	 * sent as exit. Success means code 200 alone; the body is read only for the debug log.
	 */
	public static boolean geoFenceHit(String id, int transitionType, Context con) {
		RestClient client = null;
		try {
			client = new RestClient("https://geoapi.moengage.com/v1/geoFenceHit", con, RestClient.API_VERSION.V1);
			client.AddParam("geoIds", id);
			if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
				client.AddParam("transitionType", "enter");
			} else {
				client.AddParam("transitionType", "exit");
			}
			client.Execute(RequestMethod.GET);
		} catch (SDKNotInitializedException e1) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e1.getMessage());
			}
			return false;
		} catch (Exception e) {
			return false;
		}

		int resCode = client.getResponseCode();
		if (resCode == 200) {
			if (DEBUG) {
				Log.d(TAG, "Geo fence hit successfully notified: "
						+ client.getResponse());
			}
			return true;
		} else {
			if (resCode == NO_NETWORK)
				Log.d(TAG, "No network connection");
			return false;
		}
	}

	/**
	 * Fetches in-app campaigns changed since updateTime. Before any request it returns null if the
	 * app id or sender id is empty or MoEUtils reports the SDK as not initialized.
	 */
	public static ArrayList<MoEInappMessage> getInApps(Context con,
			long updateTime) {
		if (DEBUG) {
			Log.d(TAG, "Fetching in app campaigns");
		}
		// CHECKiNG IF APP MOE ID OR SENDER ID NOT NULL
		if (TextUtils.isEmpty(MoEUtils.getAppMoeId(con))
				|| !MoEUtils.isInitialized(con)
				|| TextUtils.isEmpty(MoEUtils.getSenderId(con))) {
			Log.d(TAG, "MOE is not initialized, skipping in app call");
			return null;
		}

		RestClient client = null;
		try {
			client = new RestClient("https://inappapi.moengage.com/v1/inAppCampaigns", con, RestClient.API_VERSION.V1);
			// Long.toString gives plain decimal digits, so 1500000000000 is sent as
			// last_updated=1500000000000.
			client.AddParam("last_updated", Long.toString(updateTime));
			client.Execute(RequestMethod.GET);
		} catch (SDKNotInitializedException e1) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e1.getMessage());
			}
			return null;
		} catch (Exception e) {
			Log.e(TAG, "getInApps", e);
			return null;
		}

		int resCode = client.getResponseCode();
		if (DEBUG) {
			Log.d(TAG, "getInApps:ResponseCode: " + resCode);
		}
		if (resCode == 200) {
			String response = client.getResponse();
			if (DEBUG) {
				Log.d(TAG, "getInApps:Response: " + response);
			}
			try {
				JSONObject jsonResponse = new JSONObject(response);
				String result = jsonResponse.getString("result");
				if (!result.equals("OK")) {
					return null;
				}
				// Stays null when campaignsInfo is absent, so callers get null both for failure
				// and for no campaigns.
				ArrayList<MoEInappMessage> newCampaigns = null;
				if (jsonResponse.has("campaignsInfo")) {
					newCampaigns = parseCampaignInfo(jsonResponse);
				}
				// The trigger list is saved independently of campaigns, even when campaignsInfo is
				// absent or empty.
				if (jsonResponse.has("eventsInfo")) {
					String eventList = parseEventsInfo(jsonResponse);
					if (DEBUG) {
						Log.d(TAG, "Smart Triggers: " + eventList);
					}
					// eventList is null if parseEventsInfo failed, and it is passed on as is.
					MoEUtils.saveSmartTriggerList(con, eventList);
				}
				return newCampaigns;
			} catch (JSONException e) {
				if (DEBUG) {
					Log.e(TAG, "getInApps", e);
				}
				return null;
			}
		} else {
			if (resCode == NO_NETWORK)
				Log.d(TAG, "No Network");
			return null;
		}
	}

	/**
	 * Posts one event to the auto-trigger endpoint, with the action as the event parameter and the
	 * event's JSON as the body. The reply is handled like getInApps: campaigns are returned and
	 * the trigger list is saved.
	 */
	public static ArrayList<MoEInappMessage> logSmartEvents(String action,
			Context con, MoEevent event) {
		RestClient client = null;
		try {
			client = new RestClient("https://smarttriggerapi.moengage.com/v1/autotriggerinapps", con,
					RestClient.API_VERSION.V1);
			// RestClient URL-encodes every parameter, so the event name is added as it is.
			client.AddParam("event", action);
			client.AddBody(MoEevent.getEventAsJSON(event));
			client.Execute(RequestMethod.POST);
		} catch (SDKNotInitializedException e2) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e2.getMessage());
			}
			return null;
		} catch (UnsupportedEncodingException e1) {
			Log.e(TAG, "encoding:logSmartEvents", e1);
			return null;
		} catch (Exception e) {
			Log.e(TAG, "logSmartEvents", e);
			return null;
		}

		int resCode = client.getResponseCode();
		if (resCode == 200) {
			String response = client.getResponse();
			if (DEBUG) {
				Log.d(TAG, "Response: " + response);
			}
			// A null body returns null before parsing. An empty body instead fails in the
			// JSONObject constructor and returns null through the catch.
			if (response == null) {
				return null;
			}
			try {
				JSONObject jsonResponse = new JSONObject(response);
				String result = jsonResponse.getString("result");
				if (!result.equals("OK")) {
					return null;
				}
				ArrayList<MoEInappMessage> newCampaigns = null;
				if (jsonResponse.has("campaignsInfo")) {
					newCampaigns = parseCampaignInfo(jsonResponse);
				}
				if (jsonResponse.has("eventsInfo")) {
					String eventList = parseEventsInfo(jsonResponse);
					if (DEBUG) {
						Log.d(TAG, "Smart Triggers: " + eventList);
					}
					MoEUtils.saveSmartTriggerList(con, eventList);
				}
				return newCampaigns;
			} catch (JSONException e) {
				if (DEBUG) {
					Log.e(TAG, "getInApps", e);
				}
				return null;
			}
		} else {
			if (resCode == NO_NETWORK)
				Log.d(TAG, "No Network");
			return null;
		}
	}

	/**
	 * Builds MoEInappMessage objects from the campaignsInfo array. Entries without cid are
	 * skipped, and msgttl, msg_max_times and msg_delay_in_secs are set only when present. An empty
	 * array gives null rather than an empty list.
	 */
	public static ArrayList<MoEInappMessage> parseCampaignInfo(
			JSONObject jsonResponse) {
		ArrayList<MoEInappMessage> newCampaigns = null;
		try {
			JSONArray jsonCampaigns = jsonResponse
					.getJSONArray("campaignsInfo");
			int campaignsLength = jsonCampaigns.length();
			if (campaignsLength == 0) {
				return null;
			}
			newCampaigns = new ArrayList<MoEInappMessage>(
					campaignsLength);
			JSONObject jsonCampaign;
			MoEInappMessage newMessage;
			for (int i = 0; i < campaignsLength; i++) {
				jsonCampaign = jsonCampaigns.getJSONObject(i);
				newMessage = new MoEInappMessage();
				// An entry with cid must also have params, or getJSONObject throws. For example,
				// with three entries where the second has cid but no params, only the first is
				// returned.
				if (jsonCampaign.has("cid")) {
					newMessage.setParams(jsonCampaign
							.getJSONObject("params"));
					newMessage.setCid(jsonCampaign.getString("cid"));
					if (jsonCampaign.has("msgttl")) {
						newMessage.setTtl(jsonCampaign
								.getLong("msgttl"));
					}
					if (jsonCampaign.has("msg_max_times")) {
						newMessage.setMax_times(jsonCampaign
								.getInt("msg_max_times"));
					}
					if (jsonCampaign.has("msg_delay_in_secs")) {
						newMessage.setDelay_in_secs(jsonCampaign
								.getInt("msg_delay_in_secs"));
					}
					newCampaigns.add(newMessage);
				}
			}
			return newCampaigns;
		} catch (JSONException e) {
			Log.e(TAG, "parseCampaignInfo", e);
		}
		// Reached only from the catch. Returns the campaigns collected before the failing entry,
		// or null if campaignsInfo itself was missing or not an array.
		return newCampaigns;
	}

	/**
	 * Joins the eventsInfo strings with semicolons and no trailing separator. For example, [a, b,
	 * c] gives a;b;c, an empty array gives the empty string, and a missing key gives null.
	 */
	public static String parseEventsInfo(JSONObject jsonResponse) {
		StringBuilder builder = new StringBuilder();
		try {
			JSONArray events = jsonResponse
					.getJSONArray("eventsInfo");
			for (int i = 0; i < events.length(); i++) {
				builder.append((String) events.get(i));
				if (i != events.length() - 1)
					builder.append(";");
			}
		} catch (JSONException e) {
			Log.e(TAG, "parseEventsInfo", e);
			return null;
		}
		return builder.toString();
	}

	/**
	 * Sends the INSTALL event by GET to the auto-trigger endpoint. On result OK it stores any
	 * returned campaigns in the local database and broadcasts checkinapp with tryToShowInApp and
	 * installCampaign set. It then tracks INSTALL through MoEHelper and returns true.
	 */
	public static boolean logInstallEvent(Context con) {
		RestClient client = null;
		try {

			client = new RestClient("https://smarttriggerapi.moengage.com/v1/autotriggerinapps", con,
					RestClient.API_VERSION.V1);
			client.AddParam("event", "INSTALL");
			client.Execute(RequestMethod.GET);
		} catch (SDKNotInitializedException e1) {
			if (DEBUG) {
				Log.e(TAG, "Error: " + e1.getMessage());
			}
			return false;
		} catch (Exception e) {
			Log.e(TAG, "logInstallEvent", e);
			return false;
		}

		int resCode = client.getResponseCode();
		if (resCode == 200) {
			String response = client.getResponse();
			if (DEBUG) {
				Log.d(TAG, "logInstallEvent:Response: " + response);
			}
			// TextUtils.isEmpty covers both a null and an empty body, returning false before
			// parsing.
			if (TextUtils.isEmpty(response)) {
				return false;
			}
			try {
				JSONObject jsonResponse = new JSONObject(response);
				String result = jsonResponse.getString("result");

				if (!"OK".equals(result)) {
					return false;
				} else {
					if (DEBUG) {
						Log.d(TAG, "logInstallEvent:Received success response");
					}
				}

				ArrayList<MoEInappMessage> newCampaigns = null;
				if (jsonResponse.has("campaignsInfo")) {
					newCampaigns = parseCampaignInfo(jsonResponse);
				}

				if (jsonResponse.has("eventsInfo")) {
					String eventList = parseEventsInfo(jsonResponse);
					if (DEBUG) {
						Log.d(TAG, "Smart Triggers: " + eventList);
					}
					MoEUtils.saveSmartTriggerList(con, eventList);
				}

				// Every message is written before the broadcast, so anything reacting to it can
				// already read them from the database. With no campaigns, nothing is stored or
				// broadcast.
				if (newCampaigns != null && newCampaigns.size() > 0) {
					MOESqliteHelper dbHelper = MOESqliteHelper.getHelper(con);
					for (MoEInappMessage inappMessage : newCampaigns) {
						dbHelper.addInAppMsg(inappMessage);
						if (DEBUG) {
							Log.d(TAG,
									"logInstallEvent: Adding In App Message to DB: "
											+ inappMessage.getCid());
						}
					}
					Intent resultsIntent = new Intent(
							"com.moe.pushlibrary.checkinapp");
					resultsIntent.putExtra("tryToShowInApp", true);
					resultsIntent.putExtra("installCampaign", true);
					LocalBroadcastManager.getInstance(con).sendBroadcast(
							resultsIntent);
					if (DEBUG) {
						Log.d(TAG, "logInstallEvent: Completed processing");
					}
				}

				// INSTALL is tracked whenever the result is OK, even with no campaigns. A JSON
				// error earlier skips the tracking and returns false.
				MoEHelper.getInstance(con).trackEvent("INSTALL",
						null);
				return true;
			} catch (JSONException e) {
				Log.e(TAG, "logInstallEvent: Parsing JSON", e);
				return false;
			}
		} else {
			if (resCode == NO_NETWORK) {
				Log.e(TAG, "logInstallEvent:No Network connection");
			}
			return false;
		}
	}
}
