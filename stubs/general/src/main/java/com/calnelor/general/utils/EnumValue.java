// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.utils;

/** An enum constant that stands for a value. */
public interface EnumValue<T> {
    T getValue();
}
