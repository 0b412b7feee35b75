/*
 * Hosts a Rhino JavaScript runtime. The constructor enters a Context on the creating thread,
 * switches it to interpreted mode and builds one standard scope that all later calls share.
 * evaluate runs script text in that scope, and the invoke methods then look up a top-level
 * function by name and call it with handler contexts and optional message strings. exitContext
 * leaves the Context once the engine is no longer used.
 */
package app.api3;

import java.io.Serializable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ScriptEngine implements Serializable
{
  /**
   * Marked transient, so Java serialization skips the Context and a deserialized engine holds null
   * here.
   */
  private transient Context scriptContext = Context.enter();
  private Scriptable scope;

  public ScriptEngine()
  {
    // Level -1 makes Rhino interpret scripts instead of compiling them to bytecode.
    scriptContext.setOptimizationLevel(-1);
    scope = scriptContext.initStandardObjects();
  }

  /**
   * Reads a top-level variable as an int. A missing or non-numeric value gives 0, and a Double is
   * truncated, so 3.9 gives 3.
   */
  public int getIntProperty(String propName)
  {
    Object obj = ScriptableObject.getProperty(scope, propName);
    if (obj == Scriptable.NOT_FOUND)
      return 0;
    if (obj instanceof Double)
      return ((Double) obj).intValue();
    if (obj instanceof Integer)
      return (Integer) obj;
    return 0;
  }

  public void invokeFunction(ApiContext data, String function)
  {
    Object[] args = {data};
    // If the name is undefined or bound to a non-function, this cast throws ClassCastException.
    Function fct = (Function) scope.get(function, scope);
    fct.call(scriptContext, scope, scope, args);
  }

  public void invokeFunctionWithMessage(ApiContext data, String function, String message)
  {
    Object[] args = {data, message};
    Function fct = (Function) scope.get(function, scope);
    fct.call(scriptContext, scope, scope, args);
  }

  public void invokeFunctionWithTwoArgs(ApiContext data, ApiContext event, String function, String message)
  {
    Object[] args = {data, event, message};
    Function fct = (Function) scope.get(function, scope);
    fct.call(scriptContext, scope, scope, args);
  }

  public Object invokeFunctionAndReturn(ApiContext data, String function)
  {
    Object[] args = {data};
    Function fct = (Function) scope.get(function, scope);
    return fct.call(scriptContext, scope, scope, args);
  }

  public void evaluate(String script)
  {
    scriptContext.evaluateString(scope, script, "EvaluationScript", 1, null);
  }

  public void exitContext()
  {
    Context.exit();
  }
}
