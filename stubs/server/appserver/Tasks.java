package appserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the server's tasks (part of {@link AppServer}): the workflow instances started by
 * the records that the app syncs, their task steps and the steps' states, kept in memory. A
 * workflow's steps are the task forms ("ft":"T") of the app whose "fta" is the record's form, in
 * the app file's order. A step goes to the user who sent the record or did the step before it,
 * or, where its form names a role of accounts.json in "role", to that role's users to pick.
 * Task states as the app reads "ts": 0 open, 2 done, 3 rejected; "tas": 1 assigned, 2 offered
 * to a role, 3 picked.
 */
class Tasks {

    private final AppServer server;
    /** Workflow instances by wiid: wiid, fid (the record's form), app, afoid (the record), wis (1: done). */
    private final Map<String, JSONObject> instances = new LinkedHashMap<>();
    /**
     * Tasks by tid, oldest first: tid, wiid, fid (the step's form), ts, tas, role, user (the
     * assignee's email), by (who assigned it), done_by, cd, ud, foid (its record once done), ttfo
     * (its record before), trc and tr (rejection comment and name), rst (the rejecting task).
     */
    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();

    Tasks(AppServer server) {
        this.server = server;
    }

    /** The time now in UTC as the app reads it: "ud" to the second, "cd" to the minute. */
    private static String now(boolean seconds) {
        SimpleDateFormat format = new SimpleDateFormat(seconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private String name(String email) throws Exception {
        JSONObject user = email == null ? null : server.accounts.find(email);
        return user == null ? "" : user.getString("uname");
    }

    /** The task forms of the app that are steps of form fid's workflow. */
    private List<JSONObject> steps(long fid) throws Exception {
        List<JSONObject> steps = new ArrayList<>();
        JSONObject form = server.records.form(fid);
        JSONArray forms = form == null ? new JSONArray() : server.apps.find(form.getLong("faid")).getJSONArray("af");
        for (int i = 0; i < forms.length(); i++) {
            if ("T".equals(forms.getJSONObject(i).optString("ft")) && forms.getJSONObject(i).optLong("fta") == fid) {
                steps.add(forms.getJSONObject(i));
            }
        }
        return steps;
    }

    /** Opens a step of the workflow for the user, or for the role its form names. */
    private void open(JSONObject instance, JSONObject step, String email) throws Exception {
        open(instance, step, step.optLong("role") != 0 ? null : email, email, null);
    }

    /** Opens a step for the assignee (null: offered to the step's role), with its record or a blank one. */
    private JSONObject open(JSONObject instance, JSONObject step, String assignee, String by, JSONObject record)
            throws Exception {
        JSONObject asset = server.records.get(instance.getString("afoid"));
        JSONObject task = new JSONObject().put("tid", UUID.randomUUID().toString())
                .put("wiid", instance.getString("wiid")).put("fid", step.getLong("fid")).put("ts", 0)
                .put("by", name(by)).put("cd", now(false)).put("ud", now(true))
                .put("ttfo", record != null ? record : new JSONObject().put("foid", UUID.randomUUID().toString())
                        .put("fot", asset.getString("fot")).put("fost", step.optString("fn"))
                        .put("ff", new JSONArray()));
        if (assignee == null) {
            task.put("tas", 2).put("role", step.getLong("role"));
        } else {
            task.put("tas", 1).put("user", assignee);
        }
        tasks.put(task.getString("tid"), task);
        return task;
    }

    /** Starts the workflow of a new record, when its form has steps. */
    void start(JSONObject record, String email) throws Exception {
        List<JSONObject> steps = steps(record.getLong("fid"));
        if (!steps.isEmpty()) {
            JSONObject instance = new JSONObject().put("wiid", UUID.randomUUID().toString())
                    .put("fid", record.getLong("fid"))
                    .put("app", server.records.form(record.getLong("fid")).getLong("faid"))
                    .put("afoid", record.getString("foid")).put("wis", 0);
            instances.put(instance.getString("wiid"), instance);
            open(instance, steps.get(0), email);
        }
    }

    private static boolean isOpenFor(JSONObject task, String email) throws Exception {
        return task.getInt("ts") == 0 && email.equals(task.optString("user"));
    }

    /** Whether the user may see the task: assigned to them, offered to a role they hold, or done by them. */
    private boolean isVisibleTo(JSONObject task, String email) throws Exception {
        JSONArray roles = server.accounts.find(email).getJSONArray("roles");
        boolean offered = false;
        for (int i = 0; i < roles.length(); i++) {
            offered |= task.getInt("ts") == 0 && !task.has("user") && roles.getLong(i) == task.optLong("role");
        }
        return offered || isOpenFor(task, email) || email.equals(task.optString("done_by"));
    }

    private static JSONObject result(String id, String refused, String name) throws Exception {
        return new JSONObject().put("id", id).put("status", refused == null ? "success" : "failed")
                .put("name", refused == null ? name : name + ": " + refused);
    }

    /**
     * Applies the steps that a data sync sends: each done step (to: tid, tfo with the filled
     * record) is closed and the workflow's next step opened, or the workflow ends; each rejected
     * step (rto: tid, rtid, trc) is closed and the step it goes back to opened again for whoever
     * did it, with its record. A done step that the server doesn't know (made on the device) has
     * its record kept; one already done or rejected is taken as it is. Answers each task's id,
     * status and name.
     */
    JSONArray apply(JSONArray done, JSONArray rejected, String email) throws Exception {
        JSONArray results = new JSONArray();
        for (int i = 0; done != null && i < done.length(); i++) {
            JSONObject sent = done.getJSONObject(i);
            JSONObject task = tasks.get(sent.getString("tid"));
            JSONObject tfo = sent.getJSONObject("tfo");
            JSONObject record = new JSONObject().put("foid", tfo.getString("tfoid")).put("fid", tfo.getLong("fid"))
                    .put("ff", tfo.getJSONArray("ff")).put("fot", tfo.optString("fot"))
                    .put("fost", tfo.optString("fost"));
            String refused = task == null || isOpenFor(task, email) ? server.records.save(record, email)
                    : task.getInt("ts") == 2 ? null : "this task is no longer assigned to you";
            results.put(result(sent.getString("tid"), refused, tfo.optString("fot")));
            if (task != null && refused == null && task.getInt("ts") == 0) {
                task.put("ts", 2).put("done_by", email).put("foid", record.getString("foid")).put("ud", now(true));
                JSONObject instance = instances.get(task.getString("wiid"));
                List<JSONObject> steps = steps(instance.getLong("fid"));
                int at = 0;
                while (at < steps.size() && steps.get(at).getLong("fid") != task.getLong("fid")) {
                    at++;
                }
                if (at + 1 < steps.size()) {
                    open(instance, steps.get(at + 1), email);
                } else {
                    instance.put("wis", 1);
                }
            }
        }
        for (int i = 0; rejected != null && i < rejected.length(); i++) {
            JSONObject sent = rejected.getJSONObject(i);
            JSONObject task = tasks.get(sent.getString("tid"));
            JSONObject back = tasks.get(sent.optString("rtid"));
            String refused = task != null && task.getInt("ts") == 3 ? null
                    : task == null || back == null || back.getInt("ts") != 2 ? "the task to go back to is not done"
                    : !isOpenFor(task, email) ? "this task is no longer assigned to you" : null;
            results.put(result(sent.getString("tid"), refused, "Rejected task"));
            if (refused == null && task.getInt("ts") == 0) {
                task.put("ts", 3).put("trc", sent.optString("trc")).put("tr", name(email)).put("ud", now(true));
                JSONObject record = Records.formObject(server.records.get(back.getString("foid")))
                        .put("foid", UUID.randomUUID().toString());
                open(instances.get(task.getString("wiid")), server.records.form(back.getLong("fid")),
                        back.getString("done_by"), email, record)
                        .put("trb", name(email)).put("rst", task.getString("tid"));
            }
        }
        return results;
    }

    /** A task in the shape of the app's TaskItem. */
    private JSONObject taskItem(JSONObject task, boolean afterAnother) throws Exception {
        JSONObject step = server.records.form(task.getLong("fid"));
        JSONObject record = task.has("foid") ? Records.formObject(server.records.get(task.getString("foid")))
                : task.getJSONObject("ttfo");
        // itr: a step after another can be rejected back to it, and a done one be gone back to
        return new JSONObject().put("tid", task.getString("tid")).put("fid", task.getLong("fid"))
                .put("ud", task.getString("ud")).put("cd", task.getString("cd")).put("tn", step.optString("fn"))
                .put("tav", step.optString("tav", step.optString("fn"))).put("tp", "fill_form")
                .put("tab", task.getString("by")).put("ts", task.getInt("ts")).put("tas", task.getInt("tas"))
                .put("itr", afterAnother || task.getInt("ts") != 0).put("tr", task.optString("tr"))
                .put("trc", task.optString("trc")).put("rst", task.optString("rst")).put("ttfo", record);
    }

    /** The work order of the task's workflow, with the task as its current one (wict). */
    private JSONObject workOrder(JSONObject task) throws Exception {
        JSONObject instance = instances.get(task.getString("wiid"));
        JSONArray before = new JSONArray();
        for (JSONObject other : tasks.values()) {
            if (other == task) {
                break;
            }
            if (other.getString("wiid").equals(instance.getString("wiid"))) {
                before.put(taskItem(other, before.length() > 0));
            }
        }
        JSONArray children = new JSONArray();
        JSONArray parents = new JSONArray();
        for (JSONObject child : server.records.children(instance.getString("afoid"))) {
            children.put(new JSONObject().put("foid", child.getString("foid")).put("fid", child.getLong("fid"))
                    .put("title", child.getString("fot")).put("subtitle", child.getString("fost"))
                    .put("picture", child.getString("picture")).put("location", new JSONObject()
                            .put("lat", child.optDouble("folat", 0)).put("long", child.optDouble("folnt", 0))));
            parents.put(new JSONObject().put("to", child.getString("foid")).put("from", instance.getString("afoid")));
        }
        return new JSONObject().put("wiid", instance.getString("wiid")).put("wis", instance.getInt("wis"))
                .put("tafo", Records.formObject(server.records.get(instance.getString("afoid"))))
                .put("tt", before).put("wict", taskItem(task, before.length() > 0))
                .put("fod", children).put("for", parents);
    }

    /** The device's open tasks (dt) that are no longer open for the user there. */
    private JSONArray missed(String email, JSONArray held) throws Exception {
        JSONArray missed = new JSONArray();
        for (int i = 0; held != null && i < held.length(); i++) {
            JSONObject task = tasks.get(held.optString(i));
            if (task != null && !isOpenFor(task, email)) {
                missed.put(held.optString(i));
            }
        }
        return missed;
    }

    private boolean inApps(JSONObject task, JSONArray apps) throws Exception {
        for (int i = 0; apps != null && i < apps.length(); i++) {
            if (apps.getJSONObject(i).getLong("a") == instances.get(task.getString("wiid")).getLong("app")) {
                return true;
            }
        }
        return apps == null;
    }

    /**
     * The tfo of a data sync reply: the work orders of the open tasks assigned to the user in the
     * apps the device holds (ma) that it doesn't hold yet (dt), and the held ones to drop (mt).
     */
    JSONObject assigned(String email, JSONArray apps, JSONArray held) throws Exception {
        JSONArray workOrders = new JSONArray();
        for (JSONObject task : new ArrayList<>(tasks.values())) {
            boolean isHeld = false;
            for (int i = 0; held != null && i < held.length(); i++) {
                isHeld |= task.getString("tid").equals(held.optString(i));
            }
            if (isOpenFor(task, email) && inApps(task, apps) && !isHeld) {
                workOrders.put(workOrder(task));
            }
        }
        return new JSONObject().put("wfis", workOrders).put("mt", missed(email, held));
    }

    /**
     * search: without srct, a page (offset, limit) of the open tasks the user may take, in the
     * apps the device holds (ma), of form afid's workflows where sc is "f", whose record or step
     * holds kw; with their counts per form (toc) and the device's tasks to drop (mt, from dt).
     * With srct, the records search.
     */
    MockResponse search(AppServer.Call call) throws Exception {
        JSONObject query = new JSONObject(call.param("search"));
        if (query.has("srct")) {
            return server.records.search(query);
        }
        String word = query.optString("kw").trim().toLowerCase();
        JSONArray rows = new JSONArray();
        Map<String, JSONObject> counts = new LinkedHashMap<>();
        int skip = query.optInt("offset");
        for (JSONObject task : tasks.values()) {
            JSONObject instance = instances.get(task.getString("wiid"));
            if (task.getInt("ts") != 0 || !isVisibleTo(task, call.email) || !inApps(task, query.optJSONArray("ma"))
                    || "f".equals(query.optString("sc")) && instance.getLong("fid") != query.optLong("afid")) {
                continue;
            }
            JSONObject record = server.records.get(instance.getString("afoid"));
            JSONObject step = server.records.form(task.getLong("fid"));
            String key = instance.getLong("app") + "/" + task.getLong("fid");
            counts.put(key, new JSONObject().put("app_id", instance.getLong("app")).put("fid", task.getLong("fid"))
                    .put("afid", instance.getLong("fid"))
                    .put("aoc", counts.containsKey(key) ? counts.get(key).getInt("aoc") + 1 : 1));
            String text = record.getString("fot") + " " + record.getString("fost") + " " + step.optString("fn");
            if (!text.toLowerCase().contains(word) || skip-- > 0 || rows.length() >= query.optInt("limit", 10)) {
                continue;
            }
            double lat = record.optDouble("folat", 0);
            double lng = record.optDouble("folnt", 0);
            double here = Math.toRadians(query.optDouble("folat", 0));
            double across = Math.sin(Math.toRadians(lng - query.optDouble("folnt", 0)) / 2);
            double dist = 12742 * Math.asin(Math.sqrt(Math.pow(Math.sin((Math.toRadians(lat) - here) / 2), 2)
                    + Math.cos(here) * Math.cos(Math.toRadians(lat)) * across * across));
            JSONObject afo = new JSONObject().put("afid", instance.getLong("fid")).put("dist", dist)
                    .put("fot", record.getString("fot")).put("fost", record.getString("fost")).put("folat", lat)
                    .put("folnt", lng).put("tid", task.getString("tid"))
                    .put("tav", step.optString("tav", step.optString("fn")))
                    .put("tp", "fill_form").put("tab", task.getString("by")).put("cd", task.getString("cd"))
                    .put("trb", task.optString("trb")).put("tas", task.getInt("tas"));
            rows.put(new JSONObject().put("wiid", instance.getString("wiid")).put("fid", task.getLong("fid"))
                    .put("afo", afo));
        }
        JSONObject wfis = new JSONObject().put("wfi", rows).put("toc", new JSONArray(counts.values()))
                .put("mt", missed(call.email, query.optJSONArray("dt")));
        return AppServer.json(new JSONObject().put("wfis_resp", AppServer.success().put("wfis", wfis)));
    }

    private static MockResponse workflowFailure(String reason, boolean notFound) throws Exception {
        return AppServer.json(new JSONObject().put("wfis_resp", AppServer.failed(reason)
                .put("error_code", notFound ? "DC_ERR_93" : "DC_ERR_111")));
    }

    /** assignTaskToUser: the user takes the open task tid (one offered to their role is picked); its work order. */
    MockResponse assignTaskToUser(AppServer.Call call) throws Exception {
        JSONObject task = tasks.get(call.param("tid"));
        if (task == null || task.getInt("ts") != 0 || !isVisibleTo(task, call.email)) {
            return workflowFailure(task == null ? "Task not found" : task.getInt("ts") != 0 ? "This task is closed"
                    : "This task is assigned to someone else", task == null);
        }
        if (!task.has("user")) {
            task.put("user", call.email).put("tas", 3).put("ud", now(true));
        }
        return AppServer.json(new JSONObject().put("wfis_resp", AppServer.success().put("wfis", workOrder(task))));
    }

    /** releaseTask: a task the user picked goes back to its role. */
    MockResponse releaseTask(AppServer.Call call) throws Exception {
        JSONObject task = tasks.get(call.param("tid"));
        if (task == null || task.getInt("tas") != 3 || !isOpenFor(task, call.email)) {
            return AppServer.json(AppServer.failed("Only an open task that you picked can be released"));
        }
        task.remove("user");
        task.put("tas", 2).put("ud", now(true));
        return AppServer.json(AppServer.success());
    }

    /** getSelectedWorkflowInstanceUsingTask: the work order of task tid's workflow. */
    MockResponse selectedWorkflowInstanceUsingTask(AppServer.Call call) throws Exception {
        JSONObject task = tasks.get(call.param("tid"));
        if (task == null || !isVisibleTo(task, call.email)) {
            return workflowFailure("Task not found", true);
        }
        return AppServer.json(new JSONObject().put("wfis_resp", AppServer.success().put("wfis", workOrder(task))));
    }

    /** tasks/{tid}/workflow-submissions-data/: the record and the done steps' records of the task's workflow. */
    MockResponse workflowSubmissionsData(AppServer.Call call) throws Exception {
        String[] parts = call.path.split("/");
        boolean isSubmissions = parts.length == 5 && parts[4].equals("workflow-submissions-data");
        JSONObject task = isSubmissions ? tasks.get(parts[3]) : null;
        if (task == null || !isVisibleTo(task, call.email)) {
            return AppServer.json(AppServer.failed("Task not found")).setResponseCode(404);
        }
        JSONObject instance = instances.get(task.getString("wiid"));
        JSONArray submissions = new JSONArray();
        for (JSONObject other : tasks.values()) {
            if (other.getString("wiid").equals(instance.getString("wiid")) && other.getInt("ts") == 2) {
                submissions.put(Records.formObject(server.records.get(other.getString("foid")))
                        .put("tid", other.getString("tid")).put("done_by", name(other.getString("done_by")))
                        .put("tn", server.records.form(other.getLong("fid")).optString("fn")));
            }
        }
        return AppServer.json(AppServer.success().put("wiid", instance.getString("wiid"))
                .put("wis", instance.getInt("wis"))
                .put("record", Records.formObject(server.records.get(instance.getString("afoid"))))
                .put("submissions", submissions));
    }
}
