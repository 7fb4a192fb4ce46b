/*
 * Callback carrying a numeric type and a value of any kind.
 */
package com.alrato.bpendemojava.callback;

public interface CommonInterface {
    void callback(int type, Object value);
}
