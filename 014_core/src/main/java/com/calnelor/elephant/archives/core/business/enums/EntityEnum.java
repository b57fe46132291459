/*
 * Lists the business entities by a lower-camel-case name and a Chinese label, mostly drawn from
 * EntityConstant. Derived entities are named by appending suffixes such as 'SubmitRecord' or
 * 'Detail' to a base name. ArchivesTypeEnum and EntityFieldCopyEnum key on these constants by
 * identity, while fromValue resolves a string back to a constant. Values are not unique: VOLUME
 * and UN_VOUCHER_VOLUME share 'volume', so fromValue can only ever return VOLUME for that string.
 * The Detail and record entries have no ArchivesTypeEnum mapping, so
 * ArchivesTypeEnum.fromEntityType throws BusinessException for them.
 */
package com.calnelor.elephant.archives.core.business.enums;

import java.util.Arrays;

/**
 * 对象类型枚举
 *
 * 这边的Value 为对象的小写驼峰
 */
public enum EntityEnum implements IEnumValue<String> {
    /**
     * 定制化格式
     */
    STYLE("style", "定制化样式"),
    /**
     * 会计凭证册（会计档案）
     */
    ACCOUNT_VOLUME(EntityConstant.ACCOUNT_VOLUME, "会计档案册"),
    /**
     * 会计凭证
     */
    ACCOUNT_VOUCHER(EntityConstant.ACCOUNT_VOUCHER, "会记凭证"),
    /**
     * 基类凭证
     */
    BASE_VOUCHER(EntityConstant.BASE_VOUCHER, "凭证"),
    /**
     * 档案管理室
     */
    WAREHOUSE(EntityConstant.WAREHOUSE, "档案管理室"),
    /**
     * 库位组织
     */
    LOCATION_ORG(EntityConstant.LOCATION_ORG, "库位组织"),
    /**
     * 库位
     */
    LOCATION(EntityConstant.LOCATION, "库位信息"),
    /**
     * 定制化水印
     */
    CUSTOMIZED_WATER_MARK(EntityConstant.CUSTOMIZED_WATER_MARK, "定制化水印"),
    /**
     * 分册
     */
    VOLUME(EntityConstant.VOLUME, "分册"),
    /**
     * 非凭证类分册
     */
    UN_VOUCHER_VOLUME(EntityConstant.VOLUME, "非凭证类分册"),
    /**
     * 分册提交记录
     */
    VOLUME_SUBMIT_RECORD(EntityConstant.VOLUME + "SubmitRecord", "分册提交记录"),
    /**
     * 分册拆册记录
     */
    VOLUME_PARTITION_RECORD(EntityConstant.VOLUME + "PartitionRecord", "分册拆册记录"),
    /**
     * 分册操作记录
     */
    VOLUME_OPERATE_LOG(EntityConstant.VOLUME + "OperateLog", "分册操作记录"),
    /**
     * 系统配置
     */
    CONFIG_SETTINGS("configSettings", "系统配置"),
    /**
     * 资料类型配置
     */
    CONFIG_ACCOUNT_DATA_TYPE("configAccountDataType", "资料类型配置"),
    /**
     * 档案类型配置
     */
    CONFIG_ARCHIVES_TYPE("configArchivesType", "档案类型配置"),
    /**
     * 附件
     */
    ATTACHEMENT(EntityConstant.ATTACHMENT, "附件"),
    /**
     * 原始单据
     */
    ORIGINAL_BILL("originalBill", "原始单据"),
    /**
     * 索引
     */
    ARCHIVE_INDEX(EntityConstant.RELATION_INDEX, "索引"),
    /**
     * 凭证明细(分录)
     */
    VOUCHER_ITEM("voucherItem", "凭证明细(分录)"),
    /**
     * 原始单证
     */
    ORIGINAL_TICKET(EntityConstant.ORIGINAL_TICKET, "原始单证"),

    /**
     * The value is a literal; EntityConstant holds no matching name.
     */
    ARCHIVE_OBJECT_EXPAND("archiveObjectExpand", "档案对象扩展"),

    /**
     * 操作日志
     */
    OPERATION_LOG(EntityConstant.OPERATION_LOG, "操作日志"),
    /**
     * 拆卷记录
     */
    UNCOILING_RECORD("uncoilingRecord", "拆卷记录"),
    /**
     * 提交记录
     */
    SUBMIT_RECORD("submitRecord", "提交记录"),

