/*
 * Bill entry inside a batch, holding its ImageDTO list, bill code, error message, virtualID and a
 * batch number kept as a String, unlike the Long in ImageBatchNoDTO.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import java.util.List;

import lombok.Data;

@Data
public class ImageBillDTO {
    private List<ImageDTO> imageList;
    private String billCode;
    private String errorMessage;
    private String virtualID;
    private String batchNo;

    /**
     * These setters return this so calls chain, for example new
     * ImageBillDTO().billCode(code).errorMessage(msg); the Lombok void setters remain available
     * too.
     */
    public ImageBillDTO billCode(String billCode) {
        this.billCode = billCode;
        return this;
    }

    public ImageBillDTO virtualID(String virtualID) {
        this.virtualID = virtualID;
        return this;
    }

    public ImageBillDTO errorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
