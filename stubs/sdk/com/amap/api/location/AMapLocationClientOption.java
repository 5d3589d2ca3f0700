// Stand-in for AMap's location SDK (com.amap.api.location), a device and map service no registry
// serves: the settings of one AMapLocationClient.
package com.amap.api.location;

public class AMapLocationClientOption {

    /**
     * Hight_Accuracy (AMap's spelling) asks both the GPS and the network provider.
     */
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    boolean needAddress = true;
    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    boolean onceLocation = false;
    boolean onceLocationLatest = false;
    boolean locationCacheEnable = true;

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        this.locationMode = mode;
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean once) {
        this.onceLocation = once;
        return this;
    }

    public AMapLocationClientOption setOnceLocationLatest(boolean latest) {
        this.onceLocationLatest = latest;
        return this;
    }

    public AMapLocationClientOption setLocationCacheEnable(boolean enable) {
        this.locationCacheEnable = enable;
        return this;
    }
}
