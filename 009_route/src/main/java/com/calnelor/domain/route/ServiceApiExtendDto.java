/*
 * Adds three values to the service API bean: an index, an exist flag and a reason text.
 */
package com.calnelor.domain.route;

public class ServiceApiExtendDto extends ServiceApiDto {
    public void setRelResourceIndex(Integer relResourceIndex) {
        this.relResourceIndex = relResourceIndex;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Integer getRelResourceIndex() {
        return relResourceIndex;
    }

    /**
     * Named isExist over a primitive, so Jackson writes it under the key exist, and it reads false
     * until set.
     */
    public boolean isExist() {
        return exist;
    }

    public String getReason() {
        return reason;
    }

    private Integer relResourceIndex;

    private boolean exist;

    private String reason;
}
