package com.zalretix.Utilities.apiparser.parser.pojo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
// Absent codes and reason stay out of the JSON handed to the error mappers, which would read null as "null".
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Root
{
    public AppsResp apps_resp;

    /**
     * The field initializer supplies "" when "status" is absent. statusCode, errorCode and reason
     * stay null in that case.
     */
    @JsonProperty(value = "status", defaultValue = "")
    public String status = "";

    @JsonProperty(value = "status_code")
    public String statusCode;

    @JsonProperty(value = "error_code")
    public String errorCode;

    @JsonProperty(value = "reason")
    public String reason;

    public AppsResp getApps_resp() {
        return apps_resp;
    }

    public void setApps_resp(AppsResp apps_resp) {
        this.apps_resp = apps_resp;
    }
}
