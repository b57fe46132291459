/*
 * Serializable bean holding one ext status value together with lists of bill data and audit status
 * integers, with Lombok accessors.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class BillStatusUpdateConfig implements Serializable {

    private Integer extStatus;

    private List<Integer> billDataStatus;

    private List<Integer> auditStatus;
}
