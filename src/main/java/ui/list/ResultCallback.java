/*
 * Receives an operation's result code, error text and submitted widget values.
 */
package ui.list;

import java.util.ArrayList;

import app.form.Widget;

public interface ResultCallback {
	void onResult(int operationId, int resultCode, String error,
			ArrayList<Widget> submittedValues);
}
