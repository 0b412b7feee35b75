/*
 * Builds a barcode or QR scanning form widget from a JSON definition and answers the form's
 * questions about how to label, prompt and save it. The constructor reads the scan settings and
 * splits the newline-separated choices into a list. It also turns each deviceProfiles entry into a
 * FieldValue and marks the one whose id matches defaultDeviceProfileId. When choices exist,
 * initPromptText passes this widget to BasicLocalizedList as the list view, and setListValues
 * sends a joined list back through setChoices.
 */
package app.form;

import android.text.TextUtils;

import com.zalretix.digitalclipboard.R;

import app.locale.BasicLocalizedList;
import app.locale.LocalizedSetting;
import app.util.AppUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeWidget2 extends Widget implements LocalizedSetting.ListLocaleView {
    private String barcodeType;
    private String scanBarcodes;
    private boolean textEditable;
    private int autoScan = 1;
    private String widgetLayout;
    private String choices;
    /**
     * This is the same list instance for the widget's lifetime: setChoices clears and refills it
     * in place, so a list already obtained from getChoiceList sees later changes.
     */
    private List<String> choiceList = new ArrayList<>();
    private ArrayList<FieldValue> deviceProfiles;
    private FieldValue defaultProfile;
    private boolean scanQrcodes;
    public BarcodeWidget2(JSONObject jsonObject) {
        super(jsonObject);
        try {
            if(jsonObject.has("barcode_type")) {
                this.setBarcodeType(jsonObject.getString("barcode_type"));
            }
            if(jsonObject.has("scan_barcodes")) {
                this.setScanBarcodes(jsonObject.getString("scan_barcodes"));
            }
            // text_editable is true only for the value 1, so the default 2 and any other number
            // give false. scan_qrcodes is compared as a string, so 1 turns it on whether it is
            // written as a number or as text.
            this.setAutoScan(jsonObject.optInt("auto_scan", 1));
            this.setTextEditable(jsonObject.optInt("text_editable", 2) == 1);
            this.setWidgetLayout(jsonObject.optString("widget_layout", ""));
            this.setScanQrcodes(jsonObject.optString("scan_qrcodes", "2").equals("1"));
            this.setChoices(jsonObject.optString("choices",""));
            if (jsonObject.has("deviceProfiles"))
            {
                // The list is assigned before the array is read. If deviceProfiles is not an
                // array, the caught JSONException leaves this field as an empty list.
                this.deviceProfiles = new ArrayList<>();
                if (jsonObject.getJSONArray("deviceProfiles") != null) {
                    for (int i=0;i<jsonObject.getJSONArray("deviceProfiles").length();i++)
                    {
                        FieldValue fieldValue = new FieldValue();
                        // Each profile's required flag copies scanQrcodes, so scan_qrcodes must be
                        // read before this loop.
                        fieldValue.setRequired(this.getScanQrcodes());
                        // Entries that are not JSON objects are skipped, so the list can be
                        // shorter than the array.
                        if(jsonObject.getJSONArray("deviceProfiles").optJSONObject(i)!=null)
                        {
                            // id becomes the title, name the hint, connectDisplayName the value
                            // and disconnectDisplayName the default value. optString gives an
                            // empty string for a missing key.
                            fieldValue.setTitle(jsonObject.getJSONArray("deviceProfiles").getJSONObject(i).optString("id"));
                            fieldValue.setHint(jsonObject.getJSONArray("deviceProfiles").getJSONObject(i).optString("name"));
                            fieldValue.setValue(jsonObject.getJSONArray("deviceProfiles").getJSONObject(i).optString("connectDisplayName"));
                            fieldValue.setDefaultValue(jsonObject.getJSONArray("deviceProfiles").getJSONObject(i).optString("disconnectDisplayName"));
                            // A FieldMessages is attached whenever the key exists; if the key does
                            // not hold an object, it stays empty.
                            if(jsonObject.getJSONArray("deviceProfiles").optJSONObject(i).has("deviceProfileParams"))
                            {
                                FieldMessages fieldMessages = new FieldMessages();
                                if(jsonObject.getJSONArray("deviceProfiles").optJSONObject(i).optJSONObject("deviceProfileParams")!=null)
                                {
                                    // Serial settings go into message slots: baudRate as required,
                                    // stopBits as custom, parity as length, charLength as invalid
                                    // and portName as pattern message. Code that reads a profile
                                    // must use the same mapping.
                                    fieldMessages.setRequiredMessage(jsonObject.getJSONArray("deviceProfiles").optJSONObject(i).optJSONObject("deviceProfileParams").optString("baudRate"));
                                    fieldMessages.setCustomMessage(jsonObject.getJSONArray("deviceProfiles").optJSONObject(i).optJSONObject("deviceProfileParams").optString("stopBits"));
                                    fieldMessages.setLengthMessage(jsonObject.getJSONArray("deviceProfiles").optJSONObject(i).optJSONObject("deviceProfileParams").optString("parity"));
                                    fieldMessages.setInvalidMessage(jsonObject.getJSONArray("deviceProfiles").optJSONObject(i).optJSONObject("deviceProfileParams").optString("charLength"));
                                    fieldMessages.setPatternMessage(jsonObject.getJSONArray("deviceProfiles").optJSONObject(i).optJSONObject("deviceProfileParams").optString("portName"));
                                }
                                fieldValue.setRules(fieldMessages);
                            }
                            // The match is checked per profile, so if several profiles share the
                            // default id, the last one wins.
                            if (jsonObject.has("defaultDeviceProfileId") && jsonObject.optString("defaultDeviceProfileId")!=null && fieldValue.getTitle().equals(jsonObject.optString("defaultDeviceProfileId")))
                            {
                                setDefaultProfile(fieldValue);
                            }
                            deviceProfiles.add(fieldValue);
                        }

                    }
                    setDeviceProfiles(deviceProfiles);

                }
            }
            }catch(JSONException e){
            // A JSON error stops only the reads that remain; fields already set keep their values.
            e.printStackTrace();
        }
    }

    @Override
    public int getTypeNameResourceId(boolean printOptimized) {
            // The branches are tried in order. For example, with type barcodescanner-widget, text
            // editable and layout one_line, the first test fails on editability and the next two
            // fail on type. The editable test then returns 36 before the layout is ever checked.
            if("barcodescanner-widget".equals(getBarcodeType()) && !isTextEditable())
                return 2;
            else if("barcodescanner-qrcode-scanner-widget".equals(getBarcodeType()) && getWidgetLayout().equals("one_line"))
                return 36;
        else if("qrcodescanner-widget".equals(getBarcodeType()))
            return 10;
        else if(isTextEditable()){
            return 36;
        } else if(getWidgetLayout().equals("one_line")){
           return 31;
           } else {
            return 2;
        }
    }


    /**
     * Keeps the raw text and rebuilds choiceList from it; a blank string leaves the list empty.
     * String.split drops trailing empty items, so "A\nB\n" gives [A, B] while "\nA" gives ["", A].
     */
    public void setChoices(String choices) {
        this.choices = choices;
        this.choiceList.clear();
        if (!AppUtils2.isBlank(choices)) {
            String[] items = choices.split("\n");
            choiceList.addAll(Arrays.asList(items));
        }
    }

    @Override
    public int getIconResourceId() {
        if("barcodescanner-widget".equals(getBarcodeType())) {
            return R.drawable.ic_widget_barcodescanner;
        } else if("qrcodescanner-widget".equals(getBarcodeType())) {
            return R.drawable.ic_widget_qrcodescanner;
        } else {
            return R.drawable.ic_barcode;
        }

    }

    @Override
    public void setListValues(List<String> listValues) {
        // Joins the values with newlines so setChoices splits them back. A trailing empty entry is
        // lost: ["A", ""] becomes "A\n" and then [A].
        this.setChoices(TextUtils.join("\n", listValues));
    }

    @Override
    public void initPromptText(JSONObject isLabel){
        // Only widgets with choices get a BasicLocalizedList, which receives the raw choices text,
        // the choices_ml object and this widget as its ListLocaleView. Widgets without choices use
        // the base prompt setup.
        if(getChoiceList().size()>0){
            this.localizedSetting = new BasicLocalizedList(
                    this.getPrompt(), isLabel.optJSONObject("prompt_ml"),
                    isLabel.optString("help_text"), isLabel.optJSONObject("help_text_ml"),
                    getChoices(), isLabel.optJSONObject("choices_ml"), this
            );
        } else {
            super.initPromptText(isLabel);
        }
    }

    @Override
    public String getSavedIds(){
        // A null or empty value saves as "-"; the value is fetched again for each check and for
        // the return.
        if(getValueOrDefault(false)!=null && !getValueOrDefault(false).equals("")){
            return getValueOrDefault(false);
        } else {
            return "-";
        }
    }

    @Override
    public int getPromptResourceId() {
        if(isTextEditable()){
            return R.string.enter_barcode_here;
        } else {
            return R.string.tvPromptMainWidgetBarcodeScannerFrag;
        }

    }

    public int getAutoScan() {
        return autoScan;
    }

    public String getBarcodeType() {
        return barcodeType;
    }

    public List<String> getChoiceList() {
        return choiceList;
    }

    public String getChoices() {
        return choices;
    }

    public FieldValue getDefaultProfile() {
        return defaultProfile;
    }

    public ArrayList<FieldValue> getDeviceProfiles() {
        return deviceProfiles;
    }

    public Boolean getScanQrcodes() {
        return scanQrcodes;
    }

    public String getWidgetLayout() {
        return widgetLayout;
    }

    public boolean isTextEditable() {
        return textEditable;
    }

    public void setAutoScan(int autoScan) {
        this.autoScan = autoScan;
    }

    public void setBarcodeType(String barcodeType) {
        this.barcodeType = barcodeType;
    }

    public void setDefaultProfile(FieldValue defaultProfile) {
        this.defaultProfile = defaultProfile;
    }

    public void setDeviceProfiles(ArrayList<FieldValue> deviceProfiles) {
        this.deviceProfiles = deviceProfiles;
    }

    public void setScanQrcodes(Boolean scanQrcodes) {
        this.scanQrcodes = scanQrcodes;
    }

    public void setScanBarcodes(String scanBarcodes){
        this.scanBarcodes = scanBarcodes;
    }

    public void setTextEditable(boolean textEditable) {
        this.textEditable = textEditable;
    }

    public void setWidgetLayout(String widgetLayout) {
        this.widgetLayout = widgetLayout;
    }
}
