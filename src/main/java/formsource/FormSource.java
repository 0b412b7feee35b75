/*
 * Contract for loading forms, one by id or many by search, implemented by the local-store and
 * server-backed sources.
 */
package formsource;

import java.util.List;

import paging.RetryPolicy;
import app.model.FormRecord;
import app.form.Coordinates;

public interface FormSource {
     FormRecord fetchForm(String afoGUID, String authToken);
     List<FormRecord> searchForms(String searchQuery, long afid, Coordinates coordinates,
                                  RetryPolicy retryPolicy, String authToken);
}
