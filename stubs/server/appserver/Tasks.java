package appserver;

import okhttp3.mockwebserver.MockResponse;

/**
 * Stand-in for the server's tasks (part of {@link AppServer}): the workflow tasks made from the
 * records that the app syncs, and their states.
 */
class Tasks {

    Tasks(AppServer server) {
    }

    MockResponse search(AppServer.Call call) throws Exception {
        return new MockResponse().setResponseCode(404);
    }

    MockResponse assignTaskToUser(AppServer.Call call) throws Exception {
        return new MockResponse().setResponseCode(404);
    }

    MockResponse releaseTask(AppServer.Call call) throws Exception {
        return new MockResponse().setResponseCode(404);
    }

    MockResponse selectedWorkflowInstanceUsingTask(AppServer.Call call) throws Exception {
        return new MockResponse().setResponseCode(404);
    }

    MockResponse workflowSubmissionsData(AppServer.Call call) throws Exception {
        return new MockResponse().setResponseCode(404);
    }
}
