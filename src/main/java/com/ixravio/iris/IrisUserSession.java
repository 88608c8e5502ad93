/*
 * Holds one session for the whole process, created when the class loads, with the auth token and
 * the user's organizations. The clear methods reset these to an empty string and a fresh empty
 * list.
 */
package com.ixravio.iris;

import com.ixravio.iris.iris_org_relations.IrisOrganization;

import java.util.ArrayList;

public class IrisUserSession {

    private static IrisUserSession ourInstance = new IrisUserSession();

    private IrisUserSession() {

    }

    public static IrisUserSession getInstance() {
        return ourInstance;
    }

    private String mAuthToken = "";
    private ArrayList mUserOrgs = new ArrayList<IrisOrganization>();


    public void setAuthToken(String authToken) {
        mAuthToken = authToken;
    }

    public void setUserOrgs(ArrayList orgs) {
        // The given list is stored as is, so later addUserOrg calls append to the caller's list.
        mUserOrgs = orgs;
    }

    public void clearAuthToken() {
        mAuthToken = "";
    }

    public void clearUserOrgs() {
        mUserOrgs = new ArrayList<IrisOrganization>();
    }

    public void addUserOrg(IrisOrganization org) {
        mUserOrgs.add(org);
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * Returns the stored list, not a copy.
     */
    public ArrayList getUserOrgs() {
        return mUserOrgs;
    }

}
