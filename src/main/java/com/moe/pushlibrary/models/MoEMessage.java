/*
 * Plain holder for one push message: a numeric id, its JSON details, clicked and in-app flags, a
 * ttl and a received time, each with an unchecked getter and setter.
 */
package com.moe.pushlibrary.models;

import org.json.JSONObject;

/**
 * Model class for push messages
 *
 */
public class MoEMessage {
    private int id;

    /**
     * MoEInboxListAdapter takes the alert text and the received time from keys in this object, not
     * from the receivedTime field.
     */
    private JSONObject msg_details;

    /**
     * The inbox adapter shows rows whose flag is false in bold.
     */
    private boolean isClicked;

    private long ttl;

    private boolean isInApp;

    private long receivedTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public JSONObject getMsg_details() {
        return msg_details;
    }

    public void setMsg_details(JSONObject mMsgDetails) {
        this.msg_details = mMsgDetails;
    }

    public boolean isClicked() {
        return isClicked;
    }

    public void setClicked(boolean mIsClicked) {
        this.isClicked = mIsClicked;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long mTtl) {
        this.ttl = mTtl;
    }

    public boolean isInApp() {
        return isInApp;
    }

    public void setInApp(boolean inApp) {
        isInApp = inApp;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }
}
