/*
 * Stand-in for the hidapi library's HIDManager (logger stand-in, see README): lists one logger,
 * whose product string is PRODUCT in the logger's file, and opens it.
 */
package com.codeminders.hidapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HIDManager {

    private static HIDManager instance = null;
    private final List<HIDDevice> opened = new ArrayList<>();

    public static synchronized HIDManager getInstance() throws IOException {
        if (instance == null)
            instance = new HIDManager();
        return instance;
    }

    public HIDDeviceInfo[] listDevices() throws IOException {
        return new HIDDeviceInfo[] {new HIDDeviceInfo(HIDDevice.load().getProperty("PRODUCT"))};
    }

    public synchronized HIDDevice openByPath(String path) throws IOException {
        HIDDevice device = new HIDDevice();
        opened.add(device);
        return device;
    }

    // Closes every device opened through this manager.
    public synchronized void release() {
        for (HIDDevice device : opened)
            device.close();
        opened.clear();
    }

}
