package com.zalretix.Utilities.apiparser.parser.pojo;

import com.zalretix.Models.RawJsonDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppsResp
{

    public Apps apps;

    public String status;

    /**
     * Read so that a failed apps_resp, written back to JSON for ApplicationApiErrors, keeps the
     * server's codes and reason; left out of that JSON when absent.
     */
    @JsonProperty("status_code")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String statusCode;
    @JsonProperty("error_code")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String errorCode;
    @JsonProperty("reason")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String reason;

    /**
     * Deserialized through RawJsonDeserializer into a String. It stays "" when the key is missing.
     */
    @JsonProperty(value = "user_organization_details")
    @JsonDeserialize(using = RawJsonDeserializer.class)
    public String user_organization_details = "";

    /**
     * Stays false when the key is missing.
     */
    @JsonProperty("is_more_data_present")
    public boolean isMoreDataPresent;

    public Apps getApps() {
        return apps;
    }

    public void setApps(Apps apps) {
        this.apps = apps;
    }
}
