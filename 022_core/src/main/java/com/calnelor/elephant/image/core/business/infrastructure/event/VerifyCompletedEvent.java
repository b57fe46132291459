/*
 * Marks completion of verification, carrying only the inherited base event fields.
 */
package com.calnelor.elephant.image.core.business.infrastructure.event;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public class VerifyCompletedEvent extends MonitorBaseEvent {
}
