/*
 * Lists the small style types used for covers and forms, each with a code, a description and the
 * large type it belongs to. The five voucher entries take their codes from AccountVoucherType and
 * all fall under COVER_A. The three COVER_B entries and the single PROCESS_FORM entry use literal
 * codes.
 */
package com.calnelor.elephant.archives.core.business.enums;

import com.calnelor.elephantarchives.dict.AccountVoucherType;
import com.calnelor.elephantarchives.dict.StyleLargeType;

public enum StyleSmallTypeEnum {

    VOUCHER_A001003(AccountVoucherType.A001003.getCode(), "记账凭证", StyleLargeType.COVER_A),
    VOUCHER_A001001(AccountVoucherType.A001001.getCode(), "付款凭证", StyleLargeType.COVER_A),
    VOUCHER_A001002(AccountVoucherType.A001002.getCode(), "收款凭证", StyleLargeType.COVER_A),
    VOUCHER_A001004(AccountVoucherType.A001004.getCode(), "转账凭证", StyleLargeType.COVER_A),
    VOUCHER_A001005(AccountVoucherType.A001005.getCode(), "通用记账凭证", StyleLargeType.COVER_A),

    COVER_B001("coverB001", "凭证封面", StyleLargeType.COVER_B),
    COVER_B002("coverB002", "会计账簿", StyleLargeType.COVER_B),
    COVER_B003("coverB003", "会计报告", StyleLargeType.COVER_B),

    PROCESS_001("process001", "非凭证档案流程追溯表", StyleLargeType.PROCESS_FORM),
    ;

    private final String code;
    private final String desc;
    /**
     * Not final, but set only by the constructor and never reassigned in this enum.
     */
    private StyleLargeType largeType;

    StyleSmallTypeEnum(String code, String desc, StyleLargeType largeType) {
        this.code = code;
        this.desc = desc;
        this.largeType = largeType;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    public StyleLargeType getLargeType() {
        return largeType;
    }
}
