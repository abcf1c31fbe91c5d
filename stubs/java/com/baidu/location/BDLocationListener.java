/*
 * Stand-in for the Baidu location SDK's listener interface, which no registry this project
 * reaches serves; see LocationClient.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
