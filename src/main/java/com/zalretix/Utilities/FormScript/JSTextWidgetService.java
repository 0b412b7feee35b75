/*
 * A serializable API context that can also show a status icon chosen by an integer code.
 */
package com.zalretix.Utilities.FormScript;

import java.io.Serializable;

import app.api3.ApiContext;

public interface JSTextWidgetService  extends ApiContext, Serializable {

    void showStatusIcon(int iconCode);

}
