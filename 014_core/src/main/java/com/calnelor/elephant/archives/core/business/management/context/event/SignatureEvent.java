/*
 * Lombok data holder for entity ids, a tenant id and an entity enum value held as a string.
 */
package com.calnelor.elephant.archives.core.business.management.context.event;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import java.util.Set;

@Data
@AllArgsConstructor
@Builder
public class SignatureEvent {

    private Set<Long> entityIds;

    private Long tenantId;

    private String entityEnumValue;
}
