package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * @Description 人章配置
 */
@Data
public class PersonSettings {

    /**
     * 是否禁用人章单证.
     */
    private boolean isDisablePersonTicket = true;

    /**
     * 适用单证.
     */
    private List<String> ticketCodes = new ArrayList<>();

}
