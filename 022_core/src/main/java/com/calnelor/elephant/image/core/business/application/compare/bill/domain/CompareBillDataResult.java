/*
 * Carries the result of a bill comparison: one standalone ticket count, plus three pairs of a row
 * list and a fastjson count object, for ticket invoices, non-ticket invoices and attachments.
 * Instances come from the static builder, whose fluent methods collect values and whose build call
 * passes them to the package-private constructor. They can also be changed afterwards through the
 * setters. equals, hashCode and toString all read every field through the getters, in the same
 * declaration order, so they stay consistent with one another. Lists and JSON objects are stored
 * by reference, with no copying or null checks.
 */
package com.calnelor.elephant.image.core.business.application.compare.bill.domain;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Serializing an instance works only if the concrete lists, maps and every value inside them can
 * themselves be serialized, because the field types are interfaces and JSON containers holding
 * arbitrary objects.
 */
public class CompareBillDataResult implements Serializable {


    /**
     * Unlike the other three count objects, this one has no companion row list in the class.
     */
    private JSONObject ticketCount;

    /**
     * Each row is a string-keyed map with untyped values; the list may be null, since nothing here
     * enforces a value.
     */
    private List<Map<String, Object>> ticketInvoiceList ;

    private JSONObject ticketInvoiceCount;

    private List<Map<String, Object>> noneTicketInvoiceList;

    private JSONObject noneTicketInvoiceCount;

    private List<Map<String, Object>> attachmentList;

    private JSONObject attachmentCount;


    /**
     * Package-private, so code outside this package must go through builder(). Arguments are
     * assigned as given, so the caller and this object share the same list and JSON instances.
     */
    CompareBillDataResult(JSONObject ticketCount, List<Map<String, Object>> ticketInvoiceList, JSONObject ticketInvoiceCount, List<Map<String, Object>> noneTicketInvoiceList, JSONObject noneTicketInvoiceCount, List<Map<String, Object>> attachmentList, JSONObject attachmentCount) {
        this.ticketCount = ticketCount;
        this.ticketInvoiceList = ticketInvoiceList;
        this.ticketInvoiceCount = ticketInvoiceCount;
        this.noneTicketInvoiceList = noneTicketInvoiceList;
        this.noneTicketInvoiceCount = noneTicketInvoiceCount;
        this.attachmentList = attachmentList;
        this.attachmentCount = attachmentCount;
    }

    /**
     * Returns a new, independent builder each time; any field left unset stays null in the built
     * result.
     */
    public static CompareBillDataResultBuilder builder() {
        return new CompareBillDataResultBuilder();
    }

