/*
 * Serializable holder pairing a fastjson object for main invoice data with an array of details.
 */
package com.calnelor.elephant.image.openapi.client.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import lombok.Data;

@Data
public class ElectricTicketRequest implements Serializable {

    private JSONObject invoiceMain;
    private JSONArray invoiceDetails;
}
