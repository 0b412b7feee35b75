/*
 * Holder for the three result lists of a data sync: form records, child records and work orders.
 */
package sync2;

import java.util.ArrayList;
import java.util.List;

import app.model.WorkOrder;

public class DataSyncResponse {

    /**
     * Each list starts empty, so a getter returns non-null until a setter stores null. Setters
     * keep the given list itself.
     */
    private List<FormObject> formRecords = new ArrayList<>();
    private List<FormObject> childRecords = new ArrayList<>();
    private List<WorkOrder> workOrders = new ArrayList<>();

    public List<FormObject> getFormRecords() {
        // Returns the held list, so changes by the caller show up here.
        return formRecords;
    }

    public List<FormObject> getChildRecords() {
        return childRecords;
    }

    public List<WorkOrder> getWorkOrders() {
        return workOrders;
    }

    public void setFormRecords(List<FormObject> formRecords) {
        this.formRecords = formRecords;
    }

    public void setChildRecords(List<FormObject> childRecords) {
        this.childRecords = childRecords;
    }

    public void setWorkOrders(List<WorkOrder> workOrders) {
        this.workOrders = workOrders;
    }
}
