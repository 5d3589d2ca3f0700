// Stand-in for AMap's location SDK (com.amap.api.location), a device and map service no registry
// serves: the listener a location client reports to.
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
