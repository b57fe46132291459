/*
 * Contract for comparing a ticket's initial JSON snapshot with its current JSON to report which
 * fields changed.
 */
package com.calnelor.elephant.image.core.business.application.edit.compare.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public interface TicketCompareService {

    /**
     * 比较校验
     */
    Map<String, Object> modifyFlag(String ticketInitialValue, JSONObject ticket);

}
