package app.listener;

/**
 * The screen that hosts a form's widgets: tells them which form record they belong to and in which
 * context (draft, tracking task, asset form object) it is being filled.
 */
public interface ReferenceHost {

    /** Key under which data of the open record is kept (the record's unique id). */
    String getRecordKey();

    /** Saved id of the open record, the parent of its child records. */
    long getParentRecordId();

    /** Id of the form definition of the open record. */
    long getReferenceId();

    /** Unique id of the open record. */
    String getReferenceCode();

    /** Name under which the open record's work order is stored. */
    String getReferenceValue();

    boolean isDraft();

    boolean isTracking();

    long getFormId();

    long getCurrentTaskId();

    long getWorkflowInstanceId();

    long getCurrentAfoId();
}
