/*
 * Empty MonitorBaseEvent subtype whose builder chains the parent's builder fields.
 */
package com.calnelor.elephant.image.core.business.infrastructure.event;

import lombok.experimental.SuperBuilder;

@SuperBuilder
public class CheckCompletedEvent extends MonitorBaseEvent {

}
