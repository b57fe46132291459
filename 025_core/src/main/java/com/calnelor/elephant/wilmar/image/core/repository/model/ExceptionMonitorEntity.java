package com.calnelor.elephant.wilmar.image.core.repository.model;

import lombok.Data;

/**
 * Row of the entity-engine object exceptionMonitor.
 */
@Data
public class ExceptionMonitorEntity extends BaseEntity {

}
