/*
 * Static helpers for the infrastructure layer. One builds the delay key for a borrow id. The other
 * copies the current tenant code and each approver's name and account id into an extension map.
 */
package com.calnelor.elephant.archives.core.business.infrastructure;

import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public final class CommonHelper {

    private CommonHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public static String getDelayId(Long borrowId) {
        // This is plain concatenation, so 42 gives "DELAY:42" and a null id gives "DELAY:null".
        return "DELAY:" + borrowId;
    }

    public static void addExaminerToExt(Map<String, Object> ext, List<ApprovalUser> approvalUsers) {
        // A null or empty list leaves the map untouched, and the tenant code is not written
        // either.
        if (CollectionUtils.isNotEmpty(approvalUsers)) {
            ext.put("tenantcode", UserInfoHolder.get().getTenantCode());
            int i = 1;
            for (ApprovalUser approvedUser : approvalUsers) {
                // The first approver uses the bare keys examiner and examinerId. From the second
                // approver on, CommonTools.getString(i) is appended, so every position gets its
                // own pair of keys.
                String keyIndex = i == 1 ? "" : CommonTools.getString(i);
                ext.put("examiner" + keyIndex, approvedUser.getUserName());
                ext.put("examinerId" + keyIndex, approvedUser.getAccountId());
                i++;
            }
        }
    }
}
