/*
 * Holds the worker settings parsed by VTileWorker.loadConfig, with a getter and setter per field.
 * Fields whose YAML key is absent keep Java defaults, so the two booleans stay false and the
 * thread count stays 0.
 */
package com.garralin.vtile.worker.conf;

public class VTileConfig {
    /**
     * Full database URL with the username and password inserted after the scheme, which is why
     * VTileWorker prints a masked copy instead.
     */
    private String buziDBUrl;
    private String redisUrl;
    private String mapserverUrl;
    private boolean enableDiagnoseLog;
    private boolean checkLicense;
    //预热线程数
    private int cutThreadsCount;

    public String getBuziDBUrl() {
        return buziDBUrl;
    }

    public void setBuziDBUrl(String buziDBUrl) {
        this.buziDBUrl = buziDBUrl;
    }

    public String getRedisUrl() {
        return redisUrl;
    }

    public void setRedisUrl(String redisUrl) {
        this.redisUrl = redisUrl;
    }

    public String getMapserverUrl() {
        return mapserverUrl;
    }

    public void setMapserverUrl(String mapserverUrl) {
        this.mapserverUrl = mapserverUrl;
    }

    public boolean isEnableDiagnoseLog() {
        return enableDiagnoseLog;
    }

    public void setEnableDiagnoseLog(boolean enableDiagnoseLog) {
        this.enableDiagnoseLog = enableDiagnoseLog;
    }

    public int getCutThreadsCount() {
        return cutThreadsCount;
    }

    public void setCutThreadsCount(int cutThreadsCount) {
        this.cutThreadsCount = cutThreadsCount;
    }

    public boolean isCheckLicense() {
        return checkLicense;
    }

    public void setCheckLicense(boolean checkLicense) {
        this.checkLicense = checkLicense;
    }
}
