/*
 * Holds an image's ticket recognition output, as maps and as JSON objects, with tenant, batch and
 * scanner; @Data generates accessors and equality.
 */
package com.calnelor.elephant.image.core.expand.bean;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class TicketRecogBean {


    private Long imageId;

    /**
     * Starts at zero, like scanUserId, so an unset bean reads 0 rather than null.
     */
    private Long tenantId = 0L;

    private Integer isPublic;

    private String isMore;

    private String batchNo;

    private Long scanUserId = 0L;

    private String scanUserName = "";

    /**
     * 扫描时间
     */
    private Long scanTime;

    private List<Map<String, Object>> recogList;

    private List<JSONObject> discernObjs;

}
