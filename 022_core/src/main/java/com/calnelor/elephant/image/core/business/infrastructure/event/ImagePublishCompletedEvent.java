/*
 * MonitorBaseEvent subtype carrying image id, bill code and message id, with getters and a chained
 * builder.
 */
package com.calnelor.elephant.image.core.business.infrastructure.event;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class ImagePublishCompletedEvent extends MonitorBaseEvent {

    private String imageId;

    private String billCode;

    private String msgId;
}
