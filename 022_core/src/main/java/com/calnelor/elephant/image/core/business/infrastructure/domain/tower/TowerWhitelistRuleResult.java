/*
 * Holds a whitelist rule result as one main record plus a list of keyword items. The main record
 * carries the rule name, product line, tenant, seller and purchaser tax numbers, and a group code
 * and item. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.tower;

import java.util.List;

import lombok.Data;

@Data
public class TowerWhitelistRuleResult {

    private TowerWhitelistRuleResult.WhiteListRuleMain mainInfo;

    private List<TowerWhitelistRuleResult.WhiteListRuleItem> itemInfos;

    @Data
    public static class WhiteListRuleMain {

        private String ruleName;

        private String productLine;

        private String tenantId;

        private String sellerTaxNo;

        private String purchaserTaxNo;

        private String mainGroupCode;

        private String mainGroupItem;

    }

    @Data
    public static class WhiteListRuleItem {

        private String itemKeywordType;

        private String itemKeyword;

        private String memo;

    }
}
