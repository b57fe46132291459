/*
 * Carries a map of bill values, a list of invoice value maps, and a page number with a total page
 * count, through plain getters and setters.
 */
package com.calnelor.elephant.basecommon.bean;

import java.util.List;
import java.util.Map;

public class SyncBillTicketBean {

    private Map<String, Object> billInfo;
    private List<Map<String, Object>> invoiceInfo;

    /**
     * The int paging fields default to 0 until they are set. Nothing here checks that pageNo stays
     * within totalPage.
     */
    private int pageNo;
    private int totalPage;


    public Map<String, Object> getBillInfo() {
        return billInfo;
    }

    public void setBillInfo(Map<String, Object> billInfo) {
        this.billInfo = billInfo;
    }

    public List<Map<String, Object>> getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(List<Map<String, Object>> invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
