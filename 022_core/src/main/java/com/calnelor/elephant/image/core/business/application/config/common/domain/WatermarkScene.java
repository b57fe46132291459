/*
 * Two fixed scene values that a WatermarkContext can carry.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

public enum WatermarkScene {
    lookup,
    download
}
