package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * @Description 抬头校验，购方：适用单证
 */
@Data
public class BillTitleSettings {

    /**
     * 适用单证.
     */
    private List<String> ticketCodes = new ArrayList<>();

}
