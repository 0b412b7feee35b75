/*
 * Binds a text-field widget to an inline masked edit field and writes the edits back to the
 * widget. bind stores the widget and, when editable, installs focus and keyboard-done listeners.
 * applyDataToEditText then resets the recycled field's mask, input type, text, filters and touch
 * handling, and rebuilds them from the widget's unit, input type, case, mask, default text, line
 * mode and maximum length. Edits reach the widget only through saveEditedValue, on focus loss or
 * through commitValue, which then notifies the selection listener and refreshes validation. A
 * script controller supplied through onBindCallback receives every text change when the widget has
 * both an edit handler and a script.
 */
package app.form.ui;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalretix.Utilities.FormScript.JSTextWidgetService;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;
import com.github.reinaldoarrosi.maskededittext.MaskedEditText;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import app.api3.ScriptEventHandler;
import app.form.ElementText;
import app.form.TextFieldWidget;
import app.form.TextSizeUtils;
import app.form.Widget;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.widget.TextFieldFragment;

public class InlineEditTextHolder extends WidgetViewHolder implements JSTextWidgetService, ValueEntryHolder {
    private EditText editText;

    private TextView unitView;
    private ImageView rightIconView;

    /**
     * Separate from the inherited actionListener and set only through setActionListener. It
     * carries focus and done-action callbacks, and it may be null, so each use checks it first.
     */
    private WidgetActionListener actionListener3;
    /**
     * The widget from the last bind. The watcher, the touch listener and the save step all read or
     * cast it, so they rely on bind having run first.
     */
    private Widget data;
    /**
     * Set in onBindCallback. While it is null, text changes are not forwarded to any script.
     */
    private ScriptEventHandler controller;
    /**
     * The filters installed by the last applyDataToEditText. The decimal touch listener starts
     * from this set on each touch, so repeated touches do not stack extra decimal filters.
     */
    private InputFilter[] boundFilters = new InputFilter[0];

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            if (controller != null) {
                try {
                    // Runs the widget's on-value-edit handler with the whole current text on every
                    // change. Script errors are printed and swallowed, so typing continues.
                    controller.handleScriptEvent(InlineEditTextHolder.this, ((TextFieldWidget) data).getOnValueEdit(), charSequence.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    public InlineEditTextHolder( View itemView, boolean editable)
    {
        super( itemView, editable );
        statusIcon =  itemView.findViewById( R.id.mandatoryIcon );
        editText =  itemView.findViewById( R.id.inlineEditText );
        unitView = itemView.findViewById(R.id.unit);
        rightIconView = (ImageView) itemView.findViewById(R.id.right_icon);
    }

    /**
     * Focuses the field and then shows the soft keyboard; requestFocus reaches this after a delay.
     */
    private void focusEditText()
    {
        editText.requestFocus();
        AppUtils.showKeyboard(editText);
    }

    private void notifyValueChanged()
    {
        // Reports the edit as a selection of this row's adapter position. Nothing happens when no
        // selection listener is set.
        if( selectionListener != null )
        {
            selectionListener.onItemSelected(getAdapterPosition());
        }
    }

    /**
     * This is the only place edits reach the widget. It runs when the field loses focus, or when
     * the host calls commitValue. The value and the pending value come from the same field, read
     * with the flag false and true.
     */
    private void saveEditedValue(){
        // The cast assumes the inlineEditText view in the layout is a MaskedEditText.
        MaskedEditText edit = (MaskedEditText)editText;
        data.setValue(edit.getText(false).toString());

        if(data instanceof TextFieldWidget){
            ((TextFieldWidget)data).setPendingValue(edit.getText(true).toString());
        }
        // The value is stored first, so the listener, the validation refresh and the status icon
        // all see the new value.
        notifyValueChanged();
        bindValidation( data );
        setStatusIcon( data.isRequired(), data.isValueEmpty() );
    }

    @Override
    public void commitValue() {
        saveEditedValue();
    }

    /**
     * Reloads the text from the widget without touching the mask or filters. For decimal input the
     * stored dot is shown with the locale's separator; for example, "3.5" appears as "3,5" where
     * the separator is a comma.
     */
    public void refreshEditText() {
        editText.getText().clear();
        TextFieldWidget widget = (TextFieldWidget)data;
        if(!TextUtils.isEmpty(widget.getValue())){
            if(!AppUtils2.isBlank(widget.getInputType()) && widget.getInputType().equals("decimal"))
                editText.append(widget.getValue().replace('.',(DecimalFormatSymbols.getInstance().getDecimalSeparator())));
            else
                editText.append(widget.getValue());
        }

        // The default text is used only when the widget gave nothing to show.
        if (TextUtils.isEmpty(editText.getText().toString()) && !TextUtils.isEmpty(widget.getDefaultText())) {
            editText.setText("");
            editText.append(widget.getDefaultText());
        }


    }

    @Override
    public void bind( Widget data )
    {
        TextSizeUtils.applyHintSize(editText, data);

        // If the recycled field still holds focus, this clear fires the earlier focus listener.
        // That listener saves the current text into the previous widget, because data is only
        // replaced afterwards.
        editText.clearFocus();
        // Removes any tick or cross that showStatusIcon left from the previous widget.
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        this.data = data;
        super.bind( data );

        if( editable )
        {
            editText.setOnFocusChangeListener( new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange( View v, boolean b )
                {
                    // Losing focus commits the text. Gaining focus asks actionListener3 to bring
                    // this position into focus.
                    if( !b )
                    {
                        saveEditedValue();
                    }
                    if( b && actionListener3 != null )
                    {
                        actionListener3.onFocusRequest( getAdapterPosition(), true );
                    }
                }
            } );

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done on the keyboard clears focus, which triggers the save above, then hides
                    // the keyboard and reports the action. Other IME actions return false and get
                    // default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        v.clearFocus();
                        AppUtils.hideKeyboard(editText.getContext(), editText);
                        if (actionListener3 != null) {
                            actionListener3.onAction(getAdapterPosition());
                        }

                        return true;
                    }
                    return false;
                }
            });
        }

        setStatusIcon( data.isRequired(), data.isValueEmpty() );
        // This cast means the holder only accepts TextFieldWidget data.
        applyDataToEditText( (TextFieldWidget) data );
    }

    /**
     * Installed only for decimal input. Each touch rebuilds the filters from boundFilters plus a
     * DecimalInputFilter limited by maxDecimal. It returns false, so the touch still reaches the
     * field's normal handling.
     */
    View.OnTouchListener decimalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            try {
                StringTokenizer st = new StringTokenizer(data.getValue(), ".");
                if (st.nextToken().length() >= Integer.parseInt(((TextFieldWidget)data).getMaxDecimal())) {
                    editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(editText.getText().toString().length()) });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            List<InputFilter> touchFilters = new ArrayList<InputFilter>(Arrays.asList(boundFilters));
            touchFilters.add(new TextFieldFragment.DecimalInputFilter(Integer.parseInt(((TextFieldWidget)data).getMaxDecimal())));
            editText.setFilters(touchFilters.toArray(new InputFilter[0]));
            return false;
        }
    };

    /**
     * The view is recycled between widgets, so every setting a previous widget may have added is
     * reset first and the new widget's settings are layered on top. The final filter set is kept
     * in boundFilters.
     */
    private void applyDataToEditText( TextFieldWidget data )
    {



        if(TextUtils.isEmpty(data.getUnit())) {
            unitView.setVisibility(View.GONE);
        }
        else {
            unitView.setVisibility(View.VISIBLE);
            unitView.setText(data.getUnit());
        }

        // Keyboard entry is allowed only when allowKeyboard is exactly "1". Otherwise the field is
        // also disabled, although the editable branch below enables it again while touch focus
        // stays off.
        if ("1".equals(data.getAllowKeyboard())) {
            editText.setFocusableInTouchMode(true);
        } else {
            editText.setFocusableInTouchMode(false);
            editText.setEnabled(false);
        }

        // Every widget bound here shows the OCR icon.
        rightIconView.setVisibility(View.VISIBLE);

        rightIconView.setImageResource(R.drawable.ic_ocr);


        MaskedEditText t = (MaskedEditText)editText;
        t.setMask(""); // clean previous
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.getText().clear();
        editText.setFilters(new InputFilter[0]);
        editText.setOnTouchListener(null);

        // Removing before adding keeps the watcher registered at most once across rebinds.
        if(!AppUtils2.isBlank(data.getOnValueEdit()) && !AppUtils2.isBlank(data.getTextFieldScript())) {
            editText.removeTextChangedListener(textWatcher);
            editText.addTextChangedListener(textWatcher);
        } else {
            editText.removeTextChangedListener(textWatcher);
        }

        if ( !TextUtils.isEmpty( data.getValue() )) {
            // Setting initial text might cause to handle value changes and repeat calculcation processing
            editText.append(data.getValue());
        }

        // Case, ip-address and length filters are collected here and installed together at the
        // end, replacing the empty set applied during the reset.
        List<InputFilter> filters = new ArrayList<InputFilter>();
        if( editable )
        {
            editText.setHint(ElementText.resolveLabel(Axonator.getContext(), data));

            editText.setEnabled( true );
            // A null input type keeps the plain text type set during the reset.
            if( data.getInputType() != null )
            {
                switch( data.getInputType() )
                {
                    case( "text" ):
                    {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);

                        // autoCaps "1" capitalises words; any other value capitalises sentences.
                        if(data.getAutoCaps() != null && data.getAutoCaps().equalsIgnoreCase("1"))
                            editText.setInputType(InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_FLAG_CAP_WORDS );
                        else
                            editText.setInputType(InputType.TYPE_CLASS_TEXT  | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );

                    } break;
                    case( "phone" ):
                    {
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    } break;
                    case( "email" ):
                    {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    } break;
                    case( "decimal" ):
                    {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        editText.setOnTouchListener(decimalTouchListener);
                    } break;
                    case( "numeric" ):
                    {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER
                                | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    } break;
                    case( "address" ):
                    {
                        editText.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                    } break;
                    default:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
            }

            if("text".equals(data.getInputType())
                    || "email".equals(data.getInputType())
                    || "address".equals(data.getInputType())) {
                // The case type is switched on directly, so text, email and address widgets need a
                // non-null case type here. An unknown case type adds nothing.
                switch (data.getCaseType()) {
                    case "capital":

                        filters.add(new InputFilter.AllCaps()); break;
                    // Extends AllCaps but overrides filter to return the inserted text lowercased;
                    // for example, typing "AbC" inserts "abc".
                    case "small": filters.add(new InputFilter.AllCaps() {
                        public CharSequence filter (CharSequence source,int start,
                                                    int end, Spanned dest, int dstart, int dend){
                            return String.valueOf(source).toLowerCase();
                        }
                    }); break;
                    case "title": editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS); break;
                }
            }

            // The default text fills the field only if it is still empty after the widget value
            // was appended.
            if (TextUtils.isEmpty(editText.getText().toString()) && !TextUtils.isEmpty(data.getDefaultText())) {
                editText.setText("");
                editText.append(data.getDefaultText());
            }

            // Any non-blank mask switches the field to a phone keypad input type.
            if(!AppUtils2.isBlank(data.getMask())){
                editText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);;
            }
            // The mask name is switched on even when blank, so it must be non-null. Unknown names
            // leave the mask cleared during the reset, and ip_address adds a filter instead of a
            // mask.
            switch(data.getMask()){
                case "date_hour":
                    t.setMask("99/99/9999 99:99"); break;
                case "date": t.setMask("99/99/9999"); break;
                case "hour": t.setMask("99:99"); break;
                case "telephone": t.setMask("99999-99999"); break;
                case "us_telephone": t.setMask("(999) 999-9999"); break;
                case "telephone_with_code_area": t.setMask("(99) 9999-9999");break;
                case "zip_code": t.setMask("99999-999"); break;
                case "crazy_zip_code": t.setMask(""); break;

                case "ip_address": filters.add( new TextFieldFragment.IpAddressInputFilter() ); break;

            }

        }
        else
        {
            // A non-editable field shows the hint rather than the label and stays disabled.
            editText.setHint(ElementText.resolveHint(Axonator.getContext(), data));
            editText.setEnabled( false );
        }

        // allowMultiline "1" takes precedence and gives at least two lines. Otherwise the one_line
        // layout still turns single-line off, and every other layout is single-line.
        if( "1".equals( data.getAllowMultiline() ) )
        {
            editText.setSingleLine( false );
            editText.setMinLines(2);
        }
        else
        {
            if( "one_line".equals(data.getWidgetLayout()) )
            {
                editText.setSingleLine( false );
            }
            else {
                editText.setSingleLine( true );
            }
            editText.setMinLines(1);

        }

        //Add Length Filter
        int limit = 512;
        // The limit falls back to 512 when maxLength is null, empty or not a number. For example,
        // "abc" prints the parse error and keeps 512, while "40" caps input at 40 characters.
        if (data.getMaxLength() != null && !data.getMaxLength().isEmpty()) {
            try {
                limit = Integer.parseInt(data.getMaxLength());
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }

        }
        filters.add(new InputFilter.LengthFilter(limit));

        InputFilter[] finalFilters = new InputFilter[ filters.size() ];
        for( int i=0; i < filters.size(); i++ )
        {
            finalFilters[i] = filters.get(i);
        }

        editText.setFilters( finalFilters );
        // Saved so the decimal touch listener can rebuild on top of exactly this set.
        boundFilters = finalFilters;
    }

    @Override
    public void onBindCallback( WidgetMarker marker )
    {
        super.onBindCallback( marker );
        // The marker is cast without a check, so any marker passed here must be a
        // ScriptEventHandler.
        controller = (ScriptEventHandler) marker;
    }

    @Override
    public void showStatusIcon(int infoKind) {

        // infoKind 1 shows the green tick; any other value shows the cross.
        Drawable drawable = infoKind ==1?editText.getContext().getResources().getDrawable(R.drawable.ic_green_tick_circular):
                editText.getContext().getResources().getDrawable(R.drawable.ic_cross_icon);

        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

    }
    public void clearEditFocus()
    {
        editText.clearFocus();
    }

    public void setActionListener( WidgetActionListener actionListener )
    {
        // Sets actionListener3, not the inherited actionListener.
        this.actionListener3 = actionListener;
    }


    @Override
    public void requestFocus()
    {
        // Posting on the field runs the focus call on the UI thread, 500 ms later.
        editText.postDelayed( () -> focusEditText(), 500 );

    }
}
