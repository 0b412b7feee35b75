package com.zalretix.Utilities.apiparser.parser.pojo;

import com.zalretix.Models.RawJsonDeserializer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppsResp
{

    public Apps apps;

    public String status;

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