    public JSONObject getTicketCount() {
        return ticketCount;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it alter this object's state
     * and its hashCode.
     */
    public List<Map<String, Object>> getTicketInvoiceList() {
        return ticketInvoiceList;
    }

    public JSONObject getTicketInvoiceCount() {
        return ticketInvoiceCount;
    }

    public List<Map<String, Object>> getNoneTicketInvoiceList() {
        return noneTicketInvoiceList;
    }

    public JSONObject getNoneTicketInvoiceCount() {
        return noneTicketInvoiceCount;
    }

    public List<Map<String, Object>> getAttachmentList() {
        return attachmentList;
    }

    public JSONObject getAttachmentCount() {
        return attachmentCount;
    }

    /**
     * Setters replace a field after construction; doing so while the object sits in a hash-based
     * collection changes its hash and can make it unfindable there.
     */
    public void setTicketCount(JSONObject ticketCount) {
        this.ticketCount = ticketCount;
    }

    public void setTicketInvoiceList(List<Map<String, Object>> ticketInvoiceList) {
        this.ticketInvoiceList = ticketInvoiceList;
    }

    public void setTicketInvoiceCount(JSONObject ticketInvoiceCount) {
        this.ticketInvoiceCount = ticketInvoiceCount;
    }

    public void setNoneTicketInvoiceList(List<Map<String, Object>> noneTicketInvoiceList) {
        this.noneTicketInvoiceList = noneTicketInvoiceList;
    }

    public void setNoneTicketInvoiceCount(JSONObject noneTicketInvoiceCount) {
        this.noneTicketInvoiceCount = noneTicketInvoiceCount;
    }

    public void setAttachmentList(List<Map<String, Object>> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public void setAttachmentCount(JSONObject attachmentCount) {
        this.attachmentCount = attachmentCount;
    }

    /**
     * Fields are compared in declaration order and the method returns at the first mismatch; a
     * null field equals only a null field. List fields compare element by element and order
     * matters, while JSON fields compare through JSONObject.equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof CompareBillDataResult)) return false;
        final CompareBillDataResult other = (CompareBillDataResult) o;
        // The reverse canEqual call lets a subclass that overrides canEqual refuse equality with a
        // plain instance, so a.equals(b) and b.equals(a) agree.
        if (!other.canEqual((Object) this)) return false;
        final Object this$ticketCount = this.getTicketCount();
        final Object other$ticketCount = other.getTicketCount();
        if (this$ticketCount == null ? other$ticketCount != null : !this$ticketCount.equals(other$ticketCount))
            return false;
        final Object this$ticketInvoiceList = this.getTicketInvoiceList();
        final Object other$ticketInvoiceList = other.getTicketInvoiceList();
        if (this$ticketInvoiceList == null ? other$ticketInvoiceList != null : !this$ticketInvoiceList.equals(other$ticketInvoiceList))
            return false;
        final Object this$ticketInvoiceCount = this.getTicketInvoiceCount();
        final Object other$ticketInvoiceCount = other.getTicketInvoiceCount();
        if (this$ticketInvoiceCount == null ? other$ticketInvoiceCount != null : !this$ticketInvoiceCount.equals(other$ticketInvoiceCount))
            return false;
        final Object this$noneTicketInvoiceList = this.getNoneTicketInvoiceList();
        final Object other$noneTicketInvoiceList = other.getNoneTicketInvoiceList();
        if (this$noneTicketInvoiceList == null ? other$noneTicketInvoiceList != null : !this$noneTicketInvoiceList.equals(other$noneTicketInvoiceList))
            return false;
        final Object this$noneTicketInvoiceCount = this.getNoneTicketInvoiceCount();
        final Object other$noneTicketInvoiceCount = other.getNoneTicketInvoiceCount();
        if (this$noneTicketInvoiceCount == null ? other$noneTicketInvoiceCount != null : !this$noneTicketInvoiceCount.equals(other$noneTicketInvoiceCount))
            return false;
        final Object this$attachmentList = this.getAttachmentList();
        final Object other$attachmentList = other.getAttachmentList();
        if (this$attachmentList == null ? other$attachmentList != null : !this$attachmentList.equals(other$attachmentList))
            return false;
        final Object this$attachmentCount = this.getAttachmentCount();
        final Object other$attachmentCount = other.getAttachmentCount();
        if (this$attachmentCount == null ? other$attachmentCount != null : !this$attachmentCount.equals(other$attachmentCount))
            return false;
        return true;
    }

    /**
     * Subclasses that add state should override this together with equals, so that they are not
     * treated as equal to base instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof CompareBillDataResult;
    }

    @Override
    public int hashCode() {
        // The hash starts at 1 and, for each field in turn, is multiplied by 59 and then has that
        // field's hash added, with 43 standing in for null. With all fields null, the first two
        // steps give 1*59+43 = 102, then 102*59+43 = 6061. Int overflow in later steps wraps
        // silently, which is acceptable for a hash.
        final int PRIME = 59;
        int result = 1;
        final Object $ticketCount = this.getTicketCount();
        result = result * PRIME + ($ticketCount == null ? 43 : $ticketCount.hashCode());
        final Object $ticketInvoiceList = this.getTicketInvoiceList();
        result = result * PRIME + ($ticketInvoiceList == null ? 43 : $ticketInvoiceList.hashCode());
        final Object $ticketInvoiceCount = this.getTicketInvoiceCount();
        result = result * PRIME + ($ticketInvoiceCount == null ? 43 : $ticketInvoiceCount.hashCode());
        final Object $noneTicketInvoiceList = this.getNoneTicketInvoiceList();
        result = result * PRIME + ($noneTicketInvoiceList == null ? 43 : $noneTicketInvoiceList.hashCode());
        final Object $noneTicketInvoiceCount = this.getNoneTicketInvoiceCount();
        result = result * PRIME + ($noneTicketInvoiceCount == null ? 43 : $noneTicketInvoiceCount.hashCode());
        final Object $attachmentList = this.getAttachmentList();
        result = result * PRIME + ($attachmentList == null ? 43 : $attachmentList.hashCode());
        final Object $attachmentCount = this.getAttachmentCount();
        result = result * PRIME + ($attachmentCount == null ? 43 : $attachmentCount.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Embeds the full contents of every list and JSON object, so the output grows with the
        // number of rows.
        return "CompareBillDataResult(ticketCount=" + this.getTicketCount() + ", ticketInvoiceList=" + this.getTicketInvoiceList() + ", ticketInvoiceCount=" + this.getTicketInvoiceCount() + ", noneTicketInvoiceList=" + this.getNoneTicketInvoiceList() + ", noneTicketInvoiceCount=" + this.getNoneTicketInvoiceCount() + ", attachmentList=" + this.getAttachmentList() + ", attachmentCount=" + this.getAttachmentCount() + ")";
    }

    /**
     * Mutable staging object. Each setter stores its argument and returns the same builder for
     * chaining, and calling a setter twice keeps only the last value.
     */
    public static class CompareBillDataResultBuilder {
        private JSONObject ticketCount;
        private List<Map<String, Object>> ticketInvoiceList;
        private JSONObject ticketInvoiceCount;
        private List<Map<String, Object>> noneTicketInvoiceList;
        private JSONObject noneTicketInvoiceCount;
        private List<Map<String, Object>> attachmentList;
        private JSONObject attachmentCount;

        /**
         * Package-private; callers outside the package obtain a builder through
         * CompareBillDataResult.builder().
         */
        CompareBillDataResultBuilder() {
        }

        public CompareBillDataResultBuilder ticketCount(JSONObject ticketCount) {
            this.ticketCount = ticketCount;
            return this;
        }

        public CompareBillDataResultBuilder ticketInvoiceList(List<Map<String, Object>> ticketInvoiceList) {
            this.ticketInvoiceList = ticketInvoiceList;
            return this;
        }

        public CompareBillDataResultBuilder ticketInvoiceCount(JSONObject ticketInvoiceCount) {
            this.ticketInvoiceCount = ticketInvoiceCount;
            return this;
        }

        public CompareBillDataResultBuilder noneTicketInvoiceList(List<Map<String, Object>> noneTicketInvoiceList) {
            this.noneTicketInvoiceList = noneTicketInvoiceList;
            return this;
        }

        public CompareBillDataResultBuilder noneTicketInvoiceCount(JSONObject noneTicketInvoiceCount) {
            this.noneTicketInvoiceCount = noneTicketInvoiceCount;
            return this;
        }

        public CompareBillDataResultBuilder attachmentList(List<Map<String, Object>> attachmentList) {
            this.attachmentList = attachmentList;
            return this;
        }

        public CompareBillDataResultBuilder attachmentCount(JSONObject attachmentCount) {
            this.attachmentCount = attachmentCount;
            return this;
        }

        /**
         * May be called repeatedly. Every result built from one builder receives the same list and
         * JSON references, so those results share collections, and changes through one are seen by
         * the others.
         */
        public CompareBillDataResult build() {
            return new CompareBillDataResult(ticketCount, ticketInvoiceList, ticketInvoiceCount, noneTicketInvoiceList, noneTicketInvoiceCount, attachmentList, attachmentCount);
        }

        public String toString() {
            // Shows the builder's current staged values, including nulls for fields not yet set,
            // in the same field order as the built object's toString.
            return "CompareBillDataResult.CompareBillDataResultBuilder(ticketCount=" + this.ticketCount + ", ticketInvoiceList=" + this.ticketInvoiceList + ", ticketInvoiceCount=" + this.ticketInvoiceCount + ", noneTicketInvoiceList=" + this.noneTicketInvoiceList + ", noneTicketInvoiceCount=" + this.noneTicketInvoiceCount + ", attachmentList=" + this.attachmentList + ", attachmentCount=" + this.attachmentCount + ")";
        }
    }
}
