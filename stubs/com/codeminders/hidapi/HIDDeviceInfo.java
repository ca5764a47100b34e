/*
 * Stand-in for the hidapi library's HIDDeviceInfo (logger stand-in, see README): the descriptor of
 * the one logger that HIDManager lists.
 */
package com.codeminders.hidapi;

public class HIDDeviceInfo {

    private final String product;

    HIDDeviceInfo(String product) {
        this.product = product;
    }

    public String getPath() {
        return "stub-logger";
    }

    public int getVendor_id() {
        return 0x2047;
    }

    public int getProduct_id() {
        return 0x0301;
    }

    public String getManufacturer_string() {
        return "Logger stand-in";
    }

    public String getProduct_string() {
        return product;
    }

}
