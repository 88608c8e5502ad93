/*
 * Holds one organization the user may reach: its name, host, patient names, store id and two flags
 * that decide how the picker lists it and what a tap does. The JSON constructor fills every field
 * by the key constants below, while the explicit one takes values as given.
 */
package com.ixravio.iris.iris_org_relations;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This file represents an organization that a user may have access to
 */
public class IrisOrganization {
    //Constants for parsing the org JSON data
    public static final String ORGANIZATIONS_KEY = "organizations";
    public static final String SITE_NAME = "site_name";
    public static final String PATIENT_NAMES = "patients";
    public static final String ORG_URL = "org_url";
    public static final String PLAY_STORE_ID = "play_store_id";
    public static final String MOBILE_ACTIVE = "active";
    public static final String REQUIRE_DOWNLOAD = "download";

    // Variables
    private String orgName;
    private String orgUrl;
    private String playStoreId;
    /**
     * Neither flag may be null, because the picker and adapter negate or test them directly, which
     * unboxes.
     */
    private Boolean activeMobileApp;
    private Boolean requireAppDownload;
    private JSONArray orgPatients;

    /**
     * Argument order differs from field order, as the store id comes before the patients.
     */
    public IrisOrganization(String name, String url, String appId,
                            JSONArray patients, Boolean active,
                            Boolean download) {
        orgName = name;
        orgUrl = url;
        orgPatients = patients;
        playStoreId = appId;
        activeMobileApp = active;
        requireAppDownload = download;
    }
    /**
     * Throws JSONException if any key is missing; inside parseOrgs that ends the loop, keeping
     * orgs already added.
     */
    public IrisOrganization(JSONObject jsonData) throws JSONException {
        orgName = jsonData.getString(SITE_NAME);
        orgUrl = jsonData.getString(ORG_URL);
        orgPatients = jsonData.getJSONArray(PATIENT_NAMES);
        playStoreId = jsonData.getString(PLAY_STORE_ID);
        activeMobileApp = jsonData.getBoolean(MOBILE_ACTIVE);
        requireAppDownload = jsonData.getBoolean(REQUIRE_DOWNLOAD);
    }

    public String getOrgName() {
        return orgName;
    }

    public String getOrgUrl() {
        return orgUrl;
    }

    public JSONArray getOrgPatients() {
        return orgPatients;
    }

    public String getPlayStoreId() {
        return playStoreId;
    }

    public Boolean getActiveMobileApp() {
        return activeMobileApp;
    }

    public Boolean getRequireAppDownload() {
        return requireAppDownload;
    }
}
