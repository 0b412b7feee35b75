/*
 * Builds a DataSyncResponse from a data-sync JSON object. Work orders come from the wfis array
 * inside tfo, and the tasks listed in its mt array are removed. Form records and child records are
 * mapped with Gson from form_objects and tasks. A key that is missing or not an array is skipped,
 * and that part of the response is left unset.
 */
package com.zalretix.Utilities.apiparser.parser;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import sync2.DataSyncResponse;
import sync2.FormObject;

import app.sync.DataSyncHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.WorkOrder;

public class DataSyncResponseParser {

    public DataSyncResponse parse(JSONObject responseObject) {

        JSONObject tasksforceorders = responseObject.optJSONObject("tfo");
        JSONArray workFlowArray;
        DataSyncResponse dataSyncResponse = new DataSyncResponse();
        List<WorkOrder> workOrders;

        if (tasksforceorders != null) {
            workFlowArray = tasksforceorders.optJSONArray("wfis");

            if (workFlowArray != null) {
                workOrders = new ArrayList<>();
                for (int x = 0; x < workFlowArray.length(); x++) {
                    // optJSONObject gives null for an element that is not an object, and that null
                    // is still passed to the WorkOrder constructor.
                    JSONObject jsonObject = workFlowArray.optJSONObject(x);
                    WorkOrder workFlow = new WorkOrder(jsonObject);
                    workOrders.add(workFlow);
                }
                dataSyncResponse.setWorkOrders(workOrders);
            }
            // removeTasks runs whenever tfo is present, even when mt is missing and optJSONArray
            // returns null.
            final JSONArray taskIds = tasksforceorders.optJSONArray("mt");
            DataSyncHelper.removeTasks(taskIds);
        }
        Gson gson = new Gson();
        if (responseObject.has("form_objects")) {
            JSONArray formObjRes = responseObject.optJSONArray("form_objects");
            if (formObjRes != null) {
                // The anonymous TypeToken subclass keeps the generic List<FormObject> type, which
                // Gson needs to build typed elements.
                Type listType = new TypeToken<List<FormObject>>() {
                }.getType();
                dataSyncResponse.setFormRecords(gson.fromJson(formObjRes.toString(), listType));
            }
        }
        if (responseObject.has("tasks")) {
            JSONArray taskObjArray = responseObject.optJSONArray("tasks");
            if (taskObjArray != null) {
                // Task entries are read as the same FormObject type and stored as child records.
                Type listType = new TypeToken<List<FormObject>>() {
                }.getType();
                dataSyncResponse.setChildRecords(gson.fromJson(taskObjArray.toString(), listType));
            }
        }
        return dataSyncResponse;

    }

}
