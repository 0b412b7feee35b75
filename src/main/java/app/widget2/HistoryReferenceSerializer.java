/*
 * Builds a JSON response string for a choice-list widget whose subtype is reference_list and whose
 * source is history, describing the FormRecord set through setOwner. The output is a one-element
 * array holding the record's first geofence-widget value, form type, status, unique id, picture
 * and a lat/long object. Any other widget, or an owner that was never set or has been collected,
 * yields an empty string.
 */
package app.widget2;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.form.ChoiceListWidget;
import app.form.Widget;
import app.model.FormRecord;

public class HistoryReferenceSerializer implements ResponseSerializer
{
    /**
     * Held weakly, so the serializer does not keep the record reachable. Being transient, it is
     * null after Java deserialization until setOwner is called again.
     */
    transient WeakReference<FormRecord> owner;

    @Override
    public String toJsonString(Widget widget)
    {
        String w = "";
        switch (widget.getType())
        {
            case "choicelist-widget":
                // The cast relies on the type string matching the widget's class.
                ChoiceListWidget choicelistWidget = (ChoiceListWidget)widget;
                // Both conditions must hold; any other subtype or source falls through with w
                // still empty.
                if ("reference_list".equals(choicelistWidget.getSubType()) && choicelistWidget.getSourceType().equals("history"))
                {
                    FormRecord record = owner == null ? null : owner.get();
                    if (record == null)
                    {
                        break;
                    }

                    JSONObject jsonObject = new JSONObject();
                    try
                    {
                        // If the record's fields JSON is malformed, the error is logged and the
                        // remaining keys are still written, just without geofence.
                        JSONArray jsonArray = new JSONArray(record.getFieldsJson());
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            JSONObject jsonWidget = jsonArray.getJSONObject(i);
                            // Only the first geofence widget is used; the loop stops there.
                            if ("geofence-widget".equals(jsonWidget.optString("type")))
                            {
                                jsonObject.putOpt("geofence", jsonWidget.optString("value"));
                                break;
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        jsonObject.putOpt("fot", record.getFormType());
                        jsonObject.putOpt("fost", record.getFormStatus());
                        jsonObject.putOpt("foid", record.getUniqueId());
                        jsonObject.putOpt("pic", record.getPicture());
                        JSONObject locationJson = new JSONObject();
                        locationJson.putOpt("lat", record.getLatitude());
                        locationJson.putOpt("long", record.getLongitude());
                        jsonObject.putOpt("loc", locationJson);
                        // w is assigned only after every key is put. If a put throws, w stays
                        // empty.
                        w = new JSONArray().put(jsonObject).toString();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
        }
        return w;
    }

    @Override
    public void setOwner(FormRecord owner)
    {
        this.owner = new WeakReference<>(owner);
    }
}
