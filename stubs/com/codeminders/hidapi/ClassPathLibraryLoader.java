/*
 * Stand-in for the hidapi library's ClassPathLibraryLoader (logger stand-in, see README): there is
 * no native HID library to load, so loading always succeeds.
 */
package com.codeminders.hidapi;

public class ClassPathLibraryLoader {

    public static boolean loadNativeHIDLibrary() {
        return true;
    }

}
