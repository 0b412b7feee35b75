package app.api3;

/**
 * Marker for the objects handed to form scripts as function arguments (the form's widget list
 * manager, script services and API handlers). It declares no members: ScriptEngine passes such
 * objects to Rhino as they are, and the scripts reach their public methods by name.
 */
public interface ApiContext
{
}
