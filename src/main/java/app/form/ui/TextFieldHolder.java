/*
 * Shows and edits a TextFieldWidget in an EditText that is also a MaskedEditText. bind clears
 * focus and the right-hand drawable and, when editable, installs focus and editor-action
 * listeners. applyConfig then rebuilds the view for the widget: unit label, keyboard access,
 * barcode icon, mask, input type, case and length filters, edit watcher and starting text. Typed
 * text reaches the widget only through saveInput, on focus loss or commitValue. Edit scripts run
 * through the validator set in onBindCallback, and validation results come back as drawables,
 * tones and messages through onBindDetails, updateStatusIcon and showStatusIcon.
 */
package app.form.ui;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalretix.Utilities.FormScript.JSTextWidgetService;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;
import com.github.reinaldoarrosi.maskededittext.MaskedEditText;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import app.api3.ScriptEventHandler;
import app.ui2.FormAdapter;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.validation.ElementInfo;
import app.widget.TextFieldFragment;
import app.form.ElementText;
import app.form.TextFieldWidget;
import app.form.TextSizeUtils;
import app.form.Widget;

public class TextFieldHolder extends WidgetViewHolder implements Recyclable, JSTextWidgetService {
    private EditText inputField;
    private TextView unitView;
    private View errorBox;
    private ImageView rightIcon;
    private WidgetActionListener listener;
    private Widget item;
    private ScriptEventHandler validator;
    /**
     * Filters built by the last applyConfig; the touch listener copies them so the decimal filter
     * is added after them instead of replacing them. It starts empty, so a touch before any config
     * still works.
     */
    private InputFilter[] configFilters = new InputFilter[0];
    /**
     * One shared instance, so applyConfig can remove it before adding it and it is never
     * registered twice across rebinds of a recycled view.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
        }
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            // Fires on every change while registered, including the appends made by applyConfig
            // and reloadValue, so the script also sees the bound value. A script exception is
            // printed and swallowed, so typing continues.
            if (validator!=null) {
                try {
                    // The whole current text is passed, not just the changed range, together with
                    // the widget's on-edit script and this holder as the service.
                    validator.handleScriptEvent(TextFieldHolder.this, ((TextFieldWidget)item).getOnValueEdit(), charSequence.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        public void afterTextChanged(Editable editable) {
        }
    };

    // Applies the decimal input filter, based on the configured maximum of decimals
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
           ArrayList<InputFilter> touchFilters = new ArrayList<>(Arrays.asList(configFilters));
           try {
                // Compares the length of the part before the first '.' with maxDecimal. For
                // example, value "12.345" with maxDecimal "3" gives token "12" of length 2, which
                // is below 3, so no cap is set. An empty value makes nextToken throw, and a null
                // value fails too; both are caught and printed.
                StringTokenizer st=new StringTokenizer(item.getValue(),".");
               if(Integer.parseInt( st.nextToken().length()+"")>= Integer.parseInt(((TextFieldWidget) item).getMaxDecimal())){
                   inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(inputField.getText().toString().length())});
               }

            } catch (Exception e) {
            e.printStackTrace();
          }
            // Runs on every touch and rebuilds the filter array from the filters set in
            // applyConfig, followed by the decimal filter. The cap set above is replaced here.
            touchFilters.add(new TextFieldFragment.DecimalInputFilter(Integer.parseInt(((TextFieldWidget) item).getMaxDecimal())));
            inputField.setFilters(touchFilters.toArray(new InputFilter[0]));
            // Returning false lets the EditText still handle the touch, so the cursor and keyboard
            // behave as usual.
            return false;
        }
    };
    public TextFieldHolder(View view, boolean editable) {
        super(view, editable);

        statusIcon = view.findViewById(R.id.mandatoryIcon);
        inputField = view.findViewById(R.id.inlineEditText);
        unitView = view.findViewById(R.id.unit);
        rightIcon = view.findViewById(R.id.right_icon);
        errorBox = view.findViewById(R.id.redBox);
    }

    private void applyConfig(TextFieldWidget item){

        if(TextUtils.isEmpty(item.getUnit())){
            unitView.setVisibility(View.GONE);
        }else{
            unitView.setVisibility(View.VISIBLE);
            unitView.setText(item.getUnit());
        }

        if(("1").equals(item.getAllowKeyboard())){
            inputField.setFocusableInTouchMode(true);
        }else{
            inputField.setFocusableInTouchMode(false);
            inputField.setEnabled(false);
        }

        if(("1").equals(item.getAllowBarcode())){
            rightIcon.setVisibility(View.VISIBLE);
        }
        else{
            rightIcon.setVisibility(View.GONE);
        }

        ((MaskedEditText) inputField).setMask(""); // RAZ
        // Input type, mask, text, filters and touch listener are reset first, so settings from the
        // widget this recycled view showed before cannot reshape the new value.
        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        inputField.getText().clear();
        inputField.setFilters(new InputFilter[]{});
        inputField.setOnTouchListener(null);
        // The watcher is attached only when the widget has both an on-edit handler and a text
        // field script. It is attached before the value is appended below.
        if (!AppUtils2.isBlank(item.getOnValueEdit()) && !AppUtils2.isBlank(item.getTextFieldScript())) {
            inputField.removeTextChangedListener(textWatcher);
            inputField.addTextChangedListener(textWatcher);
        } else {
            inputField.removeTextChangedListener(textWatcher);
        }

        // The stored value keeps '.', and only the shown text changes. For example, "3.5" shows as
        // "3,5" where the separator is ','.
        if (!TextUtils.isEmpty(item.getValue())) {
            if(!AppUtils2.isBlank(item.getInputType()) && item.getInputType().equals("decimal") ) {
                char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
                inputField.append(item.getValue().replace('.', decimalSeparator)); // Permet d'afficher le séparateur décimal selon la langue
            }
            else
                inputField.append(item.getValue());
        }
        // Filters are added in a fixed order: case filter first, then the IP filter, and the
        // length filter always last.
        ArrayList<InputFilter> filters = new ArrayList();

        if(editable) {
            inputField.setHint(ElementText.resolveLabel(Axonator.getContext(),item));
            inputField.setEnabled(true);

            // With a null input type, the TYPE_CLASS_TEXT set in the reset above stays in force.
            if (item.getInputType() != null) {
                switch (item.getInputType()) {
                    case "decimal":
                        inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        // Both ',' and '.' are accepted, so either separator can be typed, and '-'
                        // allows signed values.
                        inputField.setKeyListener(DigitsKeyListener.getInstance("0123456789,.-"));
                        // Only decimal fields get the touch listener; the reset above removes it
                        // for every other type.
                        inputField.setOnTouchListener(touchListener);
                        break;
                    case "numeric":
                        inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        break;
                    case "text":
                        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
                        if (item.getAutoCaps() != null && item.getAutoCaps().equalsIgnoreCase("1")) {
                            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        }
                        else{
                            inputField.setInputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_NORMAL | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        }
                        break;
                    case "email":
                        inputField.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;
                    case "phone":
                        inputField.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case "address":
                        inputField.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                        break;
                    default:
                        inputField.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_NORMAL |
                                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        break;
                }
            }

            // Case filters apply only to text, email and address types. A case type outside
            // capital, small and title adds no filter.
            if ("text".equals(item.getInputType()) ||
                    "email".equals(item.getInputType()) ||
                    "address".equals(item.getInputType())) {
                switch (item.getCaseType()) {
                    case "capital":
                        filters.add(new InputFilter.AllCaps());
                        break;
                    case "small":
                        // Subclasses AllCaps only to override filter, so each inserted chunk is
                        // lower-cased as a whole String, dropping any spans.
                        InputFilter lowerCase = new InputFilter.AllCaps() {
                            @Override
                            public CharSequence filter(CharSequence source,
                                                       int sourceStart,
                                                       int sourceEnd,
                                                       Spanned destination,
                                                       int destinationStart,
                                                       int destinationEnd) {
                                return String.valueOf(source).toLowerCase();
                            }
                        };
                        filters.add(lowerCase);
                        break;
                    case "title":

                        // Replaces the flags chosen by the input-type switch above with word
                        // capitalisation.
                        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

                        InputFilter firstCap = ( source,  start,  end,  dest,  dstart,  dend) -> capitalizeFirst(source, start, end, dest, dstart, dend);
                        filters.add(firstCap);
                        break;
                }
            }


            // The default text is only shown in the field. It reaches the widget only if saveInput
            // later runs.
            if (TextUtils.isEmpty(inputField.getText().toString()) && !TextUtils.isEmpty(item.getDefaultText())) {
                inputField.setText("");
                inputField.append(item.getDefaultText());
            }

            // Any non-blank mask switches to the phone keypad, including "crazy_zip_code", whose
            // mask stays empty, and unknown mask names, which set no mask.
            if(!AppUtils2.isBlank(item.getMask())) inputField.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            switch (item.getMask()){
                case "zip_code":
                    ((MaskedEditText) inputField).setMask("99999-999");
                    break;
                case "crazy_zip_code":
                    ((MaskedEditText) inputField).setMask("");
                    break;
                case "date":
                    ((MaskedEditText) inputField).setMask("99/99/9999");
                    break;
                case  "hour":
                    ((MaskedEditText) inputField).setMask("99:99");
                    break;
                case "date_hour":
                    ((MaskedEditText) inputField).setMask("99/99/9999 99:99");
                    break;
                case "telephone":
                    ((MaskedEditText) inputField).setMask("99999-99999");
                    break;
                case "telephone_with_code_area":
                    ((MaskedEditText) inputField).setMask("(99) 9999-9999");
                    break;
                case "us_telephone":
                    ((MaskedEditText) inputField).setMask("(999) 999-9999");
                    break;
                case "ip_address":
                    InputFilter ipAddress = new TextFieldFragment.IpAddressInputFilter();
                    filters.add(ipAddress);
                    break;

            }


        }else{
            // Read-only fields show the hint text, where editable ones show the label.
            inputField.setHint(ElementText.resolveHint(Axonator.getContext(),item));
            inputField.setEnabled(false);
        }

        // Multiline widgets get at least two lines. Otherwise the minimum is one line, and
        // wrapping is allowed only for the "one_line" layout.
        if("1".equals(item.getAllowMultiline())){
            inputField.setSingleLine(false);
            inputField.setMinLines(2);
        }else{
            if("one_line".equals(item.getWidgetLayout())){
                inputField.setSingleLine(false);
            }else{
                inputField.setSingleLine(true);
            }
            inputField.setMinLines(1);
        }

        // The limit applies in both modes. A max length of "40" gives 40; "abc" prints the parse
        // error and keeps 512.
        int limit=512;
        if(item.getMaxLength()!=null&&!item.getMaxLength().isEmpty()){
            try{
                limit=Integer.parseInt(item.getMaxLength());
            }catch(NumberFormatException e){
                e.printStackTrace();
            }
        }
        filters.add(new InputFilter.LengthFilter(limit));

        InputFilter[] fArray = new InputFilter[filters.size()];
        for (int index = 0; index < filters.size(); index++) {
            fArray[index] = filters.get(index);
        }
        // Kept so the touch listener can rebuild the filter array from these plus the decimal
        // filter.
        configFilters = fArray;
        inputField.setFilters(fArray);

        // Only numeric, number and decimal widgets that have both a failure flag and a failure
        // type get an icon here.
        updateValidationIcon(item);
    }

    /**
     * Called through requestFocus, which posts it 500 ms later; it shows the keyboard after taking
     * focus.
     */
    private void focusInput(){
        inputField.requestFocus();
        AppUtils.showKeyboard(inputField);
    }

