package com.calnelor.elephant.wilmar.image.client.model;

import java.util.List;

import lombok.Data;

@Data
public class ImageBillDTO {
    private List<ImageDTO> imageList;
    private String billCode;
    private String errorMessage;
    private Long virtualID;
    private String batchNo;

}