    /**
     * Of the four borrow entries, only the examine log below takes a literal value; the others
     * come from EntityConstant.
     */
    BORROW_APPLY_INFO(EntityConstant.BORROW_APPLY_INFO, "借阅申请"),

    BORROW_APPLY_EXAMINE_LOG("borrowApplyExamineLog", "借阅申请审批日志"),

    BORROW_RESOURCE(EntityConstant.BORROW_RESOURCE, "档案和借阅申请关系表"),

    BORROW_OPERATE_LOG(EntityConstant.BORROW_OPERATE_LOG, "借阅操作日志"),
    /**
     * 单证－增值税发票
     */
    INVOICE(EntityConstant.INVOICE, "增值税发票"),
    /**
     * 单证－增值税发票明细
     */
    INVOICE_DETAIL(EntityConstant.INVOICE+"Detail", "增值税发票明细"),
    /**
     * 单证－通用机打发票
     */
    MACHINE(EntityConstant.MACHINE, "通用机打发票"),
    /**
     * 单证－通用机打发票明细
     */
    MACHINE_DETAIL(EntityConstant.MACHINE+"Detail", "通用机打发票明细"),
    /**
     * 单证－公共汽车票
     */
    BUS(EntityConstant.BUS, "公共汽车票"),
    /**
     * 单证－飞机票
     */
    PLANE(EntityConstant.PLANE, "飞机票"),
    /**
     * 单证－飞机票明细
     */
    PLANE_DETAIL(EntityConstant.PLANE+"Detail", "飞机票明细"),
    /**
     * 单证－定额发票
     */
    QUOTA(EntityConstant.QUOTA, "定额发票"),
    /**
     * 单证－出租车发票
     */
    TAXI(EntityConstant.TAXI, "出租车发票"),
    /**
     * 单证－过路费发票
     */
    TOLL(EntityConstant.TOLL, "过路费发票"),
    /**
     * 单证－火车票
     */
    TRAIN(EntityConstant.TRAIN, "火车票"),

    /**
     * 档案文件（三大类档案文件）
     */
    ARCHIVE_FILE("archiveFile", "档案文件(三大类档案文件)"),
    /**
     * 档案目录
     */
    ARCHIVE_DIRECTORY("archiveDirectory", "档案目录表"),
    /**
     * 分册鉴定申请
     */
    VOLUME_APPRAISAL_APPLY("volumeAppraisalApply", "分册鉴定申请单"),
    /**
     * 档案鉴定申请关系
     */
    VOLUME_APPRAISAL_RELATION("volumeAppraisalRelation", "档案鉴定申请关系"),
    /**
     * 盘点流程
     */
    INVENTORY_FLOW("inventoryFlow", "盘点流程"),

    /**
     * 盘点过程
     */
    INVENTORY_PROCESS("inventoryProcess", "盘点过程"),

    /**
     * 盘点结果
     */
    INVENTORY_RESULT("inventoryResult", "盘点结果"),

    /**
     * 外包商
     */
    OUTSOURCERS("outsourcers", "外包商"),

    /**
     * 审批操作日志
     */
    APPROVAL_OPERATE_LOG("approvalOperateLog", "审批操作日志"),

    /**
     * 转移流程
     */
    TRANSFER_FLOW("transferFlow", "转移流程"),

    /**
     * 转移操作
     */
    TRANSFER_OPERATION("transferOperation", "转移操作"),

    /**
     * 校验配置
     */
    VALUDATION_RULE_CONFIG("valudationRuleConfig", "校验规则"),
    /**
     * 档案异常信息
     */
    ARCHIVE_EXCEPTION_INFO("archiveExceptionInfo", "档案异常信息");

    /**
     * Drawn from EntityConstant where a matching name exists; otherwise written as a literal.
     */
    private final String value;

    /**
     * Chinese label, read only through getName.
     */
    private final String name;

    /**
     * Scans in declaration order and returns the first constant whose value equals the argument;
     * for example, 'ticketTrain' gives TRAIN and 'volume' gives VOLUME. A null or unknown string
     * makes Optional.get throw NoSuchElementException.
     */
    public static EntityEnum fromValue(final String value) {
        return Arrays.stream(values()).filter(t -> t.getValue().equals(value)).findFirst().get();
    }

    EntityEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * ArchivesTypeEnum.fromTicketClass also matches this value against OriginalTicket class names,
     * where case is ignored, unlike fromValue.
     */
    @Override
    public String getValue() {
        return value;
    }

    /**
     * Returns the Chinese label; unlike the value, no method here resolves a constant from it.
     */
    public String getName() {
        return name;
    }
}
