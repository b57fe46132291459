// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.core.collect.enums;

public enum EventSimpleName {
    OCR,
    VERIFY
}
