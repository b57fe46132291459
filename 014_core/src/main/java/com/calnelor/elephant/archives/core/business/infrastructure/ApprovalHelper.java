/*
 * Writes a list of approval users into an extension map as flat key/value pairs, adding the
 * current tenant code, so examiner names and account ids travel in one map.
 */
package com.calnelor.elephant.archives.core.business.infrastructure;

import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public final class ApprovalHelper {

  public static void addExaminerToExt(Map<String, Object> ext, List<ApprovalUser> approvalUsers) {

    // A null or empty list leaves the map unchanged, and no tenantcode key is written either.
    if (CollectionUtils.isNotEmpty(approvalUsers)) {
      // Reads the tenant code from the current user context once per call, before any examiner
      // entries.
      ext.put("tenantcode", UserInfoHolder.get().getTenantCode());
      int i = 1;
      for (ApprovalUser approvedUser : approvalUsers) {
        // 第一个审批人的键不带序号，之后依次为 examiner2、examiner3 ...
        String keyIndex = i == 1 ? "" : CommonTools.getString(i);
        ext.put("examiner" + keyIndex, approvedUser.getUserName());
        ext.put("examinerId" + keyIndex, approvedUser.getAccountId());
        ++i;
      }
    }
  }

  private ApprovalHelper() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }
}
