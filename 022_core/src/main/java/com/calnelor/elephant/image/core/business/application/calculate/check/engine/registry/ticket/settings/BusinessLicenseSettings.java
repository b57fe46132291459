/*
 * Plain Lombok data holder for a list of ticket codes, an org code key and a nested ExtensionInfo
 * holding three key strings. ticketCodes starts empty rather than null.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class BusinessLicenseSettings {
    private List<String> ticketCodes = new ArrayList<>();
    private String orgCodeKey;
    private ExtensionInfo extensionInfo;


    @Data
    public class ExtensionInfo{
        private String extensionKey;
        private String taxNumKey;
        private String companyNameKey;
    }


}
