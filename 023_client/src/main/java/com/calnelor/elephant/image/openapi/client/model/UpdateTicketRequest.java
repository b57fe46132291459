/*
 * Holds one update request as plain mutable fields, each read and written by a matching getter and
 * setter with no checks or conversion, so every value stays exactly as the caller gave it. Beyond
 * identifiers and invoice numbers it carries two string arrays, two open-ended maps and many
 * status, amount and date values, all kept as text. equals, hashCode and toString each walk the
 * same 27 fields in declaration order. They compare the two arrays by content and every other
 * field through its own equals, hashCode and toString, so any new field has to be added to all
 * three to keep them consistent.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.util.Arrays;
import java.util.Map;

/**
 * No constructor is declared, so only the implicit no-argument one exists and every field starts
 * as null until a setter is called.
 */
public class UpdateTicketRequest {
    /**
     * Compared, hashed and printed first, so two requests whose billCode differs are rejected by
     * equals before any later field is read.
     */
    private String billCode;
    /**
     * Held as an array rather than a list, which is why equals, hashCode and toString all go
     * through the Arrays deep helpers for this field; plain array equals would compare identity
     * only.
     */
    private String[] imageId;
    private String tenantId;
    private String tenantCode;
    /**
     * Second array field, treated by content exactly like imageId in equals, hashCode and
     * toString.
     */
    private String[] ids;
    private String invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    private String userId;
    private String userName;
    private String userCode;


    /**
     * The charge-up and payment groups below keep amounts, periods and dates as strings, so
     * equality is textual: "10.0" and "10.00" count as different values.
     */
    private String chargeUpStatus;
    private String chargeUpPeriod;
    private String chargeUpNo;
    private String chargeUpAmount;
    private String chargeUpPerson;

    /**
     * Payment fields sit in the hash and equality chain right after the charge-up group and before
     * signForStatus, in the same order in all three methods.
     */
    private String paymentStatus;
    private String paymentDate;
    private String paymentNo;
    private String paymentAmount;
    private String paymentUserName;


    private String signForStatus;

    private String purchaserTaxNo;

    /**
     * Open map of extra values; equality uses Map.equals, which compares entries by key and by
     * each value's own equals, so an array stored as a value only matches the very same array
     * instance.
     */
    private Map<String,Object> extFields;

    /**
     * Second open map, compared, hashed and printed through the map's own methods just like
     * extFields.
     */
    private Map<String,Object> reviewFields;

    private String reimbursementStatus;

    private String reimbursementTime;

    public String getBillCode() {
        return billCode;
    }

