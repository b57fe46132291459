/*
 * Serializable Lombok bean of three independent ticket-sync switches for different ticket
 * operations.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import lombok.Data;
import lombok.ToString;

/**
 * 是否允许同步票据
 **/
@Data
@ToString
public class PushEnableConfig implements Serializable {
    /**
     * These are primitive booleans defaulting to true, so an unset switch stays enabled and Lombok
     * generates isXxx getters.
     */
    private boolean updateTicketSyncTicketEnable = true;
    private boolean updateTicketStatusSyncTicketEnable = true;
    private boolean saveAndHookSyncTicketEnable = true;
}
