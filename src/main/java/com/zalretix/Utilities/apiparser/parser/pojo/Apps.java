/*
 * Jackson-mapped holder of form-summary, integer and form-field lists; unknown JSON keys are
 * ignored instead of failing deserialization.
 */
package com.zalretix.Utilities.apiparser.parser.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import app.model.FormField;
import app.model.FormSummary;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Apps
{
    public List<FormSummary> a;
    public List<FormSummary> u;
    public List<FormSummary> t;
    public List<Integer> d;
    public List<FormField> f;
}
