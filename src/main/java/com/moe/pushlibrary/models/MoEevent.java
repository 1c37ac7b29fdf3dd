/*
 * Represents a tracked event as an action name, a JSON attribute object, GMT and local time
 * strings, and a numeric id. Two static helpers turn events into JSON text: one returns a single
 * event as an object, the other returns a list wrapped together with its count. Both write the
 * same four keys. Because the attributes come from getAttrs, they go out as a nested JSON string
 * rather than as an object.
 */
package com.moe.pushlibrary.models;

import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for events
 *
 */
public class MoEevent {
    private static final String TAG = MoEevent.class.getSimpleName();

    protected String mGmtTime;

    protected String mLocalTime;

    protected int id;

    protected String mAction;

    protected JSONObject mAttrs;

    /**
     * Package-private. Leaves every field null or 0 until it is set.
     */
    MoEevent() {
    }

    public MoEevent(String action, JSONObject attrs, String gTime, String lTime) {
        this.mAction = action;
        this.mAttrs = attrs;
        this.mGmtTime = gTime;
        this.mLocalTime = lTime;
    }

    public MoEevent(int id, String action, JSONObject attrs, String gTime, String lTime) {
        this.id = id;
        this.mAction = action;
        this.mAttrs = attrs;
        this.mGmtTime = gTime;
        this.mLocalTime = lTime;
    }

    public String getAction() {
        return this.mAction;
    }

    /**
     * Serializes the attributes on each call, and returns null when the event has none.
     */
    public String getAttrs() {
        if (this.mAttrs == null)
            return null;
        return this.mAttrs.toString();
    }

    public String getGTime() {
        return this.mGmtTime;
    }

    public String getLTime() {
        return this.mLocalTime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns null for a null list. An empty list gives {"viewsCount":0,"viewsInfo":[]}.
     */
    public static String getAllViewsInJSONString(List<MoEevent> mInteractions) {
        if (mInteractions == null)
            return null;
        int interactionsSize = mInteractions.size();
        try {
            JSONArray jsonInteractions = new JSONArray();
            for (int i = 0; i < interactionsSize; i++) {
                MoEevent newInteraction = mInteractions.get(i);
                JSONObject jsonInteraction = new JSONObject();
                jsonInteraction.put("EVENT_ACTION", newInteraction.getAction());
                // org.json's put with a null value drops the key, so an event without attributes
                // has no EVENT_ATTRS entry. The same holds for a null action or time.
                jsonInteraction.put("EVENT_ATTRS", newInteraction.getAttrs());
                jsonInteraction.put("EVENT_G_TIME", newInteraction.getGTime());
                jsonInteraction.put("EVENT_L_TIME", newInteraction.getLTime());
                jsonInteractions.put(jsonInteraction);
            }
            JSONObject jsonInteractionsObject = new JSONObject();
            // The count is the size read before the loop, so it matches the array's length.
            jsonInteractionsObject.put("viewsCount", interactionsSize);
            jsonInteractionsObject.put("viewsInfo", jsonInteractions);
            return jsonInteractionsObject.toString();
        } catch (JSONException e) {
            // Any JSONException discards the whole batch and returns null rather than a partial
            // result.
            Log.i(TAG, "error in forming json string from views");
            return null;
        }

    }

    public static String getEventAsJSON(MoEevent event) {

        if (event == null)
            return null;

        JSONObject jsonInteraction = new JSONObject();
        // Unlike the list helper, a failure here is only logged, and whatever keys were added
        // before it are still returned.
        try {
            jsonInteraction.put("EVENT_ACTION", event.getAction());
            jsonInteraction.put("EVENT_ATTRS", event.getAttrs());
            jsonInteraction.put("EVENT_G_TIME", event.getGTime());
            jsonInteraction.put("EVENT_L_TIME", event.getLTime());
        } catch (JSONException e) {
            Log.e(TAG, "getEventAsJSON", e);
        }
        return jsonInteraction.toString();

    }

}
