package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import java.util.ArrayList;
import java.util.List;
import lombok.Data;

/**
 * @Description 法人章配置
 */
@Data
public class LegalPersonSettings {

    /**
     * 适用单证.
     */
    private List<String> ticketCodes = new ArrayList<>();

}
