/*
 * Holds, for each image service entity, its entity code and typed constants for the field codes
 * that other code names directly. Each nested interface groups one entity: a static code() returns
 * its camelCase entity code, and each constant pairs a Java type with a snake_case field code,
 * matching the keys the entity classes use in their store maps. Nothing here holds state beyond
 * the constants, which are created once, when their nested interface is first initialized.
 * Entities listed with only code() expose no field constants here.
 */
package com.calnelor.ultraman.app.imageservicesaas.metadata.meta;

import com.calnelor.ultraman.bocp.gen.typed.TypedField;

/** Generated metadata of the image service entities: entity codes and their field codes. */
public interface EntityMeta {
    /**
     * Static interface methods are not inherited, so code() must be called on the nested interface
     * itself, as EntityMeta.AccountBill.code(); a class implementing the interface does not expose
     * it.
     */
    interface AccountBill {
        static String code() { return "accountBill"; }
    }
    /**
     * This entity has no field constants, so only its code is available from here.
     */
    interface BackLog {
        static String code() { return "backLog"; }
    }
    /**
     * Constants declared in an interface are implicitly public, static and final, so BaseBill.ID
     * is a single shared instance that can be reached without any object.
     */
    interface BaseBill {
        static String code() { return "baseBill"; }
        /**
         * Money amounts use BigDecimal as the type argument, unlike the id and count fields, which
         * use Long.
         */
        TypedField<java.math.BigDecimal> BILL_AMOUNT_WITH_TAX = new TypedField<>(java.math.BigDecimal.class, "bill_amount_with_tax");
        TypedField<String> BILL_DATA_STATUS = new TypedField<>(String.class, "bill_data_status");
        TypedField<String> CALCULATE_STATUS = new TypedField<>(String.class, "calculate_status");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<Long> IMAGE_COUNT = new TypedField<>(Long.class, "image_count");
        TypedField<String> MAIN_BILL_DATA_STATUS = new TypedField<>(String.class, "main_bill_data_status");
        TypedField<String> RECEIVE_STATUS = new TypedField<>(String.class, "receive_status");
        TypedField<String> SELLER_NAME = new TypedField<>(String.class, "seller_name");
        TypedField<String> SELLER_TAX_NO = new TypedField<>(String.class, "seller_tax_no");
    }
    /**
     * status and used are both typed String, not Boolean, so checks against them are string
     * comparisons.
     */
    interface BatchNumberRule {
        static String code() { return "batchNumberRule"; }
        TypedField<String> STATUS = new TypedField<>(String.class, "status");
        TypedField<String> USED = new TypedField<>(String.class, "used");
    }
    interface BillTicketReuse {
        static String code() { return "billTicketReuse"; }
    }
    /**
     * CREATE_TIME here and in CompareImage, TaskQueue and Ticket uses the same field code,
     * create_time, but each is a separate constant; constants of the same name in different nested
     * interfaces do not clash.
     */
    interface BusinessLog {
        static String code() { return "businessLog"; }
        TypedField<String> BUSINESS_CODE = new TypedField<>(String.class, "business_code");
        TypedField<Long> BUSINESS_ID = new TypedField<>(Long.class, "business_id");
        TypedField<java.time.LocalDateTime> CREATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "create_time");
    }
    interface CompareBaseBill {
        static String code() { return "compareBaseBill"; }
    }
    /**
     * CompareImage repeats field codes that Image also declares, such as bill_code, image_type and
     * tenant_id; each copy is its own constant, bound to its entity by the enclosing interface.
     */
    interface CompareImage {
        static String code() { return "compareImage"; }
        TypedField<String> BILL_CODE = new TypedField<>(String.class, "bill_code");
        TypedField<java.time.LocalDateTime> CREATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "create_time");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<String> IMAGE_TYPE = new TypedField<>(String.class, "image_type");
        TypedField<String> REC_STATUS = new TypedField<>(String.class, "rec_status");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
    }
    interface CompareTicket {
        static String code() { return "compareTicket"; }
    }
    interface CompareTicketAttachment {
        static String code() { return "compareTicketAttachment"; }
    }
    interface CompareTicketInvoice {
        static String code() { return "compareTicketInvoice"; }
    }
    interface CompareTicketSalesList {
        static String code() { return "compareTicketSalesList"; }
    }
    /**
     * All three settings are typed String, so flags such as is_check_n_vat_permission are text
     * values, not booleans.
     */
    interface ConfigSettings {
        static String code() { return "configSettings"; }
        TypedField<String> IS_CHECK_N_VAT_PERMISSION = new TypedField<>(String.class, "is_check_n_vat_permission");
        TypedField<String> IS_MULTIPURPOSE_TICKET = new TypedField<>(String.class, "is_multipurpose_ticket");
        TypedField<String> MULTIPURPOSE_TICKET_MODEL = new TypedField<>(String.class, "multipurpose_ticket_model");
    }
    interface ExpensesBill {
        static String code() { return "expensesBill"; }
    }
    /**
     * Image constants run in string order of their names, which is why EXT10 sits between EXT1 and
     * EXT2.
     */
    interface Image {
        static String code() { return "image"; }
        TypedField<String> BATCH_NO = new TypedField<>(String.class, "batch_no");
        TypedField<String> BILL_CODE = new TypedField<>(String.class, "bill_code");
        TypedField<String> BILL_ENTITY_CODE = new TypedField<>(String.class, "bill_entity_code");
        TypedField<String> CREATE_USER_CODE = new TypedField<>(String.class, "create_user_code");
        /**
         * The creator is identified in three ways, by code, numeric id and name, and each has its
         * own field code.
         */
        TypedField<Long> CREATE_USER_ID = new TypedField<>(Long.class, "create_user_id");
        TypedField<String> CREATE_USER_NAME = new TypedField<>(String.class, "create_user_name");
        TypedField<String> EXT1 = new TypedField<>(String.class, "ext1");
        TypedField<String> EXT10 = new TypedField<>(String.class, "ext10");
        TypedField<String> EXT2 = new TypedField<>(String.class, "ext2");
        TypedField<String> EXT3 = new TypedField<>(String.class, "ext3");
        TypedField<String> EXT4 = new TypedField<>(String.class, "ext4");
        TypedField<String> EXT5 = new TypedField<>(String.class, "ext5");
        TypedField<String> EXT6 = new TypedField<>(String.class, "ext6");
        TypedField<String> EXT7 = new TypedField<>(String.class, "ext7");
        TypedField<String> EXT8 = new TypedField<>(String.class, "ext8");
        TypedField<String> EXT9 = new TypedField<>(String.class, "ext9");
        /**
         * Every ID constant in this file is typed Long, matching the Long id fields of the entity
         * classes.
         */
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<String> IMAGE_SOURCE = new TypedField<>(String.class, "image_source");
        TypedField<String> IMAGE_TYPE = new TypedField<>(String.class, "image_type");
        TypedField<String> IS_PUBLIC = new TypedField<>(String.class, "is_public");
        TypedField<String> REQUIRE_OCR_FLAG = new TypedField<>(String.class, "require_ocr_flag");
        TypedField<String> SELLER_TAX_NO = new TypedField<>(String.class, "seller_tax_no");
        TypedField<String> SERIAL_NUMBER = new TypedField<>(String.class, "serial_number");
        TypedField<String> TENANT_CODE = new TypedField<>(String.class, "tenant_code");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
        TypedField<String> TICKET_CODE = new TypedField<>(String.class, "ticket_code");
    }
    /**
     * ImageCopy names a parent image id and a tenant id alongside its own id, all typed Long.
     */
    interface ImageCopy {
        static String code() { return "imageCopy"; }
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<Long> PARENT_IMAGE_ID = new TypedField<>(Long.class, "parent_image_id");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
    }
    /**
     * Transformation state is spread over three String fields: a flag, a status and a result code.
     */
    interface ImageFile {
        static String code() { return "imageFile"; }
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<String> IS_TRANSFORM = new TypedField<>(String.class, "is_transform");
        TypedField<String> TRANSFORM_RESULT_CODE = new TypedField<>(String.class, "transform_result_code");
        TypedField<String> TRANSFORM_STATUS = new TypedField<>(String.class, "transform_status");
    }
    interface ReceiveFiles {
        static String code() { return "receiveFiles"; }
    }
    /**
     * TaskQueue identifies a queued item by task_id, target_id and task_type, with tenant_id and
     * create_time beside them; the TaskHistory entity class carries only id and task_type.
     */
    interface TaskQueue {
        static String code() { return "taskQueue"; }
        TypedField<java.time.LocalDateTime> CREATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "create_time");
        TypedField<Long> TARGET_ID = new TypedField<>(Long.class, "target_id");
        TypedField<Long> TASK_ID = new TypedField<>(Long.class, "task_id");
        TypedField<String> TASK_TYPE = new TypedField<>(String.class, "task_type");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
    }
    /**
     * Ticket is the widest entity here. Its constants are mostly in string order, but
     * CHECK_TASK_ID comes first, ahead of AMOUNT_WITH_TAX, so the order is not a rule to rely on.
     */
    interface Ticket {
        static String code() { return "ticket"; }
        /**
         * check_task_id is typed String, even though other id-like fields here, such as IMAGE_ID
         * and ORG_ID, are Long.
         */
        TypedField<String> CHECK_TASK_ID = new TypedField<>(String.class, "check_task_id");
        TypedField<java.math.BigDecimal> AMOUNT_WITH_TAX = new TypedField<>(java.math.BigDecimal.class, "amount_with_tax");
        TypedField<java.math.BigDecimal> BALANCE_AMOUNT = new TypedField<>(java.math.BigDecimal.class, "balance_amount");
        TypedField<String> BILL_CODE = new TypedField<>(String.class, "bill_code");
        TypedField<String> BILL_ENTITY_CODE = new TypedField<>(String.class, "bill_entity_code");
        TypedField<String> BILL_TYPE_CODE = new TypedField<>(String.class, "bill_type_code");
        TypedField<String> CHECK_REMARK = new TypedField<>(String.class, "check_remark");
        /**
         * CHECK_RESPONSE_TIME and SCAN_TIME, like CREATE_TIME, are typed LocalDateTime rather than
         * a numeric timestamp.
         */
        TypedField<java.time.LocalDateTime> CHECK_RESPONSE_TIME = new TypedField<>(java.time.LocalDateTime.class, "check_response_time");
        TypedField<String> CHECK_SIGN_STATUS = new TypedField<>(String.class, "check_sign_status");
        TypedField<String> CHECK_SOLUTION = new TypedField<>(String.class, "check_solution");
        TypedField<String> CHECK_STATUS = new TypedField<>(String.class, "check_status");
        TypedField<String> COMMIT_STATUS = new TypedField<>(String.class, "commit_status");
        TypedField<String> COPY_FLAG = new TypedField<>(String.class, "copy_flag");
        TypedField<java.time.LocalDateTime> CREATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "create_time");
        TypedField<String> CREATE_USER_CODE = new TypedField<>(String.class, "create_user_code");
        TypedField<String> CUSTOM_REGION = new TypedField<>(String.class, "custom_region");
        TypedField<String> EXCEPTION_KEY = new TypedField<>(String.class, "exception_key");
        TypedField<String> EXT1 = new TypedField<>(String.class, "ext1");
        TypedField<String> EXT10 = new TypedField<>(String.class, "ext10");
        TypedField<String> EXT2 = new TypedField<>(String.class, "ext2");
        TypedField<String> EXT3 = new TypedField<>(String.class, "ext3");
        TypedField<String> EXT4 = new TypedField<>(String.class, "ext4");
        TypedField<String> EXT5 = new TypedField<>(String.class, "ext5");
        TypedField<String> EXT6 = new TypedField<>(String.class, "ext6");
        TypedField<String> EXT7 = new TypedField<>(String.class, "ext7");
        TypedField<String> EXT8 = new TypedField<>(String.class, "ext8");
        TypedField<String> EXT9 = new TypedField<>(String.class, "ext9");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<Long> IMAGE_ID = new TypedField<>(Long.class, "image_id");
        /**
         * The field code keeps the single letters o, t and m as separate underscore-joined parts,
         * so a lookup must use the exact string image_o_t_m_ticket_id.
         */
        TypedField<Long> IMAGE_O_T_M_TICKET_ID = new TypedField<>(Long.class, "image_o_t_m_ticket_id");
        TypedField<String> INVOICE_CODE = new TypedField<>(String.class, "invoice_code");
        /**
         * The _p variants are fields of their own, apart from invoice_code and invoice_no, and
         * nothing here derives them from those.
         */
        TypedField<String> INVOICE_CODE_P = new TypedField<>(String.class, "invoice_code_p");
        TypedField<String> INVOICE_NO = new TypedField<>(String.class, "invoice_no");
        TypedField<String> INVOICE_NO_P = new TypedField<>(String.class, "invoice_no_p");
        TypedField<String> INVOICE_SHEET = new TypedField<>(String.class, "invoice_sheet");
        TypedField<String> INVOICE_TYPE = new TypedField<>(String.class, "invoice_type");
        /**
         * Every is_ flag on Ticket is typed String.
         */
        TypedField<String> IS_CHANGE = new TypedField<>(String.class, "is_change");
        TypedField<String> IS_COVER_TICKET = new TypedField<>(String.class, "is_cover_ticket");
        TypedField<String> IS_EXIST_SHEET = new TypedField<>(String.class, "is_exist_sheet");
        TypedField<String> IS_HOOKED = new TypedField<>(String.class, "is_hooked");
        TypedField<String> IS_PUBLIC = new TypedField<>(String.class, "is_public");
        TypedField<String> IS_REPEAT = new TypedField<>(String.class, "is_repeat");
        TypedField<String> IS_REPLACE = new TypedField<>(String.class, "is_replace");
        TypedField<Long> MAIN_IMAGE_ID = new TypedField<>(Long.class, "main_image_id");
        TypedField<String> ORG_CODE = new TypedField<>(String.class, "org_code");
        TypedField<Long> ORG_ID = new TypedField<>(Long.class, "org_id");
        TypedField<String> ORG_NAME = new TypedField<>(String.class, "org_name");
        TypedField<String> PURCHASER_NAME = new TypedField<>(String.class, "purchaser_name");
        TypedField<String> PURCHASER_TAX_NO = new TypedField<>(String.class, "purchaser_tax_no");
        /**
         * purchaser_tenant_id is a second tenant reference, separate from TENANT_ID and typed Long
         * like it.
         */
        TypedField<Long> PURCHASER_TENANT_ID = new TypedField<>(Long.class, "purchaser_tenant_id");
        TypedField<String> QRCODE = new TypedField<>(String.class, "qrcode");
        TypedField<String> REMARK = new TypedField<>(String.class, "remark");
        TypedField<String> REPEAT_TAG = new TypedField<>(String.class, "repeat_tag");
        TypedField<String> ROOT_REGION = new TypedField<>(String.class, "root_region");
        TypedField<java.time.LocalDateTime> SCAN_TIME = new TypedField<>(java.time.LocalDateTime.class, "scan_time");
        TypedField<Long> SCAN_USER_ID = new TypedField<>(Long.class, "scan_user_id");
        TypedField<String> SCAN_USER_NAME = new TypedField<>(String.class, "scan_user_name");
        TypedField<String> SELLER_NAME = new TypedField<>(String.class, "seller_name");
        TypedField<String> SELLER_TAX_NO = new TypedField<>(String.class, "seller_tax_no");
        TypedField<String> SERIAL_NUMBER = new TypedField<>(String.class, "serial_number");
        TypedField<String> SYSTEM_ORIG = new TypedField<>(String.class, "system_orig");
        TypedField<String> SYSTEM_SOURCE = new TypedField<>(String.class, "system_source");
        TypedField<String> TENANT_CODE = new TypedField<>(String.class, "tenant_code");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
        TypedField<String> TICKET_CHANGE_VALUE = new TypedField<>(String.class, "ticket_change_value");
        TypedField<String> TICKET_CODE = new TypedField<>(String.class, "ticket_code");
        TypedField<String> TICKET_INITIAL_VALUE = new TypedField<>(String.class, "ticket_initial_value");
        /**
         * used_amount is BigDecimal like amount_with_tax and balance_amount, so arithmetic among
         * the three stays in one type.
         */
        TypedField<java.math.BigDecimal> USED_AMOUNT = new TypedField<>(java.math.BigDecimal.class, "used_amount");
        TypedField<String> WARNING_KEY = new TypedField<>(String.class, "warning_key");
    }
    interface TicketAttachment {
        static String code() { return "ticketAttachment"; }
    }
    interface TicketCustomsPayment {
        static String code() { return "ticketCustomsPayment"; }
    }
    /**
     * This TicketInvoice and the entity class TicketInvoice share a simple name, so code that
     * imports both must qualify one of them, for example as EntityMeta.TicketInvoice.
     */
    interface TicketInvoice {
        static String code() { return "ticketInvoice"; }
    }
    /**
     * TicketInvoiceDetail refers to its ticket through ticket_id, which is typed Long like
     * Ticket.ID.
     */
    interface TicketInvoiceDetail {
        static String code() { return "ticketInvoiceDetail"; }
        TypedField<String> GOODS_TAX_NO = new TypedField<>(String.class, "goods_tax_no");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<String> QUANTITY_UNIT = new TypedField<>(String.class, "quantity_unit");
        TypedField<Long> TICKET_ID = new TypedField<>(Long.class, "ticket_id");
    }
    /**
     * These four codes are the same keys that TicketRelation.toOQSMap writes, so renaming one here
     * without the entity, or the other way round, makes them disagree.
     */
    interface TicketRelation {
        static String code() { return "ticketRelation"; }
        TypedField<Long> RELATION_ID = new TypedField<>(Long.class, "relation_id");
        TypedField<String> REL_TAG = new TypedField<>(String.class, "rel_tag");
        TypedField<String> REL_TYPE = new TypedField<>(String.class, "rel_type");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
    }
    interface TicketSalesList {
        static String code() { return "ticketSalesList"; }
    }
    /**
     * The entity class of the same name writes seven keys, but only the entity code is declared
     * here.
     */
    interface TicketSourceFile {
        static String code() { return "ticketSourceFile"; }
    }
    interface TicketUsedCar {
        static String code() { return "ticketUsedCar"; }
    }
    /**
     * Each entity code is its interface name with a lowercase first letter, so TicketVehicle has
     * the code ticketVehicle.
     */
    interface TicketVehicle {
        static String code() { return "ticketVehicle"; }
    }
}
