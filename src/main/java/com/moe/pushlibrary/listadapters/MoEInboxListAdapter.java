/*
 * Binds a list of MoEMessage push messages to inbox rows, each showing the message's alert text
 * and its received date. getView inflates the row layout only when no recycled view is given, and
 * caches its two TextViews in a ViewHolder stored as the view's tag, so recycled rows skip
 * findViewById. The text comes from each message's JSON details, and the clicked flag chooses bold
 * or normal type.
 */
package com.moe.pushlibrary.listadapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.delight.pushlibrary.R;
import com.moe.pushlibrary.models.MoEMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter showing the inbox messages.
 */
public class MoEInboxListAdapter extends BaseAdapter {
    /**
     * Stores the caller's list reference, not a copy, so getCount and getView read the list as it
     * stands at each call.
     */
    private List<MoEMessage> mMessages;

    private LayoutInflater mInflater;

    public MoEInboxListAdapter(Context con, List<MoEMessage> messages) {
        this.mMessages = messages;
        mInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return mMessages.size();
    }

    public Object getItem(int position) {
        return mMessages.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();

            convertView = mInflater.inflate(R.layout.moe_list_item_inbox, null);
            vh.message = convertView.findViewById(R.id.moe_message);
            vh.date = convertView.findViewById(R.id.moe_date);
            convertView.setTag(vh);
        } else {
            // A recycled row already carries the ViewHolder set when it was first inflated.
            vh = (ViewHolder) convertView.getTag();
        }
        MoEMessage newMessage = mMessages.get(position);

        // A missing alert shows as an empty message. If the received time is missing, nothing
        // below runs and a recycled row keeps the previous item's text and typeface.
        try {
            JSONObject jsonMsg = newMessage.getMsg_details();
            String alert = jsonMsg.optString("gcm_alert");
            // Formats as a short month and a two-digit day in US English, for example a March 5
            // timestamp becomes "Mar 05", using the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd", Locale.US);
            // The stored value is read as milliseconds since the epoch, as Date(long) expects.
            Date newDate = new Date(jsonMsg.getLong("MOE_MSG_RECEIVED_TIME"));
            vh.message.setText(alert);
            vh.date.setText(sdf.format(newDate));
            // Unclicked messages show in bold. Both branches set a typeface because a recycled row
            // still has the typeface of the item it showed before.
            if (!newMessage.isClicked()) {
                vh.message.setTypeface(Typeface.DEFAULT_BOLD);
                vh.date.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                vh.message.setTypeface(Typeface.DEFAULT);
                vh.date.setTypeface(Typeface.DEFAULT);
            }
            // Runs after setText because it scans the text currently in the view, turning web
            // addresses, emails, phone numbers and map addresses into links.
            Linkify.addLinks(vh.message, Linkify.ALL);
        } catch (JSONException e) {

        }
        return convertView;
    }

    static class ViewHolder {
        TextView message;

        TextView date;
    }
}
