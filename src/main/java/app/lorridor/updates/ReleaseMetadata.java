/*
 * Parses a release manifest into immutable fields and rejects any manifest that is not a direct
 * APK release for the installed package. The constructor reads the five fields and throws if one
 * is missing; parse then applies every other rule before returning. isNewerThan is the only
 * comparison that callers use.
 */
package app.lorridor.updates;

import org.json.JSONObject;

public final class ReleaseMetadata {
    public final long versionCode;
    public final long fileSize;
    public final String url;
    public final String sha256;
    public final String packageName;

    private ReleaseMetadata(JSONObject json) throws Exception {
        versionCode = json.getLong("versionCode");
        fileSize = json.getLong("fileSize");
        url = json.getString("updateUrl");
        sha256 = json.getString("sha256");
        packageName = json.getString("packageId");
    }

    /**
     * Never allows plain-http loopback download URLs.
     */
    public static ReleaseMetadata parse(String body, String installedPackage) throws Exception {
        return parse(body, installedPackage, false);
    }

    static ReleaseMetadata parse(String body, String installedPackage,
            boolean allowEmulatorLoopback) throws Exception {
        JSONObject json = new JSONObject(body);
        ReleaseMetadata metadata = new ReleaseMetadata(json);
        java.net.URI uri = java.net.URI.create(metadata.url);
        String app = installedPackage.equals("app.lorridor.app") ? "lorridor" : "lorridor-boxes";
        // Numbers sent as strings are refused, though getLong would coerce them. Comparing
        // getDouble with the long value rejects fractions: 5.5 reads as 5 and 5.5 != 5. fileSize
        // is capped at 200 MiB, and sha256 must be 64 hex characters.
        if (!(json.get("versionCode") instanceof Number)
                || !(json.get("fileSize") instanceof Number)
                || !metadata.packageName.equals(installedPackage)
                || !app.equals(json.getString("app"))
                || !"DIRECT_APK".equals(json.getString("distribution"))
                || (!"https".equals(uri.getScheme()) && (!allowEmulatorLoopback
                || !"http".equals(uri.getScheme()) || !("localhost".equals(uri.getHost())
                || "127.0.0.1".equals(uri.getHost()) || "10.0.2.2".equals(uri.getHost()))))
                || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getFragment() != null || metadata.versionCode <= 0
                || metadata.versionCode > Integer.MAX_VALUE
                || json.getDouble("versionCode") != metadata.versionCode
                || metadata.fileSize <= 0 || metadata.fileSize > 200 * 1024 * 1024
                || json.getDouble("fileSize") != metadata.fileSize
                || !metadata.sha256.matches("[a-fA-F0-9]{64}")) {
            throw new IllegalArgumentException("Invalid direct APK release");
        }
        return metadata;
    }

    /**
     * Strictly greater, so an equal version is not an update.
     */
    public boolean isNewerThan(long installedVersionCode) {
        return versionCode > installedVersionCode;
    }
}
