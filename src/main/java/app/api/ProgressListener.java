/*
 * Receives upload progress, as a percentage, from ApiClient2.uploadFiles.
 */
package app.api;

public interface ProgressListener {
	void onProgress(float percent);
}
