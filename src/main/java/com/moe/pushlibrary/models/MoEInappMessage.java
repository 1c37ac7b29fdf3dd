/*
 * Holds one in-app message's id, JSON parameters, ttl, clicked flag and display limits, and
 * carries them across Android Parcels. writeToParcel and readFromParcel must keep the same field
 * order: cid, params as a string, ttl, clicked as an int, max_times, delay_in_secs and
 * shown_count. Reordering either method shifts every later value. CREATOR rebuilds an instance
 * through the Parcel constructor, which delegates to readFromParcel.
 */
package com.moe.pushlibrary.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MoEInappMessage implements Parcelable {
    private String cid;

    private JSONObject params;

    private long ttl;

    private boolean isClicked;

    private int max_times;

    private int delay_in_secs;

    private int shown_count;

    public MoEInappMessage() {
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String mId) {
        this.cid = mId;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject mMsgDetails) {
        this.params = mMsgDetails;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long mTtl) {
        this.ttl = mTtl;
    }

    public boolean isClicked() {
        return isClicked;
    }

    public void setClicked(boolean mIsClicked) {
        this.isClicked = mIsClicked;
    }

    public int getMax_times() {
        return max_times;
    }

    public void setMax_times(int max_times) {
        this.max_times = max_times;
    }

    public int getDelay_in_secs() {
        return delay_in_secs;
    }

    public void setDelay_in_secs(int delay_in_secs) {
        this.delay_in_secs = delay_in_secs;
    }

    public int getShown_count() {
        return shown_count;
    }

    public void setShown_count(int shown_count) {
        this.shown_count = shown_count;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cid);
        // A null params is written as "" so that its slot is still filled and the fields after it
        // stay aligned.
        if (params != null)
            dest.writeString(params.toString());
        else
            dest.writeString("");
        dest.writeLong(ttl);
        // Parcel has no plain boolean write here, so the flag goes out as 1 or 0. The reader
        // treats any nonzero value as true.
        dest.writeInt(isClicked ? 1 : 0);
        dest.writeInt(max_times);
        dest.writeInt(delay_in_secs);
        dest.writeInt(shown_count);
    }

    public void readFromParcel(Parcel in) {
        cid = in.readString();
        String cParams = in.readString();
        // TextUtils.isEmpty is true for both null and "", so a message written with null params
        // reads back with params still null.
        if (!TextUtils.isEmpty(cParams)) {
            try {
                params = new JSONObject(cParams);
            } catch (JSONException e) {
                Log.e("Event", "readFromParcel", e);
            }
        }
        ttl = in.readLong();
        isClicked = in.readInt() != 0;
        max_times = in.readInt();
        delay_in_secs = in.readInt();
        shown_count = in.readInt();
    }

    public MoEInappMessage(Parcel source) {
        readFromParcel(source);
    }

    public static final Parcelable.Creator<MoEInappMessage> CREATOR = new Parcelable.Creator<MoEInappMessage>() {
        public MoEInappMessage createFromParcel(Parcel in) {
            return new MoEInappMessage(in);
        }

        public MoEInappMessage[] newArray(int size) {
            return new MoEInappMessage[size];
        }
    };
}
