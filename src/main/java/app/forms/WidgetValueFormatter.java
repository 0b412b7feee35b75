/*
 * Converts a raw stored field value into an object whose toString is written as a JavaScript
 * literal in a formula script. formatValue chooses a conversion from the widget type and then the
 * subtype. Text-like values are single-quoted and escaped by quoteText, and numeric ones become
 * Integer, Double, Float or Long. Widget types it does not recognise return the raw string
 * unchanged.
 */
package app.forms;

import java.text.NumberFormat;
import java.text.ParsePosition;

import org.json.JSONArray;
import org.json.JSONException;

import app.util.AppUtils2;

public class WidgetValueFormatter {

  /**
   * For grid_list, the raw value is a JSON array of arrays, and only the first element of each is
   * kept. For example, [["a","A"],["b","B"]] becomes ["a","b"]. An empty result or a parse error
   * leaves the raw value as it was.
   */
  private static Object formatChoiceList(String fieldSubType, String rawValue) {
    if (fieldSubType.equals("grid_list")) {
      try {
        final JSONArray temp      = new JSONArray(rawValue);
        final JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < temp.length(); i++) {
          final JSONArray keyValueArray = temp.optJSONArray(i);
          final String    key           = keyValueArray.optString(0);
          jsonArray.put(key);
        }
        if (jsonArray.length() > 0) {
          rawValue = jsonArray.toString();
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return rawValue;
  }

  private static Object formatCharacteristic(String fieldSubType, String rawValue) {
    return rawValue;
  }

  /**
   * A blank value gives an empty string, not '', so the script sees nothing after "=". Numeric and
   * decimal values are returned unquoted, and text values are quoted.
   */
  private static Object formatComputedValue(String fieldSubType, String rawValue) {
    if (AppUtils2.isBlank(rawValue)) {
      return "";
    }

    switch (fieldSubType) {
      case "numeric":
      case "decimal":
      {
        return rawValue;
      }
      case "text":
      {
        return quoteText(rawValue);
      }
    }

    return rawValue;
  }

  /**
   * Blank or non-numeric input gives 0L. For example, "12" gives 12L and "abc" gives 0L.
   */
  public static Object parseCounter(String fieldSubType, String rawValue) {
    if (AppUtils2.isBlank(rawValue)) {
      return 0L;
    }

    if (isNumeric(rawValue)) {
      return Long.parseLong(rawValue);
    }

    return 0L;
  }

  private static Object formatImageCapture(String fieldSubType, String rawValue) {
    return rawValue;
  }

  /**
   * Numeric values try Integer first and fall back to Double on overflow, so "3000000000" becomes
   * 3.0E9. Empty or non-numeric input gives 0 for numeric and 0f for decimal. Any other subtype is
   * quoted as text.
   */
  private static Object formatTextInput(String fieldSubType, String rawValue) {
    switch (fieldSubType) {
      case "email":
      case "address":
      case "text":
      {
        return quoteText(rawValue);
      }
      case "numeric":
      {
        if (rawValue == null || rawValue.isEmpty() || !isNumeric(rawValue)) {
          return 0;
        } else {
          try {
            return Integer.valueOf(rawValue);
          } catch (NumberFormatException e) {
            return Double.valueOf(rawValue);
          }
        }
      }
      case "decimal":
      {
        if (rawValue == null || rawValue.isEmpty() || !isNumeric(rawValue)) {
          return 0f;
        } else {
          return Double.valueOf(rawValue);
        }
      }
    }
    return quoteText(rawValue);
  }

  /**
   * Parses with the default-locale NumberFormat and is true only when the parse consumed the whole
   * string. "12a" stops at index 2 of 3 and gives false.
   */
  private static boolean isNumeric(String str) {
    NumberFormat formatter = NumberFormat.getInstance();
    ParsePosition pos      = new ParsePosition(0);
    formatter.parse(str, pos);
    return str.length() == pos.getIndex();
  }

  private static Object formatYesNo(String fieldSubType, String rawValue) {
    return rawValue;
  }

  public static Object formatValue(String fieldType, String fieldSubType, String rawValue) {
    switch (fieldType) {
      case "yes_no-widget":
      {
        return formatYesNo(fieldSubType, rawValue);
      }
      case "timestamp-widget":
      {
        // Every space becomes T before quoting.
        return quoteText(rawValue.replace(" ", "T"));
      }
      case "variable-characteristic-widget":
      case "batch-by-group-characteristic-widget":
      case "batch-by-piece-characteristic-widget":
      case "piece-attribute-characteristic-widget":
      case "childrecords-widget":
      {
        return formatCharacteristic(fieldSubType, rawValue);
      }
      case "counter-widget":
      {
        return parseCounter(fieldSubType, rawValue);
      }
      case "computedvalue-widget":
      {
        return formatComputedValue(fieldSubType, rawValue);
      }
      case "textbox-widget":
      case "prompt-widget":
      case "barcodescanner-widget":
      case "qrcodescanner-widget":
      case "label-widget":
      {
        return formatTextInput(fieldSubType, rawValue);
      }
      case "imagecapture-widget":
      {
        return formatImageCapture(fieldSubType, rawValue);
      }
      case "datepicker-widget":
      {
        return quoteText(rawValue);
      }
      case "choicelist-widget":
      {
        return formatChoiceList(fieldSubType, rawValue);
      }
    }
    return rawValue;
  }

  /**
   * The already-quoted blank literal '' is returned as is, so it is not wrapped a second time.
   */
  private static String quoteText(String text) {
    if (text.equals("''")) {
      return text;
    }
    return "'" + escapeScriptString(text) + "'";
  }

  /**
   * Escapes backslash, both kinds of quote, CR, LF and the two Unicode line separators, which
   * would otherwise end or break a single-quoted script string.
   */
  private static String escapeScriptString(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\u2028': sb.append("\\u2028"); break;
        case '\u2029': sb.append("\\u2029"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
