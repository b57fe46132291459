/*
 * Result of a voucher lookup, with file type, URLs and OFD data at the top level, plus a nested
 * voucher grouping OFD, PDF and image links by format; Lombok supplies accessors.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.taxware;

import lombok.Data;

@Data
public class VoucherResultDTO {

    private String fileType;

    private String voucherUrl;

    private String ofdEncode;

    private String internalImageUrl;

    private String imageUrl;

    /**
     * Declared as Object, unlike the String serialNo in VoucherRequest, so its value type is not
     * fixed here.
     */
    private Object serialNo;

    private VoucherDTO voucher;

    @Data
    public static class VoucherDTO {
        private OfdDTO ofd;
        private PdfDTO pdf;
        private ImageDTO image;

        @Data
        public static class OfdDTO {
            private String ofdUrl;
        }

        @Data
        public static class PdfDTO {
            private String pdfUrl;
        }

        @Data
        public static class ImageDTO {
            private String imageUrl;
            private String internalImageUrl;
        }
    }
}
