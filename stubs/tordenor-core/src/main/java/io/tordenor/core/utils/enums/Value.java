/*
 * Stand-in for the io.tordenor core library (not served): an enum constant with an int value.
 */
package io.tordenor.core.utils.enums;

public interface Value {
    int value();
}
