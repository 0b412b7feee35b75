/*
 * Static helpers used across the app: date and time conversion between display strings,
 * database-style strings, millisecond timestamps and UTC, small JSON probes and field readers, CSV
 * and comma joining, text-view styling, size conversion and clearing of the download folder. Most
 * date methods build a fresh SimpleDateFormat from the pattern fields below, parse in one zone and
 * format in another. When parsing fails they print the stack trace and return null or a fallback
 * such as the current time, 0 or the input. reformatDate12h feeds parseDateTime12h, and
 * matchesIsoPattern chooses its input pattern. The static pattern strings are the only state the
 * calls share.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import app.annotation.Bounds;
import app.download.DownloadHelper;
import app.logging.Logger;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils2 {

    /**
     * Log tag for the per-file messages of deleteDownloadedFiles.
     */
    private static String TAG = "CommonUtils";

    /**
     * Month names in this pattern follow the default locale, so display strings read or written
     * with it depend on the device language.
     */
    public static String DATE_FORMAT_LONG = "MMMM dd, yyyy";

    public static String DATE_TIME_12H_FORMAT = "MMMM dd, yyyy h:mm a";

    public static String DATE_TIME_SECONDS_FORMAT = "MMMM dd, yyyy h:mm:ss";

    public static String TIME_12H_FORMAT = "hh:mm a";

    private static String TIME_24H_FORMAT = "HH:mm";

    public static String DATE_TIME_MINUTES_FORMAT = "yyyy-MM-dd HH:mm";

    public static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The quoted Z is a literal character, not a zone, so any formatter using this pattern must be
     * given UTC explicitly, as reformatDate12h does.
     */
    private static String ISO_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private static String ISO_DATE_FORMAT = "yyyy-MM-dd";

    public static String FILE_TIMESTAMP_FORMAT = "yyyyMMdd_HHmmss";


    /**
     * @return Current system date in format MMMM dd, yyyy
     */
    public static String getCurrentDate() {

        String currentDate;
        Calendar calendar = getCalendarNow();

        // Formatted in the device default zone and locale, so the day and month name match what
        // the user sees locally.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_LONG);
        sdf.setTimeZone(TimeZone.getDefault());
        currentDate = sdf.format(calendar.getTime());

        return currentDate;
    }

    public static String getCurrentDateTime() {

        String currentDate;
        Calendar calendar = getCalendarNow();

        // Same approach as getCurrentDate but in the sortable yyyy-MM-dd HH:mm:ss pattern, still
        // in local time.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getDefault());
        currentDate = sdf.format(calendar.getTime());

        return currentDate;
    }

    /**
     * @return Current local time in hh:mm a format
     */
    public static String getCurrentTime12h() {

        String currentDate;
        Calendar calendar = getCalendarNow();

        // Two-digit 12-hour clock with an AM/PM marker, e.g. 14:05 local gives 02:05 PM.
        SimpleDateFormat sdf = new SimpleDateFormat(TIME_12H_FORMAT);
        sdf.setTimeZone(TimeZone.getDefault());
        currentDate = sdf.format(calendar.getTime());

        return currentDate;

    }


    /**
     * Parse date from the format yyyy-MM-dd
     *
     * @return Date
     */
    public static Date parseIsoDate(String date) {
        try {
            // The result is midnight of that day in the default zone; text the pattern can't read
            // gives null after the stack trace is printed.
            return new SimpleDateFormat(ISO_DATE_FORMAT).parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bounds parseBounds(String clipBounds) {

        // Expects left,top,right,bottom as written by boundsToString, e.g. 1.5,2,30,40 fills all
        // four fields; fewer than four parts leaves the new Bounds as constructed, extra parts are
        // ignored, and a non-numeric part throws NumberFormatException to the caller.
        String[] bounds = clipBounds.split(",");

        Bounds areaBounds = new Bounds();

        if (bounds.length >= 4) {
            areaBounds.left = Float.parseFloat(bounds[0]);
            areaBounds.top = Float.parseFloat(bounds[1]);
            areaBounds.right = Float.parseFloat(bounds[2]);
            areaBounds.bottom = Float.parseFloat(bounds[3]);
        }
        return areaBounds;
    }


    public static String getFileNameFromJson(String photoJson) throws JSONException {

        String fileName = null;
        // Throws JSONException when the text isn't a JSON array; only the first element is read,
        // e.g. [{"file":"a.jpg"}] gives a.jpg.
        JSONArray photoResponse = new JSONArray(photoJson);

        if (photoResponse.length() > 0) {
            JSONObject photoObject = photoResponse.optJSONObject(0);
            if (photoObject != null) {
                fileName = photoObject.optString("file");
                // optString gives an empty string for a missing key, so a missing, empty or
                // one-character name all come back as null.
                if (fileName.length() <= 1) {
                    fileName = null;
                }
            }
        }

        return fileName;
    }

    public static String getPathFromJson(String pathJson) throws JSONException {

        String pathName = null;
        JSONArray pathResponse = new JSONArray(pathJson);

        if (pathResponse.length() > 0) {
            JSONObject pathObject = pathResponse.optJSONObject(0);
            if (pathObject != null) {
                // Same rule as getFileNameFromJson, applied to the path key.
                pathName = pathObject.optString("path");
                if (pathName.length() <= 1) {
                    pathName = null;
                }
            }
        }

        return pathName;
    }

    public static Date parseUtcDateTime(String displayDateString) {

        // The text is read as UTC wall time and the matching instant is returned, or null when
        // parsing fails.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = sdf.parse(displayDateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static boolean isNoImage(String imageName) {

        if (isBlank(imageName)) {
            return true;
        }
        // The placeholder marker is matched anywhere in the name, not only as the whole string.
        if (imageName.contains("no-image-found")) {
            return true;
        }
        return false;
    }


    /**
     * Valid Dates are 2015-01-21T23:15:52Z and 2008-04-04T08:08:08Z
     */
    private static boolean matchesIsoPattern(String date) {
        // Accepts an optional minus sign and more than four year digits; the seconds group and the
        // trailing Z are each optional in the regex, while ISO_DATE_TIME_FORMAT needs both.
        String ISO_08601ext_PATTERN =
                "^(-?(?:[1-9][0-9]*)?[0-9]{4})-(1[0-2]|0[1-9])-(3[01]|0[1-9]|[12][0-9])T(2[0-3]|[01][0-9]):([0-5][0-9]):" +
                        "([0-5][0-9])?(Z)?$";
        Pattern pattern = Pattern.compile(ISO_08601ext_PATTERN);
        Matcher matcher = pattern.matcher(date);
        return matcher.matches();
    }

    public static boolean isNonEmptyJsonArray(String str) {

        try {
            // True only for a parseable array with at least one element; invalid JSON and [] both
            // give false.
            return ((new JSONArray(str)).length() > 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isNumeric(String str) {
        // Examples: -1, +0.5 and .5 match; 5., 1e3 and the empty string do not.
        return str != null && str.matches("[-+]?\\d*\\.?\\d+");  // match a number with optional '-' and decimal.
    }

    public static boolean isJsonObject(String str) {
        JSONObject j;
        try {
            // Only whether construction succeeds matters; the parsed object is discarded.
            j = new JSONObject(str);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isJsonArray(String str) {
        JSONArray j;
        try {
            j = new JSONArray(str);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean hasJsonArrayEntries(String str) {
        JSONArray j;
        try {
            j = new JSONArray(str);
            // Gives the same result as isNonEmptyJsonArray.
            if (j.length() > 0) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    public static String getCurrentUtcTimestamp() {

        DateFormat df;
        String currentDate;

        // Minute precision in UTC, e.g. 14:05:59 local in a UTC+2 zone gives 12:05 with the
        // matching date part.
        df = new SimpleDateFormat(DATE_TIME_MINUTES_FORMAT);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar c = Calendar.getInstance();

        currentDate = df.format(c.getTime());

        return currentDate;
    }


    public static Date parseDateTime12h(String displayDateTime) {

        // Never returns null: a null input, an input reformatDate12h can't read, or a display
        // string that fails to parse all fall back to the current time.
        if (displayDateTime == null) {
            return new Date();
        }

        // Converts a UTC ISO or yyyy-MM-dd HH:mm string into the local 12-hour display form, which
        // the formatter below then reads back as a local Date.
        String displayDate = AppUtils2.reformatDate12h(displayDateTime);

        if (displayDate == null) {
            return new Date();
        }

        SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_TIME_12H_FORMAT);

        Date date = null;
        try {
            date = dateFormatter.parse(displayDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (date == null) {
            return new Date();

        } else {
            return date;
        }
    }


    public static void styleTextView(TextView textView) {

        if (textView != null) {
            // Colors are resolved through the static shared context rather than the view's own;
            // the bold style keeps the view's current typeface family.
            textView.setTextColor(Axonator.getContext().getResources().getColor(R.color.black));
            textView.setHintTextColor(Axonator.getContext().getResources().getColor(R.color.color_hint_blue));
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
    }


    public static void setTextStyle(Context ctx, int textStyle, TextView tv, int textColor) {
        // textStyle is a Typeface style constant such as Typeface.BOLD and is applied only when
        // the view already has a typeface; textColor is a color resource id resolved through
        // ContextCompat.
        if (tv.getTypeface() != null) {
            tv.setTypeface(tv.getTypeface(), textStyle);
        }
        tv.setTextColor(ContextCompat.getColor(ctx, textColor));
    }


    public static void deleteDownloadedFiles() {

        File downloadDir = new File(Axonator.getStorageDirectory());

        // listFiles returns null when the directory is missing or isn't a directory, and the
        // method then does nothing; only direct children are visited.
        File[] files = downloadDir.listFiles();

        if (files == null) {
            return;
        }

        boolean deleted;

        for (File file : files) {
            deleted = file.delete();

            if (deleted) {
                Logger.debug(TAG, "File with Name: " + file.getName() + " has been deleted");
            } else {
                Logger.debug(TAG, "File with Name: " + file.getName() + " wasn't deleted. File EXIST=" + file.exists());
            }
            // The download entry is looked up by file name and removed whether or not the file
            // delete succeeded; -1 means no download matches.
            long downloadId = DownloadHelper.findIdByUri(file.getName());
            if (downloadId != -1) {
                DownloadHelper.removeDownload(downloadId);
                Logger.debug(TAG, "Removed download with download ID:" + downloadId);
            }
        }

    }


    public static boolean isDateAfter(String first, String second) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT_LONG);
            // Strictly after: equal dates give false, as does a parse failure; both strings must
            // be in the long display form, and a later day gives true.
            return (formatter.parse(first).compareTo(formatter.parse(second)) > 0);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Print ArrayList content to the string format CSV
     *
     * @param data        ArrayList
     * @param debug       true: print data to the System.out
     * @param writeToFile true: save data to the file
     * @param outFile     File
     * @return String CSV
     */
    public static String toCsv(ArrayList<ArrayList<String>> data, boolean debug, boolean writeToFile, File outFile, boolean header) {
        String csv = "";
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                for (int k = 0; k < data.get(i).size(); k++) {
                    // A field is wrapped in double quotes only when it holds a newline or comma,
                    // with inner quotes doubled, e.g. a,"b becomes "a,""b"; a field containing
                    // only quotes is written unchanged.
                    String val = data.get(i).get(k);
                    //escape quotation marks
                    if (data.get(i).get(k).contains("\n") || data.get(i).get(k).contains(",")) {
                        if (val.contains("\"")) {
                            val = val.replaceAll("\"", "\"\"");
                        }
                        val = "\"" + val + "\"";
                    }
                    csv += val + ",";
                }
                // Drops the separator appended after the row's last field; a row with no fields
                // contributes just a line break.
                if (csv.endsWith(",")) {
                    csv = csv.substring(0, csv.lastIndexOf(","));
                }
                csv += "\n";
            }
        }
        if (debug) {
            System.out.println(csv);
        }
        if (writeToFile) {
            try {
                // The file is opened in append mode, so repeated calls accumulate rows; a write
                // failure is printed and the CSV string is still returned.
                FileWriter fw = new FileWriter(outFile, true);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(csv);
                bw.close();
                System.out.println("*** Also wrote this information to file: " + outFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return csv;
    }


    public static String formatTimestamp(long timestamp, String format) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        Date date = cal.getTime();
        // A blank format falls back to the 12-hour display pattern, rendered in the device zone.
        String out_format = DATE_TIME_12H_FORMAT;
        if (!isBlank(format)) {
            out_format = format;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(out_format);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }


    public static String timestampToUtc(long timestamp) {
        try {
            String time = null;

            String in_format = DATE_TIME_12H_FORMAT;
            String out_format = DATE_TIME_FORMAT;

            SimpleDateFormat sdf = new SimpleDateFormat(in_format);
            sdf.setTimeZone(TimeZone.getDefault());

            sdf = new SimpleDateFormat(out_format);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // format accepts the millisecond count directly as a Number, e.g. 90000 gives the
            // epoch day at 00:01:30 in UTC.
            time = sdf.format(timestamp);

            return time;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    public static String convertDateTimeToUtc(String date) {
        try {
            String time = null;

            String in_format = DATE_TIME_12H_FORMAT;
            String out_format = DATE_TIME_MINUTES_FORMAT;

            SimpleDateFormat sdf = new SimpleDateFormat(in_format);
            sdf.setTimeZone(TimeZone.getDefault());

            Date in_date = sdf.parse(date);

            // Convert to Calendar
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(in_date);

            sdf = new SimpleDateFormat(out_format);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The display string was read as device-local time, so the output shifts by the
            // offset, e.g. 3:45 PM in a UTC+2 zone comes out as 13:45; seconds are dropped.
            time = sdf.format(calendar.getTime());

            return time;

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts a yyyy-MM-dd HH:mm date-time string from local device time to UTC.
     *
     * @param date The date string
     * @return The same date string in UTC time
     */
    public static String normalizeDateString(String date) {
        // Input and output format are yyyy-MM-dd HH:mm
        // Local device time zone is assumed to be the default time zone

        try {
            String in_format = DATE_TIME_MINUTES_FORMAT;
            String out_format = DATE_TIME_MINUTES_FORMAT;

            SimpleDateFormat sdf = new SimpleDateFormat(in_format);
            sdf.setTimeZone(TimeZone.getDefault());

            // A string not in yyyy-MM-dd HH:mm makes parse throw and the method return null.
            Date in_date = sdf.parse(date);

            // Convert to Calendar
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(in_date);

            sdf = new SimpleDateFormat(out_format);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // e.g. 10:00 local in a UTC+5 zone becomes 05:00, with the date rolling back when the
            // shift crosses midnight.
            return sdf.format(calendar.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reformat date-time string to MMMM dd, yyyy h:mm a display format
     */
    public static String reformatDate12h(String dateTime) {
        try {
            String in_format;
            Date in_date;
            // Strings passing the ISO regex are read with the quoted-Z pattern, all others with
            // yyyy-MM-dd HH:mm.
            if (matchesIsoPattern(dateTime)) {
                in_format = ISO_DATE_TIME_FORMAT;
            } else {
                in_format = DATE_TIME_MINUTES_FORMAT;
            }

            SimpleDateFormat sdf = new SimpleDateFormat(in_format);
            // Both input forms are taken as UTC wall time.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            in_date = sdf.parse(dateTime);

            // Convert to Calendar
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(in_date);

            // Output format
            sdf.setTimeZone(TimeZone.getDefault());
            // A freshly built formatter carries the device default zone, so the output is local,
            // e.g. 14:30 UTC in a UTC+2 zone becomes 4:30 PM.
            sdf = new SimpleDateFormat(DATE_TIME_12H_FORMAT);

            return sdf.format(calendar.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String joinWithComma(List<String> list, boolean debug) {
        String result = "";
        if (list != null) {
            for (String element : list) {
                // Elements are joined as they are, without quoting or escaping; a null or empty
                // list gives the empty string, and the trailing separator is stripped afterwards.
                result += element + ",";
            }
            if (result.endsWith(",")) {
                result = result.substring(0, result.lastIndexOf(","));
            }
        }
        if (debug) {
            System.out.println(result);
        }
        return result;
    }


    public static String toIsoDate(String displayDate) {
        try {
            // Both formatters use the default zone, so the calendar day is kept as written when
            // converting the long display form to yyyy-MM-dd.
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_LONG);
            sdf.setTimeZone(TimeZone.getDefault());
            Date date = sdf.parse(displayDate);
            sdf = new SimpleDateFormat(ISO_DATE_FORMAT);
            return sdf.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String isoDateToDisplayDate(String isoDate) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_LONG);
            SimpleDateFormat isof = new SimpleDateFormat(ISO_DATE_FORMAT);
            isof.setTimeZone(TimeZone.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            // Reverse of toIsoDate: yyyy-MM-dd is read and rewritten in the long display form, or
            // null when parsing fails.
            Date outdate = isof.parse(isoDate);

            return sdf.format(outdate);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String time12hToTime24h(String time12h) {
        try {
            // e.g. 02:30 PM gives 14:30; the AM/PM marker is read in the default locale.
            Date inDate = new SimpleDateFormat(TIME_12H_FORMAT).parse(time12h);
            return new SimpleDateFormat(TIME_24H_FORMAT).format(inDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String time24hToTime12h(String time24h) {
        try {
            SimpleDateFormat time24hFormat = new SimpleDateFormat(TIME_24H_FORMAT);
            // e.g. 14:30 gives 02:30 PM; a failed parse gives null.
            Date inDate = time24hFormat.parse(time24h);
            SimpleDateFormat time12hFormat = new SimpleDateFormat(TIME_12H_FORMAT);
            return time12hFormat.format(inDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String toUtcDateTime(String displayDateTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
            sdf.setTimeZone(TimeZone.getDefault());
            Date in_date = sdf.parse(displayDateTime);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(in_date);

            // One formatter does both steps: it parsed in the device zone and now formats in UTC,
            // so the text shifts by the device offset while keeping the yyyy-MM-dd HH:mm:ss
            // pattern.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            return sdf.format(calendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Format milliseconds to string date with provided format, falling back to yyyy-MM-dd HH:mm:ss
     *
     * @param format - Date format
     * @return Date time string in UTC
     */
    public static String formatUtcTimestamp(long millis, String format) {

        try {

            String _format = DATE_TIME_FORMAT;

            // Unlike formatTimestampOrDefault, an invalid pattern makes the constructor throw,
            // which lands in the catch and returns null.
            if (!isBlank(format)) {
                _format = format;
            }

            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            SimpleDateFormat sdf = new SimpleDateFormat(_format);

            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The millisecond count is formatted in UTC whatever the device zone is.
            return sdf.format(millis);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    public static long parseUtcTimestampMillis(String displayDateString) {

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A failed parse leaves 0, the same value the epoch instant itself gives, so the two
        // results look identical to a caller.
        long timeMillis = 0;
        try {
            Date date = sdf.parse(displayDateString);
            timeMillis = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeMillis;
    }


    public static String convertDateFormat(String date, String format) {
        try {
            String in_format;
            String out_format;
            Date in_date;

            in_format = DATE_TIME_FORMAT;

            SimpleDateFormat sdf = new SimpleDateFormat(in_format);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Input must be yyyy-MM-dd HH:mm:ss and is read as UTC; the output is in the device
            // zone using the given pattern.
            in_date = sdf.parse(date);

            // Convert to Calendar
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(in_date);

            // Output format; an invalid pattern keeps the input format in local time
            sdf.setTimeZone(TimeZone.getDefault());
            if (!isBlank(format)) {
                out_format = format;
                try {
                    sdf = new SimpleDateFormat(out_format);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return sdf.format(calendar.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Formats milliseconds with the given format in local time, or with yyyy-MM-dd HH:mm:ss
     * when the format is blank or invalid
     */
    public static String formatTimestampOrDefault(long millis, String format) {

        try {

            SimpleDateFormat formatter = null;

            if (!isBlank(format)) {
                try {
                    // Built only to test the pattern; an invalid one throws here and leaves
                    // formatter null.
                    formatter = new SimpleDateFormat(format);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // A null formatter means the format was blank or invalid, so the default pattern is
            // used; otherwise a second formatter is built from the already checked pattern.
            if (formatter == null) {
                formatter = new SimpleDateFormat(DATE_TIME_FORMAT);
            } else {
                formatter = new SimpleDateFormat(format);
            }

            formatter.setTimeZone(TimeZone.getDefault());

            return formatter.format(millis);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static String getDateString(int selectedYear, int selectedMonth, int selectedDay) {

        Calendar c = Calendar.getInstance();
        // Clearing to zero first leaves no stray milliseconds, so the result is local midnight of
        // the chosen day; selectedMonth is zero-based as in Calendar, so 0 means January.
        c.setTimeInMillis(0);
        c.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
        Date date = c.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_LONG);
        return sdf.format(date);

    }


    public static String formatDate(long date) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(date);
        Date d = cal.getTime();
        // Formatted in the device default zone, so the day shown can differ from the UTC day of
        // the same instant.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_LONG);

        return sdf.format(d);

    }


    public static boolean isBlank(String str){

        // Whitespace-only strings count as blank.
        return str == null || str.trim().isEmpty();
    }


    public static String findImageByIdentifier(String imageIdentifier, String strResponse2) {
        String image = null;
        try {

            JSONArray xxxx = new JSONArray(strResponse2);

            // Stops at the first object whose identifier equals imageIdentifier; any JSON error,
            // such as an element without identifier, ends the scan and returns null.
            for (int i = 0; i < xxxx.length(); i++) {

                JSONObject outerObject = xxxx.getJSONObject(i);

                if (outerObject.getString("identifier").equals(imageIdentifier)) {

                    // value holds a JSON array encoded as a string, so it is parsed a second time.
                    JSONArray innerValue = new JSONArray(outerObject.getString("value"));

                    JSONObject element0 = innerValue.getJSONObject(0);

                    // Only the first entry's image is used and its first character is dropped,
                    // e.g. /pic.jpg gives pic.jpg.
                    image = element0.getString("image").substring(1);

                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * @param time This string has to be in 24h format - HH:mm
     * @return Instance of calendar for that time
     */
    public static Calendar parseTimeToCalendar(String time) {
        try {
            // Only hour and minute are parsed, so the date fields are those of the epoch day
            // rather than today.
            Date dateTime = new SimpleDateFormat(TIME_24H_FORMAT).parse(time);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateTime);
            return cal;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prevents RuntimeExceptions from a wrong string and converts the string to uppercase
     */
    public static String reformatUpper(String input, String in_format, String out_format) {
        try {
            SimpleDateFormat informat = new SimpleDateFormat(in_format);
            SimpleDateFormat outformat = new SimpleDateFormat(out_format);

            Date indate = informat.parse(input);
            // e.g. 14:30 with HH:mm and hh:mm a gives 02:30 PM; an MMM output pattern gives
            // upper-case month abbreviations.
            return outformat.format(indate).toUpperCase();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any failure, including an invalid pattern or unreadable input, returns the input
        // unchanged.
        return input;
    }

    /**
     * @return Instance of Calendar with the default time zone and date set
     */
    public static Calendar getCalendarNow() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        calendar.setTime(new Date());
        return calendar;
    }

    /**
     * @return File size in mega bytes
     */
    public static double getFileSizeMb(File f) {
        double sizeMb = 0.0;
        if(f != null) {
            long fileSize = f.length();
            // Decimal megabytes computed in float precision, e.g. 1,500,000 bytes gives 1.5; a
            // missing file has length 0 and gives 0.0.
            sizeMb = fileSize / (1000f * 1000f);
        }
        return sizeMb;

    }

    /**
     * Convert bytes to megabytes by dividing the bytes with 1000 part 2 times
     */
    public static double bytesToMb(double sizeBytes) {
        return sizeBytes / (1000f * 1000f);
    }

    public static String boundsToString(Bounds clipBounds) {
        // Produces the comma form that parseBounds reads back, with floats printed like 1.0.
        return clipBounds.left + "," + clipBounds.top + "," + clipBounds.right + "," + clipBounds.bottom;
    }

    public static boolean isJsonArrayValid(JSONArray jsonArr) {
        if(jsonArr == null)
            return false;

        // Round-trips through toString so the check reuses isJsonArray; null gives false.
        return isJsonArray(jsonArr.toString());
    }

    public static void styleSearchText(SearchView searchView) {
        if(searchView != null) {
            // Finds the SearchView's inner text field by the appcompat id; styleTextView ignores a
            // null result.
            TextView tv = searchView.findViewById(R.id.search_src_text);
            styleTextView(tv);
        }
    }

    public static String generateUuid() {
        String uniqueId = UUID.randomUUID().toString();
        // Removing the dashes leaves 32 hexadecimal characters.
        return uniqueId.replace("-", "");
    }
}
