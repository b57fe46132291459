/*
 * Lombok data class holding OFD, PDF, XML and image URLs, the first three each paired with a
 * preset flag.
 */
package com.calnelor.elephant.image.core.business.application.collect.voucher.domain;

import lombok.Data;

@Data
public class AllElectricVoucher {
    private String ofdUrl;
    private Boolean isOfdPreset;
    private String pdfUrl;
    private Boolean isPdfPreset;
    private String xmlUrl;
    private Boolean isXmlPreset;
    private String imgUrl;


}
