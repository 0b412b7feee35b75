package sync2;

/**
 * One entry of the "form_objects" or "tasks" array of a data sync reply: the record's id, the
 * server's status for it and its name. Filled by Gson from keys of the same names; an entry whose
 * status is not "success" failed to sync and is kept on the device.
 */
public class FormObject {

    private String id;
    private String status;
    private String name;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }
}
