/*
 * Implements RecordService by turning each call into a background job. Every method asks its
 * ApiServiceFactory for an ApiService, wraps one ApiService call in an anonymous ThreadedRequest
 * built around the caller's TaskCallback, and submits it to the shared TaskExecutor; the value
 * doWork returns is the job's result. Because the anonymous classes capture the parameters and the
 * ApiService, these must stay effectively final. Only syncWidgetData does more than one call, and
 * only startFetchRecord and queryRecords give the caller a handle on the job.
 */
package app.remote;

import com.zalretix.Utilities.audiorecorder.Axonator;

import api.ApiService;
import api.ApiServiceFactory;

import app.sync.DataSyncApi;
import app.sync.DataSyncFactory;
import app.sync.DataSyncHelper;

import app.request.CancelRequest;
import app.request.TaskCallback;
import app.request.TaskExecutor;
import app.request.ThreadedRequest;
import app.request.WebRequestCanceller;
import app.api.ApiException;
import app.api.ErrorFactory;
import app.api.ProgressListener;
import app.model.FormSummary;
import app.db2.DataStore;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordServiceImpl implements RecordService {
	
	/**
	 * One factory per service object; each method calls create(1) on the calling thread, before
	 * its job is queued, and the job captures the ApiService it gets.
	 */
	private ApiServiceFactory dispatcher = new ApiServiceFactory();

	@Override
	public void fetchRecord(String appId, String recordId,
			TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback) {
		ApiService apiService = dispatcher.create(1);
		TaskExecutor.getInstance().submit(new ThreadedRequest<JSONObject, ApiException>(callback) {
			@Override
			protected JSONObject doWork() {
				// The callback goes into the ApiService call as well as to the ThreadedRequest, as
				// in every method up to updateRecordWithAttachment; submitForm, syncWidgetData,
				// fetchRecordsPage, startFetchRecord, queryRecords and saveRecordState pass it
				// only to the request.
				return apiService.fetchData(appId, recordId, callback);
			}
		});
	}

	@Override
	public void fetchRecords(String appId, String formId,
			TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback) {
		ApiService apiService = dispatcher.create(1);
		TaskExecutor.getInstance().submit(new ThreadedRequest<JSONObject, ApiException>(callback) {
			@Override
			protected JSONObject doWork() {
				return apiService.sendData(appId, formId, callback);
			}
		});
	}

	@Override
	public void fetchLinkedRecords(String appId, String recordId,
			TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback) {
		ApiService apiService = dispatcher.create(1);
		TaskExecutor.getInstance().submit(new ThreadedRequest<JSONObject, ApiException>(callback) {
			@Override
			protected JSONObject doWork() {
				return apiService.sendLogs(appId, recordId, callback);
			}
		});
	}

	@Override
	public void createRecord(String appId, String formId, String recordId,
			String dataFieldValues,
			TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback) {
		ApiService apiService = dispatcher.create(1);
		TaskExecutor.getInstance().submit(new ThreadedRequest<JSONObject, ApiException>(callback) {
			@Override
			protected JSONObject doWork() {
				return apiService.submitFormField(appId, formId, recordId,
						dataFieldValues, callback);
			}
		});
	}

	@Override
	public void createRecordWithAttachment(String appId, String formId,
			String recordId, ProgressListener progressListener,
			TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback) {
		ApiService apiService = dispatcher.create(1);
		TaskExecutor.getInstance().submit(new ThreadedRequest<JSONObject, ApiException>(callback) {
			@Override
			protected JSONObject doWork() {
				return apiService.syncData(appId, formId, recordId,
						progressListener, callback);
			}
		});
	}

	@Override
	public void uploadRecord(String appId, String formId, String recordId,
			String filePath, ProgressListener progressListener,
			TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback) {
		ApiService apiService = dispatcher.create(1);
		TaskExecutor.getInstance().submit(new ThreadedRequest<JSONObject, ApiException>(callback) {
			@Override
			protected JSONObject doWork() {
				return apiService.uploadFiles(appId, formId, recordId, filePath,
						progressListener, callback);
			}
		});
	}

	@Override
	public void updateRecord(String appId, String formId, String recordId,
			String dataFieldValues,
			TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback) {
		ApiService apiService = dispatcher.create(1);
		TaskExecutor.getInstance().submit(new ThreadedRequest<JSONObject, ApiException>(callback) {
			@Override
			protected JSONObject doWork() {
				// Passes recordId before formId here, whereas createRecord passes formId first.
				return apiService.sendDeviceInfo(appId, recordId, formId,
						dataFieldValues, callback);
			}
		});
	}

	@Override
	public void updateRecordWithAttachment(String appId, String formId,
			String recordId, ProgressListener progressListener,
			TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback) {
		ApiService apiService = dispatcher.create(1);
		TaskExecutor.getInstance().submit(new ThreadedRequest<JSONObject, ApiException>(callback) {
			@Override
			protected JSONObject doWork() {
				return apiService.uploadFile(appId, formId, recordId,
						progressListener, callback);
			}
		});
	}

	@Override
	public void submitForm(String appId, FormSummary form,
			String dataFieldValues,
			TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback) {
		ApiService apiService = dispatcher.create(1);
		TaskExecutor.getInstance().submit(new ThreadedRequest<JSONObject, ApiException>(callback) {
			@Override
			protected JSONObject doWork() {
				// checkAppUpdate receives the FormSummary and field values but not the callback.
				return apiService.checkAppUpdate(appId, form, dataFieldValues);
			}
		});
	}

	@Override
	public void syncWidgetData(String appId, String password, boolean projectName,
			TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback) {
		// Built on the calling thread even when the boolean is false and no sync happens.
		DataSyncApi dataSyncApi = new DataSyncFactory().createSyncApi();
		final ApiService apiService = dispatcher.create(1);
		TaskExecutor.getInstance().submit(new ThreadedRequest<JSONObject, ApiException>(callback) {
			@Override
			protected JSONObject doWork() {
				// Optionally pushes pending local data before logging out
				if (projectName) {
					// reset runs right after the four reads and before any network call, so the
					// upload and logout work only from the arrays already read.
					DataStore db = new DataStore(Axonator.getContext());
					db.useHelper();
					JSONArray afoArray = db.getItemsJson();
					JSONArray tpeArray = db.getItemsWithTasks();
					JSONArray taskArray = db.getAllTasksJson();
					JSONArray fieldsArray = db.getFormsJson();
					db.reset();
					// Ids and file paths are derived from the same arrays that are uploaded, so
					// removeSyncedEntries later gets values taken from what was sent.
					List<String> afoIds = DataSyncHelper.getAfoIds(afoArray);
					List<String> tpeIds = DataSyncHelper.getTransactionIds(tpeArray, taskArray);
					List<String> filePaths = DataSyncHelper.collectAllFilePaths(afoArray, tpeArray);
					try {
						// On this path the fifth array is always empty and the seventh argument is
						// null.
						dataSyncApi.sendSync(fieldsArray, afoArray, tpeArray, taskArray, new JSONArray(), filePaths, null, appId);
						// Reached only when sendSync returns normally, so a failed upload leaves
						// the local entries in place.
						DataSyncHelper.removeSyncedEntries(afoIds, tpeIds, filePaths);
					} catch (ApiException e) {
						// A 403 goes to ErrorFactory.throwSessionExpired and any other code is
						// rethrown, ending doWork before logout; doWork has no throws clause, so
						// ApiException is unchecked.
						if (e.getCode() == 403) {
							ErrorFactory.throwSessionExpired();
						} else {
							throw e;
						}
					}
				}
				try {
					// Runs whether or not the sync branch ran; logout takes the password before
					// the app id.
					return apiService.logout(password, appId);
				} catch (ApiException e) {
					// 403 maps to throwSessionExpired and -5 to throwLogoutFailed; every other
					// code is rethrown unchanged.
					if (e.getCode() == 403) {
						ErrorFactory.throwSessionExpired();
					} else if (e.getCode() == -5) {
						ErrorFactory.throwLogoutFailed();
					} else {
						throw e;
					}
					// Reached only when one of the two ErrorFactory calls returns instead of
					// throwing, and then the job's result is null.
					return null;
				}
			}
		});
	}

	@Override
	public void fetchRecordsPage(String appId, String formType,
			String projectName, String scope, String decision,
			int offset, int limit,
			String recordId,
			TaskCallback<JSONArray, JSONArray, ApiException, ApiException> callback) {
		ApiService apiService = dispatcher.create(1);
		TaskExecutor.getInstance().submit(new ThreadedRequest<JSONArray, ApiException>(callback) {
			@Override
			protected JSONArray doWork() {
				// offset and limit pass through unchanged, so paging bounds are left to
				// fetchFormPage.
				return apiService.fetchFormPage(appId, formType, projectName, 
						scope, decision, offset, limit, recordId);
			}
		});
	}

	@Override
	public ThreadedRequest<JSONObject, ApiException> startFetchRecord(
			String appId, String recordId,
			TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback) {
		final ApiService apiService = dispatcher.create(1);
		// Kept in a local rather than created inline so the same instance can be both submitted
		// and returned.
		ThreadedRequest<JSONObject, ApiException> request = new ThreadedRequest<JSONObject, ApiException>(callback) {
			@Override
			protected JSONObject doWork() {
				// The body calls requestPasswordReset with the record id.
				return apiService.requestPasswordReset(appId, recordId);
			}
		};
		// Submitted before it is returned, so the work may already be running or finished when the
		// caller gets it.
		TaskExecutor.getInstance().submit(request);
		return request;
	}

	@Override
	public CancelRequest queryRecords(String appId, String formType, String technology, String deskName,
								   String formOwner, String projectName, String widgetLabel,
								   TaskCallback<JSONArray, JSONArray, ApiException, ApiException> callback) {
		final ApiService apiService = dispatcher.create(1);
		final ThreadedRequest<JSONArray, ApiException> request = new ThreadedRequest<JSONArray, ApiException>(callback) {
			@Override
			protected JSONArray doWork() {
				// The seven strings go in declaration order; the interface gives them other names,
				// so callers match by position.
				return apiService.fetchFormChoices(appId, formType, technology, deskName, formOwner, projectName, widgetLabel);
			}
		};
		TaskExecutor.getInstance().submit(request);
		// The caller gets a CancelRequest built from the submitted request, a fresh
		// WebRequestCanceller and the last string, not the ThreadedRequest itself.
		return new CancelRequest(request, new WebRequestCanceller(), widgetLabel);
	}

	@Override
	public void saveRecordState(String appId, String serviceId, String portId,
			String portType, String phoneNumber, String parameter,
			boolean requireOtp, String pinCode,
			TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback) {
		ApiService apiService = dispatcher.create(1);
		TaskExecutor.getInstance().submit(new ThreadedRequest<JSONObject, ApiException>(callback) {
			@Override
			protected JSONObject doWork() {
				// Forwards every argument in order to ApiService.login, including the boolean and
				// the final pinCode string.
				return apiService.login(appId, serviceId,
						portId, portType, phoneNumber, parameter, requireOtp, pinCode);
			}
		});
	}
	
}
