/*
 * Stands in for MaskedEditText (com.github.reinaldoarrosi:maskededittext), an EditText that lays
 * typed text into a mask; the artifact cannot be had here. Only the members the app calls:
 * setMask(String) and getText(boolean removeMask). Mask characters: '9' takes a digit, 'A' a
 * letter, '*' a letter or digit; any other character is a literal that the field writes itself
 * (for example "(999) 999-9999"). An empty or null mask leaves the text as typed.
 */
package com.github.reinaldoarrosi.maskededittext;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaskedEditText extends EditText {

    private String mask = "";
    private boolean formatting;

    public MaskedEditText(Context context) {
        super(context);
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting || mask.isEmpty()) {
                    return;
                }
                String formatted = applyMask(s.toString());
                if (!formatted.equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), formatted);
                    formatting = false;
                    setSelection(s.length());
                }
            }
        });
    }

    /**
     * Sets the mask and lays the current text into it. An empty mask removes masking.
     */
    public void setMask(String mask) {
        String raw = getText(true).toString();
        this.mask = mask == null ? "" : mask;
        formatting = true;
        setText(this.mask.isEmpty() ? raw : applyMask(raw));
        formatting = false;
    }

    public String getMask() {
        return mask;
    }

    /**
     * The text as shown (removeMask false), or only the characters typed into the mask's slots,
     * without its literals (removeMask true).
     */
    public Editable getText(boolean removeMask) {
        Editable text = getText();
        if (!removeMask || mask.isEmpty() || text == null) {
            return text == null ? new SpannableStringBuilder() : text;
        }
        StringBuilder raw = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (i < mask.length() && isLiteral(mask.charAt(i))) {
                continue;
            }
            raw.append(text.charAt(i));
        }
        return new SpannableStringBuilder(raw);
    }

    private String applyMask(String input) {
        StringBuilder out = new StringBuilder();
        int m = 0;
        for (int i = 0; i < input.length() && m < mask.length(); i++) {
            char c = input.charAt(i);
            // Literals ahead of the next slot are written only when this character lands:
            // either it is one of those literals, or the slot after them takes it.
            StringBuilder literals = new StringBuilder();
            int next = m;
            boolean consumed = false;
            while (next < mask.length() && isLiteral(mask.charAt(next))) {
                literals.append(mask.charAt(next));
                next++;
                if (c == mask.charAt(next - 1)) {
                    consumed = true;
                    break;
                }
            }
            if (consumed) {
                out.append(literals);
                m = next;
            } else if (next < mask.length() && accepts(mask.charAt(next), c)) {
                out.append(literals).append(c);
                m = next + 1;
            }
        }
        return out.toString();
    }

    private static boolean isLiteral(char maskChar) {
        return maskChar != '9' && maskChar != 'A' && maskChar != '*';
    }

    private static boolean accepts(char maskChar, char c) {
        switch (maskChar) {
            case '9':
                return Character.isDigit(c);
            case 'A':
                return Character.isLetter(c);
            default:
                return Character.isLetterOrDigit(c);
        }
    }
}
