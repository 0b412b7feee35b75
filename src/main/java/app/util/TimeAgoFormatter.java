/*
 * Turns a past timestamp into a localized "time ago" phrase by comparing it with the current time,
 * picking a string resource by threshold and appending the optional suffix resource.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.zalretix.digitalclipboard.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Converts a timestamp in milliseconds into a human readable "time ago" string in the
 * format: X time_units [suffix_if_any]
 * e.g. 3 seconds, 5 hours
 */

public class TimeAgoFormatter {

    protected Context context;

    public TimeAgoFormatter(Context context) {
        this.context = context;
    }

    public String describeMillisAgo(long millisAgo) {
        long now = new Date().getTime();
        // A timestamp in the future gives a negative difference, which falls into the first branch
        // and reads as seconds.
        long dtDifference = now - millisAgo;

        String when;
        String suffix;

        Resources res = context.getResources();
        suffix = res.getString(R.string.time_ago_suffix);

        long howLongInSeconds = TimeUnit.MILLISECONDS.toSeconds(dtDifference);
        long howLongInMinutes = TimeUnit.MILLISECONDS.toMinutes(dtDifference);
        long howLongInHours = TimeUnit.MILLISECONDS.toHours(dtDifference);
        long howLongInDays = TimeUnit.MILLISECONDS.toDays(dtDifference);

        long howLongInYears = howLongInDays / 365;

        if (howLongInSeconds < 45) {
            when = res.getString(R.string.time_ago_seconds);
        }
        else if (howLongInSeconds < 90) {
            when = res.getString(R.string.time_ago_minute);
        }
        else if (howLongInMinutes < 45) {
            when = res.getString(R.string.time_ago_minutes, Math.round(howLongInMinutes));
        }
        else if (howLongInMinutes < 90) {
            when = res.getString(R.string.time_ago_hour);
        }
        else if (howLongInHours < 24) {
            when = res.getString(R.string.time_ago_hours, Math.round(howLongInHours));
        }
        else if (howLongInHours < 42) {
            when = res.getString(R.string.time_ago_day);
        }
        else if (howLongInDays < 30) {
            when = res.getString(R.string.time_ago_days, Math.round(howLongInDays));
        }
        else if (howLongInDays < 45) {
            when = res.getString(R.string.time_ago_month);
        }
        else if (howLongInDays < 365) {
            // Integer division approximates months as 30 days, so 200 days gives 6.
            when = res.getString(R.string.time_ago_months, Math.round(howLongInDays / 30));
        }
        else if (howLongInYears < 2) {
            when = res.getString(R.string.time_ago_year);
        }
        else {
            // Years also come from integer division of days by 365, so 800 days gives 2.
            when = res.getString(R.string.time_ago_years, Math.round(howLongInYears));
        }
        StringBuilder sb = new StringBuilder();
        sb.append(when);

        // The suffix is added only when the resource is non-empty, and trim removes any stray
        // spacing.
        if (!TextUtils.isEmpty(suffix)) {
            sb.append(" ");
            sb.append(suffix);
        }
        return sb.toString().trim();
    }


    public String describeDateAgo(Date date) {
        return describeMillisAgo(date.getTime());
    }
}
