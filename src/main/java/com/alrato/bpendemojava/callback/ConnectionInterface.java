/*
 * Callback receiving a device's name and its MAC address.
 */
package com.alrato.bpendemojava.callback;

public interface ConnectionInterface {
    void callback(String name, String mac);
}
