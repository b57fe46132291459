// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.message.enums;

public enum SendType {
    Email
}