    private void notifyChanged() {
        FormAdapter.SelectionListener listener = selectionListener;
        if (listener != null) {
            listener.onItemSelected(getAdapterPosition());
        }
    }

    /**
     * Stores the text being edited in the widget, as leaving the field does.
     */
    public void commitValue() {
        saveInput();
    }

    private void saveInput() {
        // The widget value and the pending value are taken from the same field with opposite flags
        // to getText. Listeners are notified before validation and the status icon are refreshed.
        item.setValue(((MaskedEditText) inputField).getText(false).toString());
        if(item instanceof TextFieldWidget)
            ((TextFieldWidget) item).setPendingValue(((MaskedEditText) inputField).getText(true).toString());
        notifyChanged();
        bindValidation(item);
        setStatusIcon(item.isRequired(), item.isValueEmpty());
    }

    // Upper-cases the first character when typing into an empty field or at its start
    private static CharSequence capitalizeFirst(CharSequence source,
                                                int start,
                                                int end,
                                                Spanned dest,
                                                int dstart,
                                                int dend){

        // Returning null keeps the typed text as it is. Examples: typing "h" into an empty field
        // gives "H", and pasting "hello" at position 0 gives "Hello". Typing at position 5 of a
        // non-empty field returns null, so the input is unchanged.
        CharSequence c = source.subSequence(start, end);
        if (dest.length() == 0 || dstart == 0) {
            if (c.length() > 0) {
                StringBuilder builder = new StringBuilder(c);
                // Upper-cases the first inserted character, at start.
                builder.setCharAt(0, (String.valueOf(builder.substring(0, 1)).toUpperCase()).toCharArray()[0]);
                return  builder.toString();
            }
        }
        return null;
    }

