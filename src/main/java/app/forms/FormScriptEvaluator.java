/*
 * Runs a script formula with Rhino against the field values of one record. buildVariables turns
 * each named field into a `var name = literal;` line: it reads the raw value from valueStore and
 * the type and subtype from fieldMetaSource, and WidgetValueFormatter turns these into a script
 * literal. evaluate puts those lines before the formula, runs the result in a fresh scope and
 * reads back the global `value`. The setters must be called before evaluating, because
 * buildVariables reads valueStore, fieldMetaSource, recordId and entityId.
 */
package app.forms;

import java.util.Set;

import app.jobs.ElementState;
import app.jobs.PropertyCache;
import app.util.AppUtils2;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public class FormScriptEvaluator {

  public static FormScriptEvaluator instance;

  private PropertyCache fieldMetaSource;
  private ElementState  valueStore;
  private String        formId;
  private String        recordId;
  private long          entityId;

  /**
   * A null set gives an empty string. A blank stored value becomes the literal '' before
   * formatting, and quoteText passes that through unquoted. For example, a textbox-widget of
   * subtype numeric named qty holding "5" yields "var qty = 5;\n".
   */
  private String buildVariables(Set<String> variableNameList) {
    if (variableNameList == null) {
      return "";
    } else {
      StringBuilder variableSB = new StringBuilder();

      for (String variable : variableNameList) {
        String value = valueStore.getValue(recordId, variable);

        if (AppUtils2.isBlank(value)) {
          value = "''";
        }

        String fieldType    = fieldMetaSource.getType(entityId, variable);
        String fieldSubType = fieldMetaSource.getSubtype(entityId, variable);

        Object result = WidgetValueFormatter.formatValue(fieldType, fieldSubType, value);

        String resultValue = result.toString();

        // A field named getFormattedDate gets no declaration, which leaves that name to the helper
        // that evaluateWithDateFormat defines.
        if (!"getFormattedDate".equals(variable)) {
          variableSB.append("var ");
          variableSB.append(variable);
          variableSB.append(" = ");
          variableSB.append(resultValue);
          variableSB.append(";\n");
        }
      }
      return variableSB.toString();
    }
  }

  public static FormScriptEvaluator getInstance() {
    if (null == instance) {
      return new FormScriptEvaluator();
    } else {
      return instance;
    }
  }

  /**
   * The formula must assign a global `value`, since that property is the result. Any Exception is
   * printed and any other Throwable is swallowed, and both give null. Context.exit in finally
   * pairs with Context.enter on this thread.
   */
  public Object evaluate(String formula, Set<String> variableNameList) {
    try {
      Context context = Context.enter();
      // Level -1 makes Rhino interpret the script instead of generating JVM bytecode, which
      // Android cannot load.
      context.setOptimizationLevel(-1);
      ScriptableObject scope = context.initStandardObjects();
      context.evaluateString(
        scope,
        buildVariables(variableNameList) + "\n" + formula,
        "EvaluationScript",
        1,
        null
      );

      // If the script never set `value`, Rhino returns Scriptable.NOT_FOUND rather than null.
      return ScriptableObject.getProperty(scope, "value");
    } catch (Exception e) {
      e.printStackTrace();
    } catch (Throwable t) {
      // errors are swallowed as well
      return null;
    } finally {
      Context.exit();
    }
    return null;
  }

  /**
   * The formula must define compute(). The helper is assigned after the formula text but before
   * `var value = compute();` runs, so compute can call it. The helper changes a value shaped like
   * yyyy-MM-dd HH:mm or yyyy-MM-dd HH:mm:ss by replacing its first space with T, and returns
   * anything else unchanged.
   */
  public Object evaluateWithDateFormat(String formula, Set<String> variableNameList) {
    String functionToFormatDate =
      " " +
      formula +
      "; \n" +
      "var getFormattedDate = function getFormattedDate(unformatedDate){\n" +
      "    var regExParseDate = /(\\d{4})-(\\d\\d)-(\\d\\d)\\s+(\\d\\d):(\\d\\d):(\\d\\d)/;\n" +
      "    var regExParseDate1 = /(\\d{4})-(\\d\\d)-(\\d\\d)\\s+(\\d\\d):(\\d\\d)/;\n" +
      "" +
      "     var finalDate = null;\n" +
      "    if(regExParseDate.test(unformatedDate)) {\n" +
      "    finalDate = unformatedDate.replace(\" \", \"T\");\n" +
      "  " +
      "} else if(regExParseDate1.test(unformatedDate)){\n" +
      "    finalDate = unformatedDate.replace(\" \", \"T\");\n" +
      "  " +
      "} else {\n" +
      "finalDate = unformatedDate\n" +
      "  }\n" +
      "  return finalDate\n" +
      "};";

    return evaluate(functionToFormatDate +=" var value = compute();", variableNameList);
  }

  /**
   * Sets the source of field types used when building formula variables.
   *
   * @param fieldMetaSource field meta source
   */
  public void setFieldMetaSource(PropertyCache fieldMetaSource) {
    this.fieldMetaSource = fieldMetaSource;
  }

  public void setRecordId(String recordId) {
    this.recordId = recordId;
  }

  public void setValueStore(ElementState valueStore) {
    this.valueStore = valueStore;
  }

  public void setFormId(String formId) {
    this.formId = formId;
  }

  public void setEntityId(long entityId) {
    this.entityId = entityId;
  }

  private FormScriptEvaluator() {}
}
