/*
 * Holds the lower-camel-case entity names that EntityEnum uses as values and that ArchivesTypeEnum
 * joins with suffixes such as 'BorrowResource.id', 'Resource.id' and 'OtoExpand.id' to form id
 * paths, so changing a string here changes every value and path built from it. Some strings
 * overlap or vary: VOUCHER and BASE_VOUCHER are both 'baseVoucher', ATTACHMENT is spelled
 * 'attachement', and VOUCHER_ITEM is 'voucher_item' while EntityEnum.VOUCHER_ITEM writes
 * 'voucherItem' itself. The eight per-kind ticket names all begin with 'ticket', and EntityEnum
 * appends 'Detail' to some of them to name derived entities.
 */
package com.calnelor.elephant.archives.core.business.enums;

/**
 * 对象业务相关的实体名称常量定义
 */

public interface EntityConstant {

    /**
     * 单证
     */
    String TYPE_TICKE = "ticket";

    /**
     * 单据
     */
    String TYPE_BILL = "bill";

    /**
     * 定义化样式
     */
    String CUSTOMIZED_STYLE = "customizedStyle";

    /**
     * 档案目录主表
     */
    String DIRECTORY_MAIN = "directoryMain";

    /**
     * 会计凭证册（会计档案）
     */
    String ACCOUNT_VOLUME = "accountVolume";

    /**
     * 会计凭证
     */
    String ACCOUNT_VOUCHER = "accountVoucher";

    /**
     * 会计凭证共用
     */
    String BASE_VOUCHER = "baseVoucher";

    /**
     * 档案目录表（明细）
     */
    String DIRECTORY = "directory";

    /**
     *  档案管理室
     */
    String WAREHOUSE = "warehouse";

    /**
     * No EntityEnum constant or ArchivesTypeEnum path is built from this name.
     */
    String STORAGE_LOCATION = "storageLocation";

    /**
     *  库位组织
     */
    String LOCATION_ORG = "locationOrg";

    /**
     * 库位
     */
    String LOCATION = "location";

    /**
     *  定制化水印
     */
    String CUSTOMIZED_WATER_MARK = "customizedWaterMark";

    /**
     *  分册
     */
    String VOLUME = "volume";

    /**
     *  附件
     */
    String ATTACHMENT = "attachement";

    /**
     *  原始单据
     */
    String ORIGINAL_BILL = "originalBill";

    /**
     * 凭证（同baseVoucher）
     */
    String VOUCHER = "baseVoucher";

    /**
     *  凭证明细(分录)
     */
    String VOUCHER_ITEM = "voucher_item";

    /**
     *  原始单证
     */
    String ORIGINAL_TICKET = "originalTicket";

    /**
     *  影像
     */
    String ACCOUNT_IMAGE = "image";

    /**
     * 索引
     */
    String RELATION_INDEX = "archiveIndex";

    /**
     *  操作日志
     */
    String OPERATION_LOG = "operationLog";

    /**
     *  拆卷记录
     */
    String UNCOILING_RECORD = "uncoilingRecord";

    /**
     *  提交记录
     */
    String SUBMIT_RECORD = "submitRecord";

    /**
     *  借阅申请信息
     */
    String BORROW_APPLY_INFO = "borrowApplyInfo";

    /**
     *  档案和借阅申请关系表
     */
    String BORROW_RESOURCE = "borrowResource";

    /**
     *  借阅操作日志
     */
    String BORROW_OPERATE_LOG = "borrowOperateLog";

    /**
     *  增值税发票
     */
    String INVOICE = "ticketInvoice";

    /**
     *  通用机打发票
     */
    String MACHINE = "ticketMachine";

    /**
     *  公共汽车票
     */
    String BUS = "ticketBus";

    /**
     *  飞机票
     */
    String PLANE = "ticketPlane";

    /**
     *  定额发票
     */
    String QUOTA = "ticketQuota";

    /**
     *  出租车发票
     */
    String TAXI = "ticketTaxi";

    /**
     *  过路费发票
     */
    String TOLL = "ticketToll";

    /**
     *  火车票
     */
    String TRAIN = "ticketTrain";
}
