// Stand-in for the Sensors analytics Java SDK (com.sensorsdata.analytics.javasdk, not served on Maven Central).
package com.sensorsdata.analytics.javasdk.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
