/*
 * Serializable holder of what a comparison between a main bill and another bill works on:
 * dictionary items, ticket compare configs and a compare config, plus the same three kinds of data
 * for each bill. Lombok @Data supplies the accessors.
 */
package com.calnelor.elephant.image.core.business.application.compare.bill.domain;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.collect.compare.domain.CompareConfig;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketCompareConfig;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Data
public class CompareBillContext implements Serializable {

    private Map<String, ConfigDictionaryItem> ticketRepeatDictionaryMap;
    private Map<String, TicketCompareConfig> ticketCompareConfigMap;

    private JSONObject mainBillTicketCount;
    private List<ImageEntity> mainBillImageList;
    /**
     * Ticket records grouped under a string key; each record is a map from string keys to values.
     */
    private Map<String, List<Map<String, Object>>> mainBillTicketMap;

    /**
     * Mirrors the three main-bill fields for the bill compared against it.
     */
    private JSONObject compareBillTicketCount;
    private List<ImageEntity> compareBillImageList;
    private Map<String, List<Map<String, Object>>> compareBillTicketMap;

    private CompareConfig compareConfig;

}
