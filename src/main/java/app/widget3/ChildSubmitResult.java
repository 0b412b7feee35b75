/*
 * Serializable result returned by raiseOnSubmitForChild: an index and two AlertData lists, stored
 * by reference, so WidgetFormProcessor's title edits land in the caller's lists.
 */
package app.widget3;

import java.io.Serializable;
import java.util.ArrayList;

import app.alert.AlertData;

public class ChildSubmitResult implements Serializable {

	private ArrayList<AlertData> widgets;
	private ArrayList<AlertData> extraWidgets;
	private int index;

	public ChildSubmitResult(int index,
			ArrayList<AlertData> widgets,
			ArrayList<AlertData> extraWidgets) {
		this.widgets = widgets;
		this.extraWidgets = extraWidgets;
		this.index = index;
	}

	public ArrayList<AlertData> getWidgets() {
		return widgets;
	}

	public ArrayList<AlertData> getExtraWidgets() {
		return extraWidgets;
	}
}
