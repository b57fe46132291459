/*
 * Nests one static bean per section, so each JSON object binds to its own type and an absent
 * section leaves its field null. Every leaf value is a string.
 */
package com.calnelor.bigproject.openapi.entity;

import java.util.List;

import lombok.Data;

/**
 * 集成平台一站式入驻请求: company, cooperation, first user and tenant of a supplier.
 */
@Data
public class OneStopEntryEntity {
    private String msgId;
    private CompanyBean company;
    private CoopBean coop;
    private UserBean user;
    private TenantBean tenant;

    @Data
    public static class CompanyBean {
        private String companyName;
        private String taxNum;
        private String taxpayerQualificationType;
    }

    @Data
    public static class CoopBean {
        private String purchaserTenantCode;
    }

    @Data
    public static class UserBean {
        /**
         * Role codes arrive as a list, one code per entry.
         */
        private List<String> userRoleCodeList;
        private String userName;
        private String userAccount;
    }

    @Data
    public static class TenantBean {
        private String tenantLoginType;
        private String tenantName;
        private String tenantCode;
    }
}
