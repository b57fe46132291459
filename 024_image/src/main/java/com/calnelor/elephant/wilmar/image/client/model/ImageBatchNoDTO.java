package com.calnelor.elephant.wilmar.image.client.model;

import java.util.List;

import lombok.Data;

@Data
public class ImageBatchNoDTO {
    private Long batchNo;
    private String billEntityCode;
    private String imageSource;
    private List<ImageBillDTO> billList;

}
