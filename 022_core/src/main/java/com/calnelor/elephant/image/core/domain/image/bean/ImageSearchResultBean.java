/*
 * Carries one image search result: a total count, a raw list of rows, and totals for images,
 * amounts and tax, each defaulting to zero.
 */
package com.calnelor.elephant.image.core.domain.image.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ImageSearchResultBean implements Serializable {

    private Long total = 0L;

    private List list = new ArrayList();

    /*
     * 总张数
     */
    private Integer totalImageNum = 0;

    /*
     * 总金额
     */
    private String totalAmountWithTax = "0.00";
    /**
     * 总税额
     */
    private String totalTaxAmount = "0.00";

    private Long billCoverTotal = 0L;
}
