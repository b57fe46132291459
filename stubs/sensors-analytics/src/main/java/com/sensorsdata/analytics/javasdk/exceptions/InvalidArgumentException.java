// Stand-in for the Sensors analytics Java SDK (com.sensorsdata.analytics.javasdk; Maven Central serves no version with the BatchConsumer constructor 017 calls).
package com.sensorsdata.analytics.javasdk.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
