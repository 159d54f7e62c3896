package com.iii.bootstrap;

/**
 * Makes the runner's key=value arguments readable as system properties.
 */
public class SystemProperty {
    public static void save(String[] args) {
        for (String arg : args) {
            int nIndex = arg.indexOf('=');
            if (nIndex >= 0) {
                System.setProperty(arg.substring(0, nIndex), arg.substring(nIndex + 1));
            }
        }
    }
}
