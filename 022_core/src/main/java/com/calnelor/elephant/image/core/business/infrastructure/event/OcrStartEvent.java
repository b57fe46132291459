/*
 * Monitoring event for the start of OCR, adding a list of image ids to the base fields.
 */
package com.calnelor.elephant.image.core.business.infrastructure.event;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * OCR开始事件
 */
@Getter
@SuperBuilder
public class OcrStartEvent extends MonitorBaseEvent {

    private List<Long> imageId;

}
