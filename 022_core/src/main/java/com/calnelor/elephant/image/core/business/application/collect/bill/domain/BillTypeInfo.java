/*
 * Pairs a page code with a list of BillTypeConfig entries, with accessors and value equality
 * generated by Lombok's @Data.
 */
package com.calnelor.elephant.image.core.business.application.collect.bill.domain;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class BillTypeInfo implements Serializable {

    private String pageCode;

    private List<BillTypeConfig> billType;
}
