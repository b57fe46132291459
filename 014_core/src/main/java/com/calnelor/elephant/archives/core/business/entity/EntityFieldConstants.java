/*
 * Collects the string names used for OQS records, in four forms. Plain snake_case column names
 * cover ids, tenant, company, organization, status, exception, borrow, material and sensitivity
 * fields. Relation lookup paths take the form relationName.id. A few dotted paths reach a field
 * other than id through a relation, and a few bare relation names carry no suffix. Each constant
 * is a compile-time String that Java inlines into the classes that use it, so changing a value
 * needs those callers recompiled. The class keeps no state and cannot be instantiated.
 */
package com.calnelor.elephant.archives.core.business.entity;

/**
 * Oqs字段名
 */
public final class EntityFieldConstants {

    /**
     * Private so no other class can call it; throwing also stops construction through reflection
     * or from inside the class itself.
     */
    private EntityFieldConstants(){
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Unlike the other constants this is a prefix ending in an underscore rather than a complete
     * field or relation name, so a full key exists only after something is appended, e.g. "file_"
     * plus 42 gives "file_42".
     */
    public static final String REDIS_FILE_PRE_KEY = "file_";

    /**
     * 分页码
     */
    public static final String FIELD_PAGE_CODE = "page_code";
    /**
     * 默认的id字段名
     */
    public static final String FIELD_ID = "id";

    /**
     * 档案目录id
     */
    public static final String FIELD_DIRECTORY_ID = "directory_id";

    /**
     * 档案目录名称
     */
    public static final String FIELD_DIRECTORY_NAME = "directory_name";

    /**
     * volumeId
     */
    public static final String FIELD_VOLUME_ID = "volume_id";

    /**
     * ticketId
     */
    public static final String FIELD_TICKET_ID = "ticket_id";
    /**
     * 顶层平台
     */
    public static final String FIELD_TENANT = "tenant";
    /**
     * 顶层平台id
     */
    public static final String FIELD_TENANT_ID = "tenant_id";
    /**
     * 顶层平台code
     */
    public static final String FIELD_TENANT_CODE = "tenant_code";

    /**
     * 公司id
     */
    public static final String FIELD_COMPANY_ID = "company_id";

    /**
     * 公司code
     */
    public static final String FIELD_COMPANY_CODE = "company_code";

    /**
     * 公司名称
     */
    public static final String FIELD_COMPANY_NAME = "company_name";

    /**
     * 业务类型
     */
    public static final String FIELD_BUSINESS_TYPE = "business_type";

    /**
     * 更新时间
     */
    public static final String FIELD_UPDATE_TIME = "update_time";

    /**
     * 业务组织ID
     */
    public static final String FIELD_ORG_ID = "org_id";

    /**
     * 业务组织
     */
    public static final String FIELD_ORG_CODE = "org_code";

    /**
     * 托管形式
     */
    public static final String FIELD_CUSTODY_FORM_TYPE = "custody_form_type";
    /**
     * 数据对象类型
     */
    public static final String FIELD_DATA_OBJECT_TYPE = "data_object_type";

    /**
     * 档案类型ID
     */
    public static final String FIELD_ARCHIVE_TYPE_ID = "archive_type_id";

    /**
     * 异常标识
     */
    public static final String FILED_EXCEPTION_FLAG = "exception_flag";
    /**
     * 异常明细
     */
    public static final String FILED_EXCEPTION_INFO = "exception_info";
    /**
     * 异常类型
     */
    public static final String FILED_EXCEPTION_TYPE = "exception_type";
    /**
     * 电子档案状态
     */
    public static final String FILED_ELEC_ARCHIVE_STATUS = "elec_archive_status";
    /**
     * 纸质档案状态
     */
    public static final String FILED_PAPER_ARCHIVE_STATUS = "paper_archive_status";
    /**
     * 档案状态
     */
    public static final String FILED_STATUS = "status";

    /**
     * 图片地址
     */
    public static final String FIELD_IMAGE_URL = "img_url";
    /**
     * 借阅状态（电子）
     */
    public static final String FIELD_BORROW_STATUS = "borrow_status";
    /**
     * 借阅状态（借阅）
     */
    public static final String FIELD_BORROW_SITUATION = "borrow_situation";
    /**
     * 借阅状态（纸质）
     */
    public static final String FIELD_PAPER_BORROW_STATUS = "paper_borrow_status";
    /**
     * 借阅状态（纸质借阅）
     */
    public static final String FIELD_PAPER_BORROW_SITUATION = "paper_borrow_situation";
    /**
     * 借阅id
     */
    public static final String FIELD_BORROW_ID = "borrow_id";
    /**
     * 资料状态
     */
    public static final String FIELD_MATERIAL_STATUS = "material_status";
    /**
     * 资料借阅状态
     */
    public static final String FIELD_MATERIAL_SITUATION = "material_situation";
    /**
     * 敏感状态
     */
    public static final String FIELD_SENSITIVE_SITUATION = "sensitive_situation";
    /**
     * 敏感数据标识
     */
    public static final String FIELD_SENSITIVE_FLAG = "sensitive_flag";
    /**
     * 分拣检查状态
     */
    public static final String FIELD_SORTING_STATUS = "sorting_status";

    //-------relation.begin-----------------
    /**
     * 借阅申请与借阅资源关系
     */
    public static final String RELATION_APPLY_BORROW_RESOURCE = "applyBorrowResource.id";

    /**
     * 卷与评估申请关系
     */
    public static final String RELATION_VOLUME_APPLY_APPRAISAL = "volumeApplyAppraisalRelation.id";

    /**
     * 卷与会计凭证关系
     */
    public static final String RELATION_VOLUME_VOUCHER = "accountVoucherVolume.id";

    /**
     * 卷评估关系
     */
    public static final String RELATION_VOLUME_APPRAISAL = "volumeAppraisalRelation.id";
    /**
     * 卷的借阅关系
     */
    public static final String RELATION_VOLUME_BORROW_RESOURCE = "volumeBorrowResource.id";

    /**
     * 原始票据借阅
     */
    public static final String RELATION_ORIGINAL_BILL_BORROW_RESOURCE = "originalBillBorrowResource.id";

    /**
     * 借阅申请审批
     */
    public static final String RELATION_BORROW_EXAMINE_RESOURCE = "borrowApplyExamine.id";

    /**
     * 信息附件借阅
     */
    public static final String RELATION_ATTACHMENT_BORROW_RESOURCE = "attachmentBorrowResource.id";

    /**
     * 原始凭证借阅
     */
    public static final String RELATION_ORIGINAL_TICKET_BORROW_RESOURCE = "originalTicketBorrowResource.id";

    /**
     * 记账凭证借阅
     */
    public static final String RELATION_ACCOUNT_VOUCHER_BORROW_RESOURCE = "accountVoucherBorrowResource.id";
    /**
     * 卷与库房
     */
    public static final String RELATION_VOLUME_WAREHOUSE = "volumeWarehouse.id";
    /**
     * Same relation name as RELATION_VOLUME_WAREHOUSE without the ".id" suffix, so it addresses
     * the relation itself rather than the id reached through it; the two strings must change
     * together.
     */
    public static final String RELATION_VOLUME_WAREHOUSE_KEY = "volumeWarehouse";
    /**
     * 卷与库位
     */
    public static final String RELATION_VOLUME_LOCATION = "volumeLocation.id";
    /**
     * Bare relation name matching RELATION_VOLUME_LOCATION without ".id"; keep both spellings in
     * step.
     */
    public static final String RELATION_VOLUME_LOCATION_KEY = "volumeLocation";
    /**
     * 会计凭证关联信息
     */
    public static final String RELATION_INDEX_VOUCHER_RESOURCE = "voucherResource.id";
    /**
     * Reaches volume_id through the voucherResource relation instead of its id. The part before
     * the dot must match RELATION_INDEX_VOUCHER_RESOURCE_RELATION and
     * RELATION_INDEX_VOUCHER_RESOURCE.
     */
    public static final String RELATION_INDEX_VOUCHER_VOLUME_ID = "voucherResource.volume_id";
    /**
     * Reaches volume_no through the same voucherResource relation, so it shares the relation-name
     * rule of the line above.
     */
    public static final String RELATION_INDEX_VOUCHER_VOLUME_NO = "voucherResource.volume_no";
    /**
     * 票据关联信息
     */
    public static final String RELATION_INDEX_BILL_RESOURCE = "billResource.id";
    /**
     * 原始票据关联信息
     */
    public static final String RELATION_INDEX_TICKET_RESOURCE = "ticketResource.id";
    /**
     * 信息附件关联信息
     */
    public static final String RELATION_INDEX_ATTACHEMENT_RESOURCE = "attachementResource.id";
    /**
     * 财务凭证关联信息
     */
    public static final String RELATION_INDEX_ACCOUNT_VOUCHER_RESOURCE = "accountVoucherResource.id";
    /**
     * 财务凭证关联信息
     */
    public static final String RELATION_INDEX_ACCOUNT_VOUCHER_RESOURCE_RELATION = "accountVoucherResource";
    /**
     * 原始票证关联关系
     */
    public static final String RELATION_INDEX_TICKET_RESOURCE_RELATION = "ticketResource";
    /**
     * 会计凭证关联信息关联关系
     */
    public static final String RELATION_INDEX_VOUCHER_RESOURCE_RELATION = "voucherResource";
    /**
     * 卷与档案类型的关系
     */
    public static final String RELATION_INDEX_VOLUME_ARCHIVE_TYPE_RESOURCE = "volumeArchiveType.id";

    /**
     * 卷与盘点记录的关系
     */
    public static final String RELATION_INDEX_INVENTORY_VOLUME_RESOURCE = "inventoryRecordVolume.id";

    /**
     * 卷与移交流程的关系
     */
    public static final String RELATION_INDEX_TRANSFER_VOLUME_RESOURCE = "transferFlowOtoVolume.id";

    /**
     * 卷与档案目录关系
     */
    public static final String RELATION_INDEX_VOLUME_ARCHIVE_DIRECTORY = "volumeArchiveDirectory.id";
    /**
     * 基础档案与档案目录关系
     */
    public static final String RELATION_VOUCHER_ARCHIVE_DIRECTORY = "voucherArchiveDirectory.id";

    /**
     * 基础凭证档案
     */
    public static final String RELATION_EXPAND_OTO_BASE_VOUCHER = "baseVoucherOtoExpand.id";
    /**
     * 原始票据档案
     */
    public static final String RELATION_EXPAND_OTO_ORIGINAL_BILL = "originalBillOtoExpand.id";
    /**
     * 原始票证档案
     */
    public static final String RELATION_EXPAND_OTO_ORIGINAL_TICKET = "originalTicketOtoExpand.id";
    /**
     * 信息附件档案
     */
    public static final String RELATION_EXPAND_OTO_ATTACHEMENT = "attachementOtoExpand.id";

    //--------------------------------------relation.end-----------------------------------------

    /**
     * 托管类型
     */
    public static final String RELATION_CUSTODY_FORM_TYPE_ID = "custodyFormType.id";
    /**
     * 核算资料字段
     */
    public static final String ACCOUNT_DATA_TYPE_ID = "account_data_type_id";
    /**
     * Plain snake_case column names without the FIELD_ prefix, grouped with ACCOUNT_DATA_TYPE_ID;
     * despite sitting after the relation section they contain no dot and are not relation paths.
     */
    public static final String ACCOUNT_DATA_TYPE_NO = "account_data_type_no";
    public static final String ACCOUNT_DATA_TYPE_NAME = "account_data_type_name";
}