    /**
     * Returns the stored array itself, so writing into it changes this request's equality and hash
     * without any setter being called.
     */
    public String[] getImageId() {
        return imageId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String[] getIds() {
        return ids;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getChargeUpStatus() {
        return chargeUpStatus;
    }

    public String getChargeUpPeriod() {
        return chargeUpPeriod;
    }

    public String getChargeUpNo() {
        return chargeUpNo;
    }

    public String getChargeUpAmount() {
        return chargeUpAmount;
    }

    public String getChargeUpPerson() {
        return chargeUpPerson;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public String getPaymentNo() {
        return paymentNo;
    }

    public String getPaymentAmount() {
        return paymentAmount;
    }

    public String getPaymentUserName() {
        return paymentUserName;
    }

    public String getSignForStatus() {
        return signForStatus;
    }

    public String getPurchaserTaxNo() {
        return purchaserTaxNo;
    }

    public Map<String, Object> getExtFields() {
        return extFields;
    }

    public Map<String, Object> getReviewFields() {
        return reviewFields;
    }

    public String getReimbursementStatus() {
        return reimbursementStatus;
    }

    public String getReimbursementTime() {
        return reimbursementTime;
    }

    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    /**
     * Keeps the caller's array reference; later changes the caller makes to that array show up
     * here and alter hashCode, which can strand the object inside a HashSet or HashMap key.
     */
    public void setImageId(String[] imageId) {
        this.imageId = imageId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public void setIds(String[] ids) {
        this.ids = ids;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setChargeUpStatus(String chargeUpStatus) {
        this.chargeUpStatus = chargeUpStatus;
    }

    public void setChargeUpPeriod(String chargeUpPeriod) {
        this.chargeUpPeriod = chargeUpPeriod;
    }

    public void setChargeUpNo(String chargeUpNo) {
        this.chargeUpNo = chargeUpNo;
    }

    public void setChargeUpAmount(String chargeUpAmount) {
        this.chargeUpAmount = chargeUpAmount;
    }

    public void setChargeUpPerson(String chargeUpPerson) {
        this.chargeUpPerson = chargeUpPerson;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public void setPaymentNo(String paymentNo) {
        this.paymentNo = paymentNo;
    }

    public void setPaymentAmount(String paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public void setPaymentUserName(String paymentUserName) {
        this.paymentUserName = paymentUserName;
    }

    public void setSignForStatus(String signForStatus) {
        this.signForStatus = signForStatus;
    }

    public void setPurchaserTaxNo(String purchaserTaxNo) {
        this.purchaserTaxNo = purchaserTaxNo;
    }

    /**
     * Stores the map reference as given; a null map is allowed and equals and hashCode handle it
     * like any other null field.
     */
    public void setExtFields(Map<String, Object> extFields) {
        this.extFields = extFields;
    }

    public void setReviewFields(Map<String, Object> reviewFields) {
        this.reviewFields = reviewFields;
    }

    public void setReimbursementStatus(String reimbursementStatus) {
        this.reimbursementStatus = reimbursementStatus;
    }

    public void setReimbursementTime(String reimbursementTime) {
        this.reimbursementTime = reimbursementTime;
    }

    /**
     * Works field by field and returns false at the first mismatch, so the cost depends on how
     * early the two requests differ. Each scalar check is null-safe: two nulls match, and a null
     * against a non-null value fails without calling equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Rejects null and any object that is not this type or a subclass before the cast below
        // can fail.
        if (!(o instanceof UpdateTicketRequest)) return false;
        final UpdateTicketRequest other = (UpdateTicketRequest) o;
        // Asks the other side whether it accepts this type too, so a subclass that narrows
        // canEqual cannot be equal to a base instance in one direction only, keeping equals
        // symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$billCode = this.getBillCode();
        final Object other$billCode = other.getBillCode();
        if (this$billCode == null ? other$billCode != null : !this$billCode.equals(other$billCode)) return false;
        // deepEquals compares elements in order and treats two null arrays as equal; for example
        // {"a","b"} against {"b","a"} fails here.
        if (!java.util.Arrays.deepEquals(this.getImageId(), other.getImageId())) return false;
        final Object this$tenantId = this.getTenantId();
        final Object other$tenantId = other.getTenantId();
        if (this$tenantId == null ? other$tenantId != null : !this$tenantId.equals(other$tenantId)) return false;
        final Object this$tenantCode = this.getTenantCode();
        final Object other$tenantCode = other.getTenantCode();
        if (this$tenantCode == null ? other$tenantCode != null : !this$tenantCode.equals(other$tenantCode))
            return false;
        if (!java.util.Arrays.deepEquals(this.getIds(), other.getIds())) return false;
        final Object this$invoiceType = this.getInvoiceType();
        final Object other$invoiceType = other.getInvoiceType();
        if (this$invoiceType == null ? other$invoiceType != null : !this$invoiceType.equals(other$invoiceType))
            return false;
        final Object this$invoiceCode = this.getInvoiceCode();
        final Object other$invoiceCode = other.getInvoiceCode();
        if (this$invoiceCode == null ? other$invoiceCode != null : !this$invoiceCode.equals(other$invoiceCode))
            return false;
        final Object this$invoiceNo = this.getInvoiceNo();
        final Object other$invoiceNo = other.getInvoiceNo();
        if (this$invoiceNo == null ? other$invoiceNo != null : !this$invoiceNo.equals(other$invoiceNo)) return false;
        final Object this$userId = this.getUserId();
        final Object other$userId = other.getUserId();
        if (this$userId == null ? other$userId != null : !this$userId.equals(other$userId)) return false;
        final Object this$userName = this.getUserName();
        final Object other$userName = other.getUserName();
        if (this$userName == null ? other$userName != null : !this$userName.equals(other$userName)) return false;
        final Object this$userCode = this.getUserCode();
        final Object other$userCode = other.getUserCode();
        if (this$userCode == null ? other$userCode != null : !this$userCode.equals(other$userCode)) return false;
        final Object this$chargeUpStatus = this.getChargeUpStatus();
        final Object other$chargeUpStatus = other.getChargeUpStatus();
        if (this$chargeUpStatus == null ? other$chargeUpStatus != null : !this$chargeUpStatus.equals(other$chargeUpStatus))
            return false;
        final Object this$chargeUpPeriod = this.getChargeUpPeriod();
        final Object other$chargeUpPeriod = other.getChargeUpPeriod();
        if (this$chargeUpPeriod == null ? other$chargeUpPeriod != null : !this$chargeUpPeriod.equals(other$chargeUpPeriod))
            return false;
        final Object this$chargeUpNo = this.getChargeUpNo();
        final Object other$chargeUpNo = other.getChargeUpNo();
        if (this$chargeUpNo == null ? other$chargeUpNo != null : !this$chargeUpNo.equals(other$chargeUpNo))
            return false;
        final Object this$chargeUpAmount = this.getChargeUpAmount();
        final Object other$chargeUpAmount = other.getChargeUpAmount();
        if (this$chargeUpAmount == null ? other$chargeUpAmount != null : !this$chargeUpAmount.equals(other$chargeUpAmount))
            return false;
        final Object this$chargeUpPerson = this.getChargeUpPerson();
        final Object other$chargeUpPerson = other.getChargeUpPerson();
        if (this$chargeUpPerson == null ? other$chargeUpPerson != null : !this$chargeUpPerson.equals(other$chargeUpPerson))
            return false;
        final Object this$paymentStatus = this.getPaymentStatus();
        final Object other$paymentStatus = other.getPaymentStatus();
        if (this$paymentStatus == null ? other$paymentStatus != null : !this$paymentStatus.equals(other$paymentStatus))
            return false;
        final Object this$paymentDate = this.getPaymentDate();
        final Object other$paymentDate = other.getPaymentDate();
        if (this$paymentDate == null ? other$paymentDate != null : !this$paymentDate.equals(other$paymentDate))
            return false;
        final Object this$paymentNo = this.getPaymentNo();
        final Object other$paymentNo = other.getPaymentNo();
        if (this$paymentNo == null ? other$paymentNo != null : !this$paymentNo.equals(other$paymentNo))
            return false;
        final Object this$paymentAmount = this.getPaymentAmount();
        final Object other$paymentAmount = other.getPaymentAmount();
        if (this$paymentAmount == null ? other$paymentAmount != null : !this$paymentAmount.equals(other$paymentAmount))
            return false;
        final Object this$paymentUserName = this.getPaymentUserName();
        final Object other$paymentUserName = other.getPaymentUserName();
        if (this$paymentUserName == null ? other$paymentUserName != null : !this$paymentUserName.equals(other$paymentUserName))
            return false;
        final Object this$signForStatus = this.getSignForStatus();
        final Object other$signForStatus = other.getSignForStatus();
        if (this$signForStatus == null ? other$signForStatus != null : !this$signForStatus.equals(other$signForStatus))
            return false;
        final Object this$purchaserTaxNo = this.getPurchaserTaxNo();
        final Object other$purchaserTaxNo = other.getPurchaserTaxNo();
        if (this$purchaserTaxNo == null ? other$purchaserTaxNo != null : !this$purchaserTaxNo.equals(other$purchaserTaxNo))
            return false;
        final Object this$extFields = this.getExtFields();
        final Object other$extFields = other.getExtFields();
        // The map check falls to the map's own equals, so two maps of different implementation
        // classes still match when they hold the same entries.
        if (this$extFields == null ? other$extFields != null : !this$extFields.equals(other$extFields)) return false;
        final Object this$reviewFields = this.getReviewFields();
        final Object other$reviewFields = other.getReviewFields();
        if (this$reviewFields == null ? other$reviewFields != null : !this$reviewFields.equals(other$reviewFields))
            return false;
        final Object this$reimbursementStatus = this.getReimbursementStatus();
        final Object other$reimbursementStatus = other.getReimbursementStatus();
        if (this$reimbursementStatus == null ? other$reimbursementStatus != null : !this$reimbursementStatus.equals(other$reimbursementStatus))
            return false;
        final Object this$reimbursementTime = this.getReimbursementTime();
        final Object other$reimbursementTime = other.getReimbursementTime();
        if (this$reimbursementTime == null ? other$reimbursementTime != null : !this$reimbursementTime.equals(other$reimbursementTime))
            return false;
        // Reached only once all 27 fields have matched.
        return true;
    }

    /**
     * Returns true for any instance of this type or a subclass; a subclass that adds state can
     * override it so that base instances no longer equal it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof UpdateTicketRequest;
    }

    /**
     * Follows the same fields and rules as equals, so equal requests always give equal hashes.
     * Each step multiplies the running value by 59 and adds the field's hash, letting int overflow
     * wrap silently.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $billCode = this.getBillCode();
        // A null field contributes 43 instead of 0. Example: with billCode null, result becomes 1
        // * 59 + 43 = 102.
        result = result * PRIME + ($billCode == null ? 43 : $billCode.hashCode());
        // deepHashCode returns 0 for a null array and otherwise hashes by content. Continuing the
        // example with imageId null: 102 * 59 + 0 = 6018.
        result = result * PRIME + java.util.Arrays.deepHashCode(this.getImageId());
        final Object $tenantId = this.getTenantId();
        result = result * PRIME + ($tenantId == null ? 43 : $tenantId.hashCode());
        final Object $tenantCode = this.getTenantCode();
        result = result * PRIME + ($tenantCode == null ? 43 : $tenantCode.hashCode());
        result = result * PRIME + java.util.Arrays.deepHashCode(this.getIds());
        final Object $invoiceType = this.getInvoiceType();
        result = result * PRIME + ($invoiceType == null ? 43 : $invoiceType.hashCode());
        final Object $invoiceCode = this.getInvoiceCode();
        result = result * PRIME + ($invoiceCode == null ? 43 : $invoiceCode.hashCode());
        final Object $invoiceNo = this.getInvoiceNo();
        result = result * PRIME + ($invoiceNo == null ? 43 : $invoiceNo.hashCode());
        final Object $userId = this.getUserId();
        result = result * PRIME + ($userId == null ? 43 : $userId.hashCode());
        final Object $userName = this.getUserName();
        result = result * PRIME + ($userName == null ? 43 : $userName.hashCode());
        final Object $userCode = this.getUserCode();
        result = result * PRIME + ($userCode == null ? 43 : $userCode.hashCode());
        final Object $chargeUpStatus = this.getChargeUpStatus();
        result = result * PRIME + ($chargeUpStatus == null ? 43 : $chargeUpStatus.hashCode());
        final Object $chargeUpPeriod = this.getChargeUpPeriod();
        result = result * PRIME + ($chargeUpPeriod == null ? 43 : $chargeUpPeriod.hashCode());
        final Object $chargeUpNo = this.getChargeUpNo();
        result = result * PRIME + ($chargeUpNo == null ? 43 : $chargeUpNo.hashCode());
        final Object $chargeUpAmount = this.getChargeUpAmount();
        result = result * PRIME + ($chargeUpAmount == null ? 43 : $chargeUpAmount.hashCode());
        final Object $chargeUpPerson = this.getChargeUpPerson();
        result = result * PRIME + ($chargeUpPerson == null ? 43 : $chargeUpPerson.hashCode());
        final Object $paymentStatus = this.getPaymentStatus();
        result = result * PRIME + ($paymentStatus == null ? 43 : $paymentStatus.hashCode());
        final Object $paymentDate = this.getPaymentDate();
        result = result * PRIME + ($paymentDate == null ? 43 : $paymentDate.hashCode());
        final Object $paymentNo = this.getPaymentNo();
        result = result * PRIME + ($paymentNo == null ? 43 : $paymentNo.hashCode());
        final Object $paymentAmount = this.getPaymentAmount();
        result = result * PRIME + ($paymentAmount == null ? 43 : $paymentAmount.hashCode());
        final Object $paymentUserName = this.getPaymentUserName();
        result = result * PRIME + ($paymentUserName == null ? 43 : $paymentUserName.hashCode());
        final Object $signForStatus = this.getSignForStatus();
        result = result * PRIME + ($signForStatus == null ? 43 : $signForStatus.hashCode());
        final Object $purchaserTaxNo = this.getPurchaserTaxNo();
        result = result * PRIME + ($purchaserTaxNo == null ? 43 : $purchaserTaxNo.hashCode());
        final Object $extFields = this.getExtFields();
        result = result * PRIME + ($extFields == null ? 43 : $extFields.hashCode());
        final Object $reviewFields = this.getReviewFields();
        result = result * PRIME + ($reviewFields == null ? 43 : $reviewFields.hashCode());
        final Object $reimbursementStatus = this.getReimbursementStatus();
        result = result * PRIME + ($reimbursementStatus == null ? 43 : $reimbursementStatus.hashCode());
        final Object $reimbursementTime = this.getReimbursementTime();
        result = result * PRIME + ($reimbursementTime == null ? 43 : $reimbursementTime.hashCode());
        // Because every field feeds in, changing any one of them after the object has been used as
        // a hash key changes this value.
        return result;
    }

    @Override
    public String toString() {
        // Builds a single line naming every field; arrays are expanded by deepToString, so {"x"}
        // prints as [x] and a null array as null, while maps and other nulls use String
        // concatenation.
        return "UpdateTicketRequest(billCode=" + this.getBillCode() + ", imageId=" + java.util.Arrays.deepToString(this.getImageId()) + ", tenantId=" + this.getTenantId() + ", tenantCode=" + this.getTenantCode() + ", ids=" + java.util.Arrays.deepToString(this.getIds()) + ", invoiceType=" + this.getInvoiceType() + ", invoiceCode=" + this.getInvoiceCode() + ", invoiceNo=" + this.getInvoiceNo() + ", userId=" + this.getUserId() + ", userName=" + this.getUserName() + ", userCode=" + this.getUserCode() + ", chargeUpStatus=" + this.getChargeUpStatus() + ", chargeUpPeriod=" + this.getChargeUpPeriod() + ", chargeUpNo=" + this.getChargeUpNo() + ", chargeUpAmount=" + this.getChargeUpAmount() + ", chargeUpPerson=" + this.getChargeUpPerson() + ", paymentStatus=" + this.getPaymentStatus() + ", paymentDate=" + this.getPaymentDate() + ", paymentNo=" + this.getPaymentNo() + ", paymentAmount=" + this.getPaymentAmount() + ", paymentUserName=" + this.getPaymentUserName() + ", signForStatus=" + this.getSignForStatus() + ", purchaserTaxNo=" + this.getPurchaserTaxNo() + ", extFields=" + this.getExtFields() + ", reviewFields=" + this.getReviewFields() + ", reimbursementStatus=" + this.getReimbursementStatus() + ", reimbursementTime=" + this.getReimbursementTime() + ")";
    }
}
