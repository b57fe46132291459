/*
 * Request carrying ticket data for a save: an integer operateType, ticket, sub-ticket, parent and
 * image ids, old and new ticket codes, form data, four position and size strings, label ids, a
 * TicketDataDTO list and a BigDecimal used amount.
 */
package com.calnelor.elephant.image.client.model;

import java.math.BigDecimal;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class SaveTicketDataRequest extends BaseRequest {
    private Integer operateType;
    private Long subTicketId;
    private Long imageId;
    private String ticketCode;
    private Long parTicketId;
    private String formData;
    private String billCode;
    /**
     * Lombok names the accessors getXPoint and setXPoint, and likewise getYPoint and setYPoint for
     * yPoint.
     */
    private String xPoint;
    private String yPoint;
    private String width;
    private String height;
    private List<Long> labelIdList;
    private String oldTicketCode;
    private List<TicketDataDTO> entities;
    private String pageCode;
    private String scene;
    private BigDecimal usedAmount;
    private String specialInvoiceFlag;
}
