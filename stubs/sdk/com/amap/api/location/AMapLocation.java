// Stand-in for AMap's location SDK (com.amap.api.location), a device and map service no registry
// serves: a position with its address, or an error code and text.
package com.amap.api.location;

import android.location.Location;

/**
 * Error code 0 is a position; the address fields are "" when unknown, as AMap gives them.
 */
public class AMapLocation extends Location {

    public static final int LOCATION_SUCCESS = 0;
    /**
     * No provider knows a position.
     */
    public static final int ERROR_CODE_FAILURE_LOCATION = 13;
    /**
     * Neither fine nor coarse location is granted.
     */
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode = LOCATION_SUCCESS;
    private String errorInfo = "success";
    String address = "";
    String country = "";
    String province = "";
    String city = "";
    String district = "";
    String street = "";
    String streetNum = "";
    String adCode = "";

    AMapLocation(Location location) {
        super(location);
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    /**
     * AMap's city code (the city's phone area code) is nothing Android's Geocoder knows, so it is
     * always "", as AMap gives it when unknown.
     */
    public String getCityCode() {
        return "";
    }

    /**
     * The area's code: here the postal code, the area code Android's Geocoder knows.
     */
    public String getAdCode() {
        return adCode;
    }
}
