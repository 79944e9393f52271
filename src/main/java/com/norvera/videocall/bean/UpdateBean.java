package com.norvera.videocall.bean;

/**
 * The latest version; upgrade is itself a JSON string of {@link Upgrade}.
 */
public class UpdateBean extends BaseBean {
    private String upgrade;

    public String getUpgrade() {
        return upgrade;
    }

    public static class Upgrade {
        private String versionCode;
        private String versionDes;
        private String downloadUrl;

        public String getVersionCode() {
            return versionCode;
        }

        public String getVersionDes() {
            return versionDes;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }
    }
}
