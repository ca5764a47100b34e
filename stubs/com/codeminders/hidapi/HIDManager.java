/*
 * Stand-in for the hidapi library's HIDManager (logger stand-in, see README): lists one logger,
 * whose product string is PRODUCT in the logger's file, and opens it.
 */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDManager {

    private static HIDManager instance = null;

    public static synchronized HIDManager getInstance() throws IOException {
        if (instance == null)
            instance = new HIDManager();
        return instance;
    }

    public HIDDeviceInfo[] listDevices() throws IOException {
        return new HIDDeviceInfo[] {new HIDDeviceInfo(HIDDevice.load().getProperty("PRODUCT"))};
    }

    public HIDDevice openByPath(String path) throws IOException {
        return new HIDDevice();
    }

    // Releases the library; the devices it opened stay open until each is closed.
    public void release() {
    }

}
