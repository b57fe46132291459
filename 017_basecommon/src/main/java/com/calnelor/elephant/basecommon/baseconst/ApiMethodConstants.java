package com.calnelor.elephant.basecommon.baseconst;

/**
 * 接口方法常量类
 */
public interface ApiMethodConstants {

    /**保存文件*/
    String SAVE_FILE = "saveFile";
    /**保存审计文件*/
    String SAVE_AUDIT_FILE = "saveAuditFile";
    /**发票回传*/
    String BACK_TICKET = "backTicket";
    /**保存单据数据*/
    String SAVE_BILL_DATA = "saveBillData";
    /**接收单据数据*/
    String RECEIVE_BILL_DATA = "receiveBillData";
    /**更新单据状态*/
    String UPDATE_BILL_STATUS = "updateBillStatus";
    /**获取影像url*/
    String GET_IMAGE_URL = "getImageUrl";
    /**批量更新单据状态*/
    String BATCH_UPDATE_BILL_STATUS = "batchUpdateBillStatus";
    /**更新发票状态*/
    String UPDATE_TICKET_STATUS = "updateTicketStatus";
    /**内部更新发票状态*/
    String IN_UPDATE_TICKET_STATUS = "inUpdateTicketStatus";
    /**触发drools*/
    String DROOLS_FIRE = "droolsFire";
    /**向uas请求用户信息*/
    String GET_USER_INFO_REQUEST = "getUserInfoRequest";
    /**向uas请求用户id*/
    String GET_USER_ID_REQUEST = "getUserIdRequest";
    /**发送验真请求*/
    String SEND_VERIFY_REQUEST = "sendVerifyRequest";
    /**发送验真请求1*/
    String SEND_VERIFY_REQUEST1 = "sendVerifyRequest1";
    /**获取验真结果1*/
    String GET_VERIFY_RESULT1 = "getVerifyResult1";
    /**获取验真结果*/
    String GET_VERIFY_RESULT = "getVerifyResult";
    /**检查发票是否在黑名单*/
    String CHECK_BLACK_LIST = "checkBlacklist";
    /**税务获取黑名单*/
    String CHECK_BLACK_LIST_TAX = "checkBlacklistTax";
    /**检查发票是否在敏感词*/
    String CHECK_SENSITIVE_WORD = "checkSensitiveWord";
    /**获取税局敏感词*/
    String CHECK_SENSITIVE_WORD_TAX = "checkSensitiveWordTax";
    /**检查发票法人与销售方认证是否一致*/
    String CHECK_LEGAL_PERSON = "checkLegalPerson";
    /**获取税局法人与销售方名称*/
    String CHECK_LEGAL_PERSON_TAX_NAME = "checkLegalPersonTaxName";
    /**同步发票数据和发票图像信息到SAP*/
    String SYNC_TICKET_INFO_FOR_SAP = "syncTicketInfoForSAP";
    /**同步单据发票信息到SAP*/
    String SYNC_BILL_INVOICE_FOR_SAP = "syncBillInvoiceForSAP";
    /**影像异常回传EPM*/
    String ORIG_BACK_EPM_HANDLE_RESULT = "origBackEpmHandleResult";
    /**影像异常回传MK*/
    String ORIG_BACK_MK_HANDLE_RESULT = "origBackMkHandleResult";
    /**影像同步影像上传信息*/
    String SYNC_IMAGE_UPLOAD_INFO = "syncImageUploadInfo";
    /**影像同步影像删除信息*/
    String SYNC_IMAGE_DELETE_INFO = "syncImageDeleteInfo";
    /**影像同步影像修改信息*/
    String SYNC_IMAGE_MODIFY_INFO = "syncImageModifyInfo";
    /**影像同步原件返回信息*/
    String SYNC_ORIGINAL_BACK_INFO = "syncOriginalBackInfo";
    /**同步费用影像url*/
    String SYNC_IMAGE_URL_EXPENSE = "syncImageUrlExpense";
    /**同步单据发票信息到SAP*/
    String SYNC_BILL_TICKET_INFO_SAP = "syncBillTicketInfoForSAP";
    /**影像同步扫描状态到EPM*/
    String SYNC_BILL_IMAGE_INFO_EPM = "syncBillImageInfoForEPM";
    /**同步采集数据到购买方*/
    String SYNC_TICKET_IMAGE_FOR_PURCHASER = "syncTicketImageForPurchaser";
    /**发送OCR*/
    String SEND_OCR = "sendOCR";
    /**获取OCR*/
    String GET_OCR = "getOCR";
    /**发送消息*/
    String SEND_MESSAGE = "sendMessage";
    /**获取用户id列表*/
    String GET_USERS_IDS = "getUserIds";
    /**获取单个机构信息*/
    String GET_SYS_ORG_INFO = "getSysOrgInfo";
    /**获取机构id列表*/
    String GET_SYS_ORG_IDS = "getSysOrgIds";
    /**获取机构公司识别号*/
    String GET_COMPANY_NO = "getCompanyNo";
    /**获取机构列表*/
    String GET_ORGS = "getOrgs";
    /**基础回传处理结果*/
    String TICKET_BACK_RESULT = "ticketBackResult";
    /**pdf/ofd转图片 url*/
    String COVERT_FILE = "covertFile";
    /**pdf转版式文件*/
    String PDF_TRAN_FORM = "pdfTranForm";
    /**ofd转版式文件*/
    String OFD_TRAN_FORM = "ofdTranForm";
    /**获取中央用户信息*/
    String GET_CENTRAL_USER = "getCentralUser";
    /**根据企业识别号获取单位信息*/
    String GET_SUPPLIER_DATA = "getSupplierData";
    /**检查销售方购方是否存在关联关系*/
    String CHECK_RELATION = "checkRelation";
    /**根据销售方名称获取公司识别号*/
    String GET_SELLER_COMPANY_NO = "getSellerCompanyNo";
    /**判断购方是否是多个识别号多个发票类型*/
    String CHECK_PURCHASER_BILL_TYPR = "checkPurchaserBillType";
    /**更新图像url*/
    String UPDATE_IMAGE_URL = "updateImageUrl";
    /**保存新的发票关联的影像数据*/
    String SAVE_TICKET_INVOICE = "saveTicketInvoice";
    /**校验查当前用户是否有查看该租户的权限*/
    String CHECK_CURRENT_USER_ORG = "checkCurrentUserOrg";
    /**获取当前用户可查看租户ids*/
    String GET_CURRENT_USER_ORG_IDS = "getCurrentUserOrgIds";
    /**获取销货清单附属信息*/
    String GET_SALESBILL_INFO = "getSalesbillInfo";
    /**校验销货清单*/
    String CHECK_SALESBILL = "checkSalesbill";
    /**获取人员其他信息*/
    String GET_USERS_EXTRA_INFO = "getUsersExtraInfo";
    /**获取发票信息回传至MK*/
    String SAVE_MK_TICKET_DATA = "saveMkTicketData";
    /**获取发票信息回传至EPM*/
    String SAVE_EPM_ELECTRIC_TICKET_DATA = "saveEpmElectricTicketData";
    /** 向uas请求租户详情 */
    String GET_TENANT_DETAIL_REQUEST = "getTenantDetail";
    /** 企业名称变更查询 **/
    String GET_COMPANY_NAME_HISTORY = "getCompanyNameHistory";
    /** 校验变更前后企业名称 **/
    String CHECK_COMPANY_NAME_FOR_NEW_OLD = "checkCompanyNameForNewOld";
    /**向中心发送电票验真请求路径**/
    String INVOICE_VERIFY_REQUEST = "invoiceVerifyRequest";
    /**向中心发送机票验真请求路径**/
    String FLIGHT_VERIFY_REQUEST = "flightVerifyRequest";
    /**向中心发送OFD发票验真请求路径**/
    String OFD_VERIFY_REQUEST = "ofdVerifyRequest";
    /**向中心发送电票结果获取路径**/
    String GET_INVOICE_VERIFY_RESULT = "getInvoiceVerifyResult";
    /**向中心发送机票结果获取路径**/
    String GET_FLIGHT_VERIFY_RESULT = "getFlightVerifyResult";
    /**向中心发送OFD发票结果获取路径**/
    String GET_OFD_VERIFY_RESULT = "getOfdVerifyResult";

}