    private void updateErrorBox(){
        try{
            // Hidden first, then shown only when validation is pending and the flag is "fail". Any
            // exception, such as a non-TextFieldWidget item or a null flag, leaves it hidden.
            errorBox.setVisibility(View.GONE);
           if (isValidationPending() && ((TextFieldWidget) item).getFailureFlag().equals("fail") )
            errorBox.setVisibility(View.VISIBLE);
       }
       catch (Exception e){}
    }

    private void updateValidationIcon(TextFieldWidget item) {

        if( item.getInputType().equals("numeric")|| item.getInputType().equals("number") || item.getInputType().equals("decimal")){
            if(!AppUtils2.isBlank(item.getFailureFlag()) && !AppUtils2.isBlank(item.getFailureType())) {
                Drawable img = null;
                // "pass" gives a green tick. "fail" gives a red-tinted arrow for "above" or
                // "below", and no icon for any other failure type. Any other flag sets bold black
                // text with no icon.
                if (item.getFailureFlag().equals("pass")) {
                    img = inputField.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
                }
                else if (item.getFailureFlag().equals("fail")) {

                    if (item.getFailureType().equals("above")) {
                        img = inputField.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                        img.setColorFilter(ContextCompat.getColor(inputField.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);

                    }
                    else if (item.getFailureType().equals("below")) {
                        img = inputField.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                        img.setColorFilter(ContextCompat.getColor(inputField.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                    }
                } else{
                    AppUtils2.setTextStyle(Axonator.getContext(),Typeface.BOLD,inputField,R.color.black);
                }
                // img may be null here, which clears any right-hand drawable set earlier.
                inputField.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
            }
        }
    }

    @Override
    public void bind(Widget item) {
        TextSizeUtils.applyHintSize(inputField,item);
        // This runs before this.item changes and while the previous focus listener is still
        // attached. If the field had focus, the typed text is therefore saved into the previous
        // widget, not the new one.
        inputField.clearFocus();
        inputField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        this.item = item;
        super.bind(item);

        if(editable) {

            // Replaced on every bind, so each listener captures nothing stale; it reads item and
            // listener from fields at call time.
            inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(!hasFocus) {
                        saveInput();
                    }
                    // listener is the one given to setListener and may be null.
                    if (hasFocus && listener != null) listener.onFocusRequest(getAdapterPosition(), true);
                }
            });

            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // clearFocus triggers the focus listener, so the text is saved before the
                    // keyboard is hidden and onAction is reported.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        v.clearFocus();
                        AppUtils.hideKeyboard(inputField.getContext(), inputField);
                        if (listener != null) listener.onAction(getAdapterPosition());
                        return true;
                    }
                    return false;
                }
            });
        }

        setStatusIcon(item.isRequired(), item.isValueEmpty());

        // The cast means bind accepts only TextFieldWidget items; applyConfig runs after the
        // status icon is set.
        applyConfig((TextFieldWidget) item);
        updateErrorBox();
    }

    @Override
    public void onBindDetails(Widget item, ElementInfo info) {
        super.onBindDetails(item, info);
        if(item instanceof TextFieldWidget) {
            TextFieldWidget tfw = (TextFieldWidget) item;

            // Only measurement prompts and numeric, number or decimal inputs show a validation
            // icon; other text widgets ignore the details.
            if (tfw.getPromptType().equals("MeasurementPrompt") ||
                    tfw.getInputType().equals("numeric") ||
                    tfw.getInputType().equals("number") ||
                    tfw.getInputType().equals("decimal")
            )
                updateStatusIcon(item, info, inputField);
        }
    }

    public void reloadValue() {
        inputField.getText().clear();
        TextFieldWidget item = (TextFieldWidget) this.item;
        if (!TextUtils.isEmpty(item.getValue())) {
            if(!AppUtils2.isBlank(item.getInputType()) && item.getInputType().equals("decimal") ) {
                char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
                inputField.append(item.getValue().replace('.', decimalSeparator)); // Permet d'afficher le séparateur décimal selon la langue
            }
            else
                inputField.append(item.getValue());
        }
        if(TextUtils.isEmpty(inputField.getText().toString())&& !TextUtils.isEmpty(item.getDefaultText())){
            inputField.setText("");
            inputField.append(item.getDefaultText());
        }
    }

    public void updateMessage(ElementInfo info) {
        // Kinds 0 and 2 update the message. The text is set even when the name is blank, but the
        // view is made visible only for a non-blank name. Any other kind, or null info, hides it.
        if (info != null && (info.kind == 0 || info.kind == 2)) {
            if(!AppUtils2.isBlank(info.name)) validationView.setVisibility(View.VISIBLE);
            validationView.setText(info.name);
        }else validationView.setVisibility(View.GONE);
    }

    public void updateStatusIcon(Widget item, ElementInfo info, TextView view) {
        if(view!=null && info!=null) {

            Drawable img=null;
            // With a blank value no icon is chosen and the message is left as it is. The drawable
            // call below still runs with null and clears the old icon.
            if(!AppUtils2.isBlank(item.getValue())) {

                // Kind 1 gives a green tick with a 200 ms beep. Kind 2 plays an 800 ms busy tone
                // and shows an up arrow for height 1 or a down arrow for -1. Kind 0 shows an icon
                // and plays the busy tone only for height 2. Other kinds get bold black text.
                if(info.kind == 1) {
                    img = view.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
                    InlineTextWidgetHolder.playTone(ToneGenerator.TONE_PROP_BEEP, 200);
                }
                else if (info.kind == 2) {
                    InlineTextWidgetHolder.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY,800);
                    if (info.height == 1) {
                        img = view.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                        img.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                    }
                    else if (info.height == -1) {
                        img = view.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                        img.setColorFilter(ContextCompat.getColor(view.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                    }

                }else if (info.kind == 0) {
                    if (info.height == 2) {
                        img = view.getContext().getResources().getDrawable(R.drawable.ic_baseline_priority_high_24);
                        InlineTextWidgetHolder.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY,800);
                    }
                } else{
                    AppUtils2.setTextStyle(Axonator.getContext(),Typeface.BOLD,view,R.color.black);
                }
                updateMessage(info);
            }view.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
        }
    }

    @Override
    public void onBindCallback(WidgetMarker callback) {
        super.onBindCallback(callback);
        // The callback must also be a ScriptEventHandler, or this cast throws ClassCastException.
        // It becomes the validator the text watcher uses.
        this.validator = (ScriptEventHandler) callback;
    }

    @Override
    public void showStatusIcon(int validationCode) {
        // Code 1 shows the circular green tick; every other code shows the cross.
        Drawable img = validationCode == 1
                ? inputField.getContext().getResources().getDrawable(R.drawable.ic_green_tick_circular)
                : inputField.getContext().getResources().getDrawable(R.drawable.ic_cross_icon);
        inputField.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
    }

    public void clearInputFocus() {
        inputField.clearFocus();
    }

    public void setListener(WidgetActionListener listener){
        this.listener=listener;
    }

    @Override
    public void requestFocus() {
        // Posted after 500 ms instead of taking focus at once; focusInput then also opens the
        // keyboard.
        inputField.postDelayed(this::focusInput, 500);
    }
}
