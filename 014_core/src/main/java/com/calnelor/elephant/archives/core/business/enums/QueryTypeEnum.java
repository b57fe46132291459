/*
 * Gives numeric codes 1 to 6 to the query targets, with a description for each.
 */
package com.calnelor.elephant.archives.core.business.enums;

import java.util.Arrays;
import java.util.Optional;

public enum QueryTypeEnum {

    VOLUME("分册",1),

    VOUCHER("凭证",2),

    TICKET("单证",3),

    BILL("单据",4),

    TICKET_INVOICE("增值税发票",5),

    UN_VOUCHER_VOLUME("非凭证类分册",6),
    ;

    private final String des;

    private final Integer value;

    QueryTypeEnum(String des, Integer value) {
        this.des = des;
        this.value = value;
    }

    /**
     * An unknown or null value gives an empty Optional, never an exception.
     */
    public static Optional<QueryTypeEnum> fromValue(Integer value) {
        return Arrays.stream(QueryTypeEnum.values())
                .filter(t -> t.getValue().equals(value)).findFirst();
    }

    public String getDes() {
        return des;
    }

    public Integer getValue() {
        return value;
    }
}
