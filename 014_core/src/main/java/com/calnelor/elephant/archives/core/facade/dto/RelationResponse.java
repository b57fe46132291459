/*
 * Response holding location, volume number, archive number and two borrow status descriptions, all
 * strings with Lombok accessors.
 */
package com.calnelor.elephant.archives.core.facade.dto;

import lombok.Data;

@Data
public class RelationResponse {
    /**
     * 位置
     */
    private String location;

    /**
     * 案卷号
     */
    private String volumeId;

    /**
     * 档号
     */
    private String boxId;

    /**
     * 借阅状态
     */
    private String borrowStatusDes;

    /**
     * 纸质资料借阅状态
     */
    private String paperBorrowStatusDes;
}
