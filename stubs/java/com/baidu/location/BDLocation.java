/*
 * Stand-in for the Baidu location SDK's fix, which no registry this project reaches serves:
 * it wraps the android.location.Location that LocationClient reads from the device.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    public static final int TypeGpsLocation = 1;
    public static final int TypeNetWorkLocation = 2;
    public static final int TypeOffLineLocation = 3;
    public static final int TypeServerError = 4;
    public static final int TypeNetWorkException = 5;
    public static final int TypeCriteriaException = 6;

    private final Location fix;
    private final int locType;

    /** fix is null when the device gave none. */
    BDLocation(Location fix, int locType) {
        this.fix = fix;
        this.locType = locType;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return fix == null ? 0 : fix.getLatitude();
    }

    public double getLongitude() {
        return fix == null ? 0 : fix.getLongitude();
    }

    /** km/h, from the fix's m/s. */
    public float getSpeed() {
        return fix == null ? 0 : fix.getSpeed() * 3.6f;
    }

    public int getSatelliteNumber() {
        return fix == null || fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites");
    }

    public double getAltitude() {
        return fix == null ? 0 : fix.getAltitude();
    }

    public float getDirection() {
        return fix == null ? 0 : fix.getBearing();
    }

    /** The device gives no address with a fix; the app looks it up by coordinates. */
    public String getAddrStr() {
        return null;
    }

    public int getOperators() {
        return 0;
    }
}
