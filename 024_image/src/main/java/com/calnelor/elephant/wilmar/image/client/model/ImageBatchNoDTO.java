/*
 * Batch holding a Long batch number, an entity code, an image source and its list of ImageBillDTO
 * bills. batchNo and billList also have chaining setters that return this, alongside the generated
 * void setters.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import java.util.List;

import lombok.Data;

@Data
public class ImageBatchNoDTO {
    private Long batchNo;
    private String billEntityCode;
    private String imageSource;
    private List<ImageBillDTO> billList;

    public ImageBatchNoDTO batchNo(Long batchNo) {
        this.batchNo = batchNo;
        return this;
    }

    public ImageBatchNoDTO billList(List<ImageBillDTO> billList) {
        this.billList = billList;
        return this;
    }
}
