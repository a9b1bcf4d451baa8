/*
 * Holds a fixed set of app, build and device identifiers and renders them as one comma-separated
 * key=value line. All ten fields are final and set once in the constructor, so the text toString
 * builds on its first call can be reused afterwards.
 */
package app.messenger;

final class DeviceInfo {

    public final String appBundleId;
    public final String executionId;
    public final String installationId;
    public final Boolean limitAdTrackingEnabled;
    public final String betaDeviceToken;
    public final String buildId;
    public final String osVersion;
    public final String deviceModel;
    public final String appVersionCode;
    public final String appVersionName;
    /**
     * Rendered text, built lazily by toString. It stays valid because every field it reads is
     * final.
     */
    private String cachedString;

    public DeviceInfo(String appBundleId, String executionId, String installationId,
                Boolean limitAdTrackingEnabled, String betaDeviceToken, String buildId,
                String osVersion, String deviceModel, String appVersionCode, String appVersionName) {
        this.appBundleId = appBundleId;
        this.executionId = executionId;
        this.installationId = installationId;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        this.betaDeviceToken = betaDeviceToken;
        this.buildId = buildId;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
        this.appVersionCode = appVersionCode;
        this.appVersionName = appVersionName;
    }

    @Override
    public String toString() {
        // Each field is appended even when null, giving for example limitAdTrackingEnabled=null.
        // The unsynchronized null check may build the same string twice under concurrent calls,
        // with an identical result.
        if (cachedString == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("appBundleId=").append(appBundleId);
            sb.append(", executionId=").append(executionId);
            sb.append(", installationId=").append(installationId);
            sb.append(", limitAdTrackingEnabled=").append(limitAdTrackingEnabled);
            sb.append(", betaDeviceToken=").append(betaDeviceToken);
            sb.append(", buildId=").append(buildId);
            sb.append(", osVersion=").append(osVersion);
            sb.append(", deviceModel=").append(deviceModel);
            sb.append(", appVersionCode=").append(appVersionCode);
            sb.append(", appVersionName=").append(appVersionName);
            cachedString = sb.toString();
        }
        return cachedString;
    }

}
