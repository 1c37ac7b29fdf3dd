/*
 * Adjusts the platform big-picture notification style so its standard view shows body text over
 * four lines instead of one, by changing the framework's own text view.
 */
package com.moengage.widgets;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.widget.RemoteViews;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MultilineBigPictureStyle extends Notification.BigPictureStyle {

    @Override
    @NonNull
    protected RemoteViews getStandardView(int layoutId) {
        final RemoteViews rv = super.getStandardView(layoutId);
        // Let the framework's notification text view wrap over up to four lines
        int text_id = Resources.getSystem().getIdentifier("text", "id", "android");
        rv.setBoolean(text_id, "setSingleLine", false);
        // Comes after setSingleLine(false), so this four-line setting is the last line limit the
        // view receives.
        rv.setInt(text_id, "setLines", 4);
        return rv;
    }

}
