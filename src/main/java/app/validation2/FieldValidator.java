/*
 * Validates one form text field and reports the outcome in an ElementInfo: kind 0 means rejected,
 * with the message in name; kind 1 means accepted; kind 2 means the value lies outside the inner
 * limits but not the outer ones, with height 1 for above and -1 for below. convert is the entry
 * point. It checks, in order, whether the field is enabled, whether a required field is filled,
 * the widget's own rule, the mask length and the IP format, and then runs checks chosen by input
 * type. Numeric and decimal values that pass their bounds are handed to validateTextboxRange or
 * validateMeasurementPrompt, depending on the widget type. expectedLengthFor and errorMessageFor
 * use the same mask strings, so a new mask usually needs an entry in both.
 */
package app.validation2;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.form.TextFieldWidget;
import app.form.Widget;
import app.forms.CacheProvider;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.validation.Converter;
import app.validation.ElementInfo;
import app.validation.StatusResult;

/**
 * Validate field widgets.
 */
public class FieldValidator implements Converter {

    /**
     * Returns true only when the mask has an expected length and the value has a non-blank form
     * that does not match that length, in both trimmed and whitespace-stripped forms.
     */
    private boolean isLengthInvalid(String value, String type) {
        int expectedLen = expectedLengthFor(type);
        return expectedLen != 0 && hasWrongLength(value, expectedLen);
    }

    /**
     * Example with mask "date" (expected 10): "12/05/2020" gives 10 and passes. "12/05/20" gives 8
     * both stripped and trimmed, so it is reported as wrong.
     */
    private boolean hasWrongLength(String value, int expectedLen) {
        String err1 = value.replaceAll("\\s", "");
        final boolean invalid;
        // A value that is empty or only whitespace is never a length error; the required check
        // handles blank fields.
        if (err1.length() == 0) {
            invalid = false;
        } else {
            // Both forms must miss the expected length, so inner spaces are tolerated as long as
            // either form has the right size.
            invalid = err1.length() != expectedLen && value.trim().length() != expectedLen;
        }
        return invalid;
    }

