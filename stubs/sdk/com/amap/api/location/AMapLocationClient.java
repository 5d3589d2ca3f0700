// Stand-in for AMap's location SDK (com.amap.api.location), a device and map service no registry
// serves: it takes the position from Android's LocationManager (the last known position of the GPS
// and network providers) and the address from Android's Geocoder.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;

/**
 * Locates once per startLocation, off the main thread, and reports to the listener on the main
 * thread. Continuous locating (setOnceLocation(false)) is not stood in.
 */
public class AMapLocationClient {

    /**
     * The last position found in this process, reused when the cache is enabled and no provider
     * knows one.
     */
    private static Location sCache;
    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private AMapLocationListener mListener;
    /**
     * Counts starts and stops: a result is only reported if nothing stopped the client meanwhile.
     */
    private int mRun;

    public AMapLocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void startLocation() {
        if (!mOption.onceLocation) {
            throw new UnsupportedOperationException("only setOnceLocation(true) is stood in");
        }
        int run = ++mRun;
        AMapLocationClientOption option = mOption;
        new Thread(() -> {
            AMapLocation location = locate(option);
            mMain.post(() -> {
                if (run == mRun && mListener != null) {
                    mListener.onLocationChanged(location);
                }
            });
        }).start();
    }

    public void stopLocation() {
        mRun++;
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }

    private AMapLocation locate(AMapLocationClientOption option) {
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限");
        }
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location found = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location last = manager.getLastKnownLocation(provider);
            // Latest: the newest of the providers' positions; otherwise the first one known.
            if (last != null && (found == null || option.onceLocationLatest && last.getTime() > found.getTime())) {
                found = last;
            }
            if (found != null && !option.onceLocationLatest) {
                break;
            }
        }
        if (found == null && option.locationCacheEnable) {
            found = sCache;
        }
        if (found == null) {
            return new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION, "定位失败，没有可用的位置信息");
        }
        sCache = found;
        AMapLocation location = new AMapLocation(found);
        if (option.needAddress) {
            address(location);
        }
        return location;
    }

    /**
     * Fills the address fields from the Geocoder; they stay "" when it has no address.
     */
    private void address(AMapLocation location) {
        List<Address> addresses;
        try {
            addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException | IllegalArgumentException e) {
            return;
        }
        if (addresses == null || addresses.isEmpty()) {
            return;
        }
        Address address = addresses.get(0);
        location.address = text(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null);
        location.country = text(address.getCountryName());
        location.province = text(address.getAdminArea());
        location.city = text(address.getLocality());
        location.district = text(address.getSubLocality());
        location.street = text(address.getThoroughfare());
        location.streetNum = text(address.getSubThoroughfare());
        location.adCode = text(address.getPostalCode());
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
