// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.core.collect.support;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What one collected call reports: who, which task, its outcome and errors. */
public class CollectContext {

    private final Map<String, Object> properties = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> remoteErrors = new ArrayList<>();
    private final List<Map<String, String>> invoices = new ArrayList<>();

    public CollectContext userUniqId(String userUniqId) {
        return put("user_uniq_id", userUniqId);
    }

    public CollectContext userName(String userName) {
        return put("user_name", userName);
    }

    public CollectContext tenantId(String tenantId) {
        return put("tenant_id", tenantId);
    }

    public CollectContext tenantCode(String tenantCode) {
        return put("tenant_code", tenantCode);
    }

    public CollectContext taskId(String taskId) {
        return put("task_id", taskId);
    }

    public CollectContext status(String status) {
        return put("status", status);
    }

    public CollectContext addErrors(String error) {
        errors.add(error);
        return this;
    }

    public CollectContext addRemoteErrors(String error) {
        remoteErrors.add(error);
        return this;
    }

    public CollectContext addInvoice(String type, String invoiceCode, String invoiceNo) {
        Map<String, String> invoice = new LinkedHashMap<>();
        invoice.put("type", type);
        invoice.put("invoice_code", invoiceCode);
        invoice.put("invoice_no", invoiceNo);
        invoices.add(invoice);
        return this;
    }

    public CollectContext put(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public Object get(String key) {
        return properties.get(key);
    }

    /** All reported values, errors and invoices as event properties. */
    public Map<String, Object> toProperties() {
        Map<String, Object> all = new LinkedHashMap<>(properties);
        all.put("errors", errors);
        all.put("remote_errors", remoteErrors);
        all.put("invoices", invoices);
        return all;
    }
}
