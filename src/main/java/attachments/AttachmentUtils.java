/*
 * Gathers the file paths referenced by a form's widget JSON and checks that they exist on disk.
 * collectAttachmentPaths walks a widget array and recurses into subforms. allFilesExist takes that
 * path list, stops at the first absent file and calls showMissingFileMessage to show a toast whose
 * wording comes from that file's name.
 */
package attachments;

import android.content.Context;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class AttachmentUtils {

    /**
     * Video, audio and signature values are bare file names placed under the storage directory.
     * Image values are JSON arrays whose IMAGE_PATH entries are taken unchanged. Subform values
     * are nested widget arrays. Other types add nothing. A widget without a type, or any other
     * failure, ends the walk and returns the paths gathered so far.
     */
    public static ArrayList<String> collectAttachmentPaths(JSONArray curWidget) {

        ArrayList<String> filepaths = new ArrayList<>();
        try {
            for (int i = 0; i < curWidget.length(); i++) {

                JSONObject curWidgetDe = (JSONObject) curWidget.get(i);
                // The non-short-circuit | runs all three comparisons, but gives the same result as
                // ||.
                boolean videoAudioSignature = curWidgetDe.getString("type").equals("videocapture-widget")
                        | curWidgetDe.getString("type").equals("audiocapture-widget")
                        | curWidgetDe.getString("type").equals("wetsignaturecapture-widget");

                if (videoAudioSignature) {
                    // has() is checked first because getString throws on a missing key; values of
                    // length 0 or 1 count as empty.
                    if (curWidgetDe.has("value") && curWidgetDe.getString("value") != null && curWidgetDe.getString("value").length() > 1) {
                        filepaths.add(Axonator.getStorageDirectory() + File.separator + curWidgetDe.getString("value"));
                    }
                } else if (curWidgetDe.getString("type").equals("imagecapture-widget")) {
                    if (curWidgetDe.has("value") && curWidgetDe.getString("value") != null && curWidgetDe.getString("value").length() > 1) {
                        try {
                            // If the value is not a JSON array, or an entry lacks IMAGE_PATH, only
                            // the rest of this widget is skipped. Paths already added from it
                            // stay.
                            JSONArray array = new JSONArray(curWidgetDe.getString("value"));
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject ob = array.getJSONObject(j);
                                filepaths.add(ob.getString("IMAGE_PATH"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (curWidgetDe.getString("type").equals("subform-widget")) {
                    if (curWidgetDe.has("value") && curWidgetDe.getString("value") != null && curWidgetDe.getString("value").length() > 1) {
                        try {
                            filepaths.addAll(collectAttachmentPaths(new JSONArray(curWidgetDe.getString("value"))));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return filepaths;
    }

    /**
     * Returns true for an empty list. Otherwise it checks paths in order and, at the first absent
     * one, shows a message for it and returns false. With paths a and b where a is absent, b is
     * never checked.
     */
    public static boolean allFilesExist(ArrayList<String> filepaths, Context context) {
        boolean fileFound = false;
        if (filepaths.size() > 0) {
            for (int i = 0; i < filepaths.size(); i++) {
                File file = new File(filepaths.get(i));
                fileFound = file.exists();
                if (fileFound == false) {
                    showMissingFileMessage(file.getName(), context);
                    break;
                }
            }
        } else {
            return true;
        }
        return fileFound;
    }

    /**
     * The substrings are checked in a fixed order, so a name containing both sign and audio
     * reports Signature. With no match the type is empty and the message begins with a space.
     */
    public static void showMissingFileMessage(String filename, Context context) {
        String type;
        if (filename.contains("sign")) {
            type = "Signature";
        } else if (filename.contains("audio")) {
            type = "Audio";
        } else if (filename.contains("picture")) {
            type = "AXImage";
        } else if (filename.contains("vid")) {
            type = "Video";
        } else {
            type = "";
        }
        String msg = type + " File(s) not found. Try again.";
        AppUtils.showToastIfAttached(context, msg);
    }
}