    /* Validates Measurement Prompt widget on Form */
    private ElementInfo validateMeasurementPrompt(TextFieldWidget widget) {
        ElementInfo elementInfo = new ElementInfo();
        // Starts as accepted, so a blank value or one with no applicable limit passes.
        elementInfo.kind = 1;
        if (!AppUtils2.isBlank(widget.getValue())) {
            // Reached only after convert has already parsed the value as a long or a double.
            double v = Double.parseDouble(widget.getValue());
            // Each limit that fails to parse stays 0, but the checks below test the raw strings
            // for blankness, not these numbers.
            double h = 0;
            try {
                h = Double.parseDouble(widget.getReasonableHighLimit());
            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }
            double hUse = 0;
            try {
                hUse = Double.parseDouble(widget.getHighSpecificationLimit());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            double lUse = 0;
            try {
                lUse = Double.parseDouble(widget.getLowerSpecificationLimit());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            double l = 0;
            try {
                l = Double.parseDouble(widget.getReasonableLowLimit());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // A reasonable high limit of -1 disables this hard check. Example: limit 100 and value
            // 150 give kind 0 at once.
            if (!AppUtils2.isBlank(widget.getReasonableHighLimit()) && h != -1) {
                if (v > h) {
                    elementInfo.kind = 0;
                    elementInfo.name = "Number is not acceptable";
                    return elementInfo;
                }
            }
            if (!AppUtils2.isBlank(widget.getReasonableLowLimit()) && l != -1) {
                if (v < l) {
                    elementInfo.kind = 0;
                    elementInfo.name = "Number is not acceptable";
                    return elementInfo;
                }
            }
            // With both high limits set, a value above the specification limit but at or below the
            // reasonable limit returns kind 2 with height 1. Example: USL 90, high 100, value 95.
            if (!AppUtils2.isBlank(widget
                    .getReasonableHighLimit())
                    && !AppUtils2.isBlank(widget.getHighSpecificationLimit())) {
                if (v > hUse && v <= h) {
                    elementInfo.kind = 2;
                    elementInfo.height = 1;
                    return elementInfo;
                }
            } else if (AppUtils2.isBlank(widget.getReasonableHighLimit())
                    && !AppUtils2.isBlank(widget.getHighSpecificationLimit())) {
                // This branch marks kind 2 without returning, so a matching low-side branch below
                // can still overwrite kind and height.
                if (v > hUse) {
                    elementInfo.kind = 2;
                    elementInfo.height = 1;
                }
            } else if (AppUtils2.isBlank(widget.getHighSpecificationLimit())
                    && !AppUtils2.isBlank(widget.getReasonableHighLimit())) {
                // With only a reasonable high limit, a value under it resets kind to 1.
                if (v < h) {
                    elementInfo.kind = 1;
                }
            }
            // Mirror of the high side. Example: low 0, LSL 10, value 5 returns kind 2 with height
            // -1.
            if (!AppUtils2.isBlank(widget.getReasonableLowLimit())
                    && !AppUtils2.isBlank(widget.getLowerSpecificationLimit())) {
                if (v < lUse && v >= l) {
                    elementInfo.kind = 2;
                    elementInfo.height = -1;
                    return elementInfo;
                }
            } else if (AppUtils2.isBlank(widget.getReasonableLowLimit())
                    && !AppUtils2.isBlank(widget.getLowerSpecificationLimit())) {
                // As on the high side, this branch does not return early.
                if (v < lUse) {
                    elementInfo.kind = 2;
                    elementInfo.height = -1;
                }
            } else if (AppUtils2.isBlank(widget.getLowerSpecificationLimit())
                    && !AppUtils2.isBlank(widget.getReasonableLowLimit())) {
                if (v > l) {
                    elementInfo.kind = 1;
                }
            }
        }

        return elementInfo;
    }

    @Override
    public ElementInfo convert(Widget widget) {

        ElementInfo elementInfo = new ElementInfo();
        /* Fields that are not enabled are not validated */
        if (!widget.isEnabled()) {
            // Disabled fields are reported as accepted before any other check runs.
            elementInfo.kind = 1;
            return elementInfo;
        }
        String v = widget.getValue();

        // convert requires a TextFieldWidget; any other Widget makes this cast throw
        // ClassCastException.
        TextFieldWidget w = (TextFieldWidget) widget;
        elementInfo.kind = 1;
        // A field is enforced as required only when the widget flag and the form rule cache agree;
        // a failed cache lookup counts as not required.
        if (widget.isRequired() && isRequiredByRule(widget)) {
            if (!AppUtils2.isBlank(widget.getValue())) {
                elementInfo.kind = 1;
            } else {
                elementInfo.kind = 0;
                elementInfo.name = Axonator.getContext().getString(R.string.this_field_is_required_text);
                return elementInfo;
            }
        } else if (AppUtils2.isBlank(widget.getValue())) {
            elementInfo.kind = 1;
        }
        // The widget's own rule runs even for blank optional values, and a status of 0 stops
        // validation with its message.
        StatusResult res = widget.evaluateResult();
        if (res.status == 0) {
            elementInfo.kind = 0;
            elementInfo.name = res.message;
            return elementInfo;
        }
        // Masks with no expected length skip this check; the error text comes from the same mask.
        if (isLengthInvalid(v, w.getMask())) {
            elementInfo.kind = 0;
            elementInfo.name = Axonator.getContext().getString(errorMessageFor(w.getMask()));
            return elementInfo;
        }
        if ("ip_address".equals(w.getMask()) && !AppUtils2.isBlank(widget.getValue())) {
            Pattern pattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
            Matcher matcher = pattern.matcher(widget.getValue());
            if (!matcher.matches()) {
                elementInfo.kind = 0;
                elementInfo.name = Axonator.getContext().getString(errorMessageFor(w.getMask()));
                return elementInfo;
            } else {
                elementInfo.kind = 1;
            }
        }

        // Input types not listed here fall through to the final accepted result.
        switch (w.getInputType()) {
            case "numeric":
            case "number": {
                // The max is read as a long first and then as a truncated double. Example: "10.7"
                // becomes 10. If both reads fail, the max is ignored.
                long maxNumber;
                boolean fromMax;
                try {
                    maxNumber = Long.parseLong(w.getMaxNumber());
                    fromMax = true;
                } catch (Exception e) {
                    try {
                        maxNumber = (long) Double.parseDouble(w.getMaxNumber());
                        fromMax = true;
                    } catch (Exception e1) {
                        maxNumber = Long.MAX_VALUE;
                        fromMax = false;
                    }
                }
                long minNumber;
                boolean fromMin = true;
                try {
                    minNumber = Long.parseLong(w.getMinNumber());
                } catch (Exception e) {
                    try {
                        minNumber = (long) Double.parseDouble(w.getMinNumber());
                    } catch (Exception e1) {
                        // An unparseable min clears fromMin, so only the max bound applies.
                        minNumber = Long.MIN_VALUE;
                        fromMin = false;
                    }
                }

                try {
                    // A decimal string such as "3.5", or a blank value, throws here and is handled
                    // by the catch below.
                    long value = Long.parseLong(v);
                    // Example: min 1, max 10, value 11 gives "Number must be greater than or equal
                    // to 1 and less than or equal to 10".
                    if (fromMax && fromMin && (value < minNumber || value > maxNumber)) {
                        elementInfo.kind = 0;
                        elementInfo.height = 2;
                        elementInfo.name = "Number must be greater than or equal to " + minNumber + " and less than or equal to " + maxNumber;
                        return elementInfo;
                    } else if (fromMax && value > maxNumber) {
                        elementInfo.kind = 0;
                        elementInfo.height = 2;
                        elementInfo.name = "Number must be less than or equal to " + maxNumber;
                        return elementInfo;
                    } else if (value < minNumber) {
                        elementInfo.kind = 0;
                        elementInfo.height = 2;
                        elementInfo.name = "Number must be greater than or equal to " + minNumber;
                        return elementInfo;
                    } else if ("textbox-widget".equals(w.getType())) {
                        return validateTextboxRange(w);
                    } else if (("dm_prompt_widget").equals(w.getWidgetType())
                            && (w.getInputType().equals("numeric") || w.getInputType().equals("number") || w.getInputType().equals("decimal"))
                            && w.getPromptType().equals("MeasurementPrompt")) {
                        return validateMeasurementPrompt(w);
                    }
                } catch (Exception e) {
                    // A blank value is accepted; any other unparseable text is rejected.
                    if (!AppUtils2.isBlank(v)) {
                        elementInfo.kind = 0;
                        elementInfo.name = "Unacceptable number";
                        return elementInfo;
                    }
                }
                break;
            }
            case "text":
                try {
                    // Both limits must parse, or the length check is skipped as a whole.
                    long minLen = Long.parseLong(w.getMinLength());
                    long maxLen = Long.parseLong(w.getMaxLength());

                    // Length counts UTF-16 chars, including leading and trailing spaces.
                    if (v.length() < minLen || v.length() > maxLen) {
                        elementInfo.kind = 0;
                        elementInfo.name = "Text length must be greater than or equal to "
                                + minLen
                                + " and less than or equal to "
                                + maxLen;
                        return elementInfo;
                    }
                } catch (Exception e) {
                    // limits that cannot be parsed skip the length check
                }
                break;
            case "email":
                // Blank email values are accepted; only non-blank values are checked for format.
                if (!AppUtils2.isBlank(widget.getValue()) && !AppUtils.isValidEmail(v)) {
                    elementInfo.kind = 0;
                    elementInfo.name = "You have entered invalid email.";
                    return elementInfo;
                }
                break;
            case "address":
                // Address fields return whatever the earlier checks left, which is kind 1 at this
                // point, with no check of their own.
                return elementInfo;
            case "decimal":
                // An empty string skips all decimal checks, but a whitespace-only value is not
                // empty, fails parsing and is rejected.
                if (!v.isEmpty()) {
                    try {
                        Double.parseDouble(v);
                    } catch (Exception e) {
                        elementInfo.kind = 0;
                        elementInfo.name = "Unacceptable number";
                        return elementInfo;
                    }
                    // Double.parseDouble accepts "12." as 12.0, so a trailing dot is rejected
                    // separately.
                    if (v.charAt(v.length() - 1) == '.') {
                        elementInfo.kind = 0;
                        elementInfo.name = "Unacceptable number";
                        return elementInfo;
                    }
                    // checkNumericRange writes its error straight into elementInfo and returns
                    // true, so the object can be returned as is.
                    if (checkNumericRange(v, w, elementInfo)) return elementInfo;
                    else if ("textbox-widget".equals(w.getType())) {
                        elementInfo = validateTextboxRange(w);
                    } else if (("dm_prompt_widget").equals(w.getWidgetType())
                            && (w.getInputType().equals("numeric") || w.getInputType().equals("number") || w.getInputType().equals("decimal"))
                            && w.getPromptType().equals("MeasurementPrompt")) {
                        elementInfo = validateMeasurementPrompt(w);
                    }
                }
                // Decimal results return here, so they skip the reset below and keep any kind 2
                // with its height.
                return elementInfo;
        }
        // Cases that break out end here as accepted with no message, discarding earlier kind
        // changes such as the IP match.
        elementInfo.kind = 1;
        elementInfo.name = null;
        return elementInfo;
    }

    /**
     * Asks the form object cache whether this field is required under the form's rules; any
     * exception yields false.
     */
    public boolean isRequiredByRule(Widget widget) {
        try {
            return CacheProvider.getFormObjectCache().isRequired(widget.getForm(), widget.getIdentifier());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Classifies a parsed value against outer bounds (min and max number) and inner limits (low
     * and high). It also records the outcome on the widget as failure flag "fail" with type
     * "above" or "below", or "pass" with "within". Example: min 0, low 10, high 90, max 100, value
     * 95 gives kind 2, height 1 and fail/above. Value 50 gives pass/within. A blank value leaves
     * the flags untouched.
     */
    public ElementInfo validateTextboxRange(TextFieldWidget widget) {
        ElementInfo elementInfo = new ElementInfo();
        elementInfo.kind = 1;
        if (!AppUtils2.isBlank(widget.getValue())) {
            double v = Double.parseDouble(widget.getValue());
            double h = 0;
            try {
                h = Double.parseDouble(widget.getMaxNumber());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            double hUse = 0;
            try {
                hUse = Double.parseDouble(widget.getHighLimit());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            double lUse = 0;
            try {
                lUse = Double.parseDouble(widget.getLowLimit());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            double l = 0;
            try {
                l = Double.parseDouble(widget.getMinNumber());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (!AppUtils2.isBlank(widget.getMaxNumber()) && !AppUtils2.isBlank(widget.getHighLimit())) {
                // hUse and h stay 0 when their strings fail to parse, which changes this
                // comparison.
                if (v > hUse && v <= h) {
                    elementInfo.kind = 2;
                    elementInfo.height = 1;
                    widget.setFailureFlag("fail");
                    widget.setFailureType("above");
                    return elementInfo;
                }
            } else if (AppUtils2.isBlank(widget.getMaxNumber()) && !AppUtils2.isBlank(widget.getHighLimit())) {
                // With no max number, any value above the high limit is flagged, with no early
                // return, so the low-side checks can still overwrite it.
                if (v > hUse) {
                    elementInfo.kind = 2;
                    elementInfo.height = 1;
                    widget.setFailureFlag("fail");
                    widget.setFailureType("above");
                }
            }
            if (!AppUtils2.isBlank(widget.getMinNumber())
                    && !AppUtils2.isBlank(widget.getLowLimit())) {
                if (v < lUse && v >= l) {
                    elementInfo.kind = 2;
                    elementInfo.height = -1;
                    widget.setFailureFlag("fail");
                    widget.setFailureType("below");
                    return elementInfo;
                }
            } else if (AppUtils2.isBlank(widget.getMinNumber())
                    && !AppUtils2.isBlank(widget.getLowLimit())) {
                if (v < lUse) {
                    elementInfo.kind = 2;
                    elementInfo.height = -1;
                    widget.setFailureFlag("fail");
                    widget.setFailureType("below");
                }
            }
            // Only a value that tripped no branch is marked as passing.
            if (elementInfo.kind == 1) {
                widget.setFailureFlag("pass");
                widget.setFailureType("within");
            }
        }

        return elementInfo;
    }

    /**
     * Range check for decimal values. On failure it fills in the caller's elementInfo (kind 0,
     * height 2, message) and returns true; it returns false when the value is within bounds or
     * blank and unparseable.
     */
    public boolean checkNumericRange(String v, TextFieldWidget widget, ElementInfo elementInfo) {
        double maxNumber;
        boolean fromMax = false;
        try {
            maxNumber = Double.parseDouble(widget.getMaxNumber());
            fromMax = true;
        } catch (Exception e) {
            // An unparseable max leaves fromMax false, so Double.MAX_VALUE is used only in
            // messages, never in a comparison.
            maxNumber = Double.MAX_VALUE;
        }
        double minNumber;
        boolean fromMin = false;
        try {
            minNumber = Double.parseDouble(widget.getMinNumber());
            fromMin = true;
        } catch (Exception e) {
            // Double.MIN_VALUE is the smallest positive double, not a negative bound; it goes
            // unused because fromMin stays false.
            minNumber = Double.MIN_VALUE;
        }

        try {
            double value = Double.parseDouble(v);
            // The negated comparisons make NaN fail when both bounds are set, while a plain value
            // > max test would let it through.
            if (fromMax && fromMin && (!(value >= minNumber) || !(value <= maxNumber))) {
                elementInfo.kind = 0;
                elementInfo.height = 2;
                elementInfo.name = "Number must be greater than or equal to " + minNumber
                        + " and less than or equal to " + maxNumber;
                return true;
            } else if (fromMax && value > maxNumber) {
                elementInfo.kind = 0;
                elementInfo.height = 2;
                elementInfo.name = "Number must be less than or equal to " + maxNumber;
                return true;
            } else if (fromMin && value < minNumber) {
                elementInfo.kind = 0;
                elementInfo.height = 2;
                elementInfo.name = "Number must be greater than or equal to " + minNumber;
                return true;
            }
        } catch (Exception e) {
            // Only non-blank text that fails to parse is rejected.
            if (!AppUtils2.isBlank(v)) {
                elementInfo.kind = 0;
                elementInfo.height = 2;
                elementInfo.name = "Unacceptable number";
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a mask to a string resource ID for its error message; unknown masks get the generic
     * invalid-value text.
     */
    private int errorMessageFor(String type) {
        switch (type) {
            case "date_hour":
                return R.string.error_validation_message_invalid_date_hour;

            case "date":
                return R.string.error_validation_message_invalid_date;

            case "crazy_zip_code":
            case "zip_code":
                return R.string.error_validation_message_invalid_zip_code;

            case "telephone":
            case "telephone_with_code_area":
            case "us_telephone":
                return R.string.error_validation_message_invalid_telephone;

            case "hour":
                return R.string.error_validation_message_invalid_hour;

            case "ip_address":
                return R.string.error_validation_message_invalid_ip;

            default:
                return R.string.error_validation_message_invalid_value;
        }
    }

    /**
     * Returns the exact character count a mask requires, or 0 for no length rule. For example,
     * "crazy_zip_code" and "ip_address" both return 0, so only the IP regex in convert checks
     * format.
     */
    private int expectedLengthFor(String type) {
        switch (type) {
            case "date_hour":
                return 16;
            case "date":
                return 10;
            case "zip_code":
                return 9;
            case "telephone":
                return 11;
            case "telephone_with_code_area":
            case "us_telephone":
                return 14;
            case "hour":
                return 5;
            default:
                return 0;
        }
    }
}
