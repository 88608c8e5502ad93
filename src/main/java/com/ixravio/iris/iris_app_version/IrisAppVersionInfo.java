package com.ixravio.iris.iris_app_version;

/**
 * Holds one versioning response. The fields are public and are set once by the constructor.
 */
public class IrisAppVersionInfo {

    /*
        Version of the Iris application
    */
    public String mAppVersion;

    /*
        URL where the latest version can be downloaded
     */
    public String mUpdateURL;

    /*
        Number of days before Iris is deemed expired
     */
    public Integer mDaysUntilExpired;

    /*
        Boolean value indicating whether or not this version is the
        latest version available to users
     */
    private Boolean mLatestVersion;

    public IrisAppVersionInfo(String appVersion, String updateURL, Integer daysUntilExpired, Boolean latestVersion) {
        mAppVersion = appVersion;
        mUpdateURL = updateURL;
        mDaysUntilExpired = daysUntilExpired;
        mLatestVersion = latestVersion;
    }

    /**
     * Latest-version flag as reported by the versioning endpoint.
     */
    public boolean isLatestVersion() {
        return mLatestVersion;
    }

    public boolean isExpired() {
        // Expired means an outdated build whose grace period has reached zero, so a latest version
        // is never expired. For example, latest=true with 0 days gives false. The Integer is
        // unboxed for the comparison, so equal values match even when they are different objects.
        return (!isLatestVersion() && mDaysUntilExpired == 0);
    }
}
