/*
 * Groups static TypedField constants, each pairing a Java value type with one snake_case field
 * key, into static nested classes named per entity. Code reaches them without an instance, for
 * example EntityMeta.Volume.VOLUME_NO. Where an entity class of the same name exists in the entity
 * package, the nested class lists a leading run of that class's fields, in the same order and with
 * the same types. Adding or retyping such a field therefore means checking its constant here. The
 * nested names clash with the entity classes, so code that uses both must qualify one.
 */
package com.calnelor.elephantarchives.metadata;

import com.calnelor.ultraman.bocp.gen.typed.TypedField;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Codes and value types of the archives entity model's entities and fields.
 */
public class EntityMeta {

    /**
     * Five codes. RESOURCE_ID is the only Long and CREATE_TIME the only LocalDateTime; the other
     * three are strings.
     */
    public static class ApprovalOperateLog {
        public static final TypedField<String> APPROVAL_STATUS = new TypedField<>(String.class, "approval_status");
        public static final TypedField<LocalDateTime> CREATE_TIME = new TypedField<>(LocalDateTime.class, "create_time");
        public static final TypedField<String> RESOURCE_CODE = new TypedField<>(String.class, "resource_code");
        public static final TypedField<Long> RESOURCE_ID = new TypedField<>(Long.class, "resource_id");
        public static final TypedField<String> TYPE = new TypedField<>(String.class, "type");
    }

    /**
     * COUNT, LEFT_VALUE, LEVEL, PARENT_ID and RIGHT_VALUE all carry Long. USE is the only String
     * code, and its key is the single word "use".
     */
    public static class ArchiveDirectory {
        public static final TypedField<Long> COUNT = new TypedField<>(Long.class, "count");
        public static final TypedField<Long> LEFT_VALUE = new TypedField<>(Long.class, "left_value");
        public static final TypedField<Long> LEVEL = new TypedField<>(Long.class, "level");
        public static final TypedField<Long> PARENT_ID = new TypedField<>(Long.class, "parent_id");
        public static final TypedField<Long> RIGHT_VALUE = new TypedField<>(Long.class, "right_value");
        public static final TypedField<String> USE = new TypedField<>(String.class, "use");
    }

    /**
     * IS_CANCEL is typed String rather than Boolean, so any test against it compares string
     * values.
     */
    public static class ArchiveExceptionInfo {
        public static final TypedField<Long> ENTITY_ID = new TypedField<>(Long.class, "entity_id");
        public static final TypedField<String> IS_CANCEL = new TypedField<>(String.class, "is_cancel");
        public static final TypedField<Long> RULE_ID = new TypedField<>(Long.class, "rule_id");
    }

    /**
     * The ENTITY_ID (Long) and ENTITY_TYPE (String) pair recurs in ArchiveIndex and Image with the
     * same keys and types. ID and SEQUENCE appear only here.
     */
    public static class ArchiveFile {
        public static final TypedField<String> ENCRYPTION_STATUS = new TypedField<>(String.class, "encryption_status");
        public static final TypedField<Long> ENTITY_ID = new TypedField<>(Long.class, "entity_id");
        public static final TypedField<String> ENTITY_TYPE = new TypedField<>(String.class, "entity_type");
        public static final TypedField<String> FILE_URL = new TypedField<>(String.class, "file_url");
        public static final TypedField<Long> ID = new TypedField<>(Long.class, "id");
        public static final TypedField<Long> SEQUENCE = new TypedField<>(Long.class, "sequence");
        public static final TypedField<String> USER_NAME = new TypedField<>(String.class, "user_name");
    }

    /**
     * LEFT_VALUE and RIGHT_VALUE repeat ArchiveDirectory's Long key pair. VOUCHER_ID has the same
     * key and type as VoucherItem.VOUCHER_ID.
     */
    public static class ArchiveIndex {
        public static final TypedField<String> CUSTODY_FORM_TYPE = new TypedField<>(String.class, "custody_form_type");
        public static final TypedField<Long> ENTITY_ID = new TypedField<>(Long.class, "entity_id");
        public static final TypedField<String> ENTITY_TYPE = new TypedField<>(String.class, "entity_type");
        public static final TypedField<String> EXCEPTION_FLAG = new TypedField<>(String.class, "exception_flag");
        public static final TypedField<String> INVOICE_TYPE = new TypedField<>(String.class, "invoice_type");
        public static final TypedField<Long> LEFT_VALUE = new TypedField<>(Long.class, "left_value");
        public static final TypedField<String> MATERIAL_STATUS = new TypedField<>(String.class, "material_status");
        public static final TypedField<Long> RIGHT_VALUE = new TypedField<>(Long.class, "right_value");
        public static final TypedField<Long> VOUCHER_ID = new TypedField<>(Long.class, "voucher_id");
    }

    /**
     * Declares a single Long code, entity_id. ArchiveExceptionInfo, ArchiveFile, ArchiveIndex and
     * Image use the same key.
     */
    public static class ArchiveObjectExpand {
        public static final TypedField<Long> ENTITY_ID = new TypedField<>(Long.class, "entity_id");
    }

    public static class Attachement {
        public static final TypedField<String> ATTACHMENT_NO = new TypedField<>(String.class, "attachment_no");
    }

    /**
     * The largest group here, with twenty-three codes. ACCOUNTING_PERIOD is its only
     * LocalDateTime, the six id codes are Long, and the rest are strings.
     */
    public static class BaseVoucher {
        public static final TypedField<LocalDateTime> ACCOUNTING_PERIOD = new TypedField<>(LocalDateTime.class, "accounting_period");
        /**
         * ACCOUNT_DATA_COUNT is typed String, so summing or ordering values read through it needs
         * parsing first; as text, "12" sorts before "9".
         */
        public static final TypedField<String> ACCOUNT_DATA_COUNT = new TypedField<>(String.class, "account_data_count");
        public static final TypedField<String> ARCHIVE_NO = new TypedField<>(String.class, "archive_no");
        public static final TypedField<Long> ARCHIVE_TYPE_ID = new TypedField<>(Long.class, "archive_type_id");
        public static final TypedField<String> ARCHIVE_TYPE_NAME = new TypedField<>(String.class, "archive_type_name");
        public static final TypedField<String> ARCHIVE_TYPE_NO = new TypedField<>(String.class, "archive_type_no");
        public static final TypedField<String> BUSINESS_TYPE = new TypedField<>(String.class, "business_type");
        public static final TypedField<String> COMPANY_CODE = new TypedField<>(String.class, "company_code");
        public static final TypedField<Long> COMPANY_ID = new TypedField<>(Long.class, "company_id");
        public static final TypedField<String> COMPANY_NAME = new TypedField<>(String.class, "company_name");
        public static final TypedField<String> COMPANY_TAX_NO = new TypedField<>(String.class, "company_tax_no");
        public static final TypedField<String> CUSTODY_FORM_TYPE = new TypedField<>(String.class, "custody_form_type");
        public static final TypedField<Long> ID = new TypedField<>(Long.class, "id");
        public static final TypedField<String> INDEX_STATUS = new TypedField<>(String.class, "index_status");
        public static final TypedField<String> MATERIAL_SITUATION = new TypedField<>(String.class, "material_situation");
        public static final TypedField<String> ORG_CODE = new TypedField<>(String.class, "org_code");
        public static final TypedField<Long> ORG_ID = new TypedField<>(Long.class, "org_id");
        public static final TypedField<String> SENSITIVE_SITUATION = new TypedField<>(String.class, "sensitive_situation");
        public static final TypedField<String> STATUS = new TypedField<>(String.class, "status");
        public static final TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
        public static final TypedField<String> TYPE = new TypedField<>(String.class, "type");
        /**
         * VOLUME_ID is Long, the same type as Volume.ID, so the two values compare without
         * conversion.
         */
        public static final TypedField<Long> VOLUME_ID = new TypedField<>(Long.class, "volume_id");
        public static final TypedField<String> VOUCHER_NO = new TypedField<>(String.class, "voucher_no");
    }

    /**
     * TENANT_ID is the only Long code here. BI_SWITCH, DOWNLOAD_FLAG and the other codes are
     * strings.
     */
    public static class ConfigAccountDataType {
        public static final TypedField<String> BI_SWITCH = new TypedField<>(String.class, "bi_switch");
        public static final TypedField<String> BUSINESS_TYPE = new TypedField<>(String.class, "business_type");
        public static final TypedField<String> CONCRETE_OBJECT_PROPERTY = new TypedField<>(String.class, "concrete_object_property");
        public static final TypedField<String> CONCRETE_OBJECT_TYPE = new TypedField<>(String.class, "concrete_object_type");
        public static final TypedField<String> CUSTODY_FORM_TYPE = new TypedField<>(String.class, "custody_form_type");
        public static final TypedField<String> DOWNLOAD_FLAG = new TypedField<>(String.class, "download_flag");
        public static final TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
        public static final TypedField<String> TYPE_NO = new TypedField<>(String.class, "type_no");
    }

    /**
     * Covers the entity ConfigArchivesType's first six fields, from expSubmitFlag to typeNo.
     * TENANT and TENANT_ID are two distinct Long keys.
     */
    public static class ConfigArchivesType {
        public static final TypedField<String> EXP_SUBMIT_FLAG = new TypedField<>(String.class, "exp_submit_flag");
        public static final TypedField<Long> TENANT = new TypedField<>(Long.class, "tenant");
        public static final TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
        public static final TypedField<Long> TERM = new TypedField<>(Long.class, "term");
        public static final TypedField<String> TYPE_NAME = new TypedField<>(String.class, "type_name");
        public static final TypedField<String> TYPE_NO = new TypedField<>(String.class, "type_no");
    }

    public static class Image {
        public static final TypedField<Long> ENTITY_ID = new TypedField<>(Long.class, "entity_id");
        public static final TypedField<String> ENTITY_TYPE = new TypedField<>(String.class, "entity_type");
    }

    /**
     * Holds only workflow_no. InventoryProcess and TransferOperation declare the same key with the
     * same String type.
     */
    public static class InventoryFlow {
        public static final TypedField<String> WORKFLOW_NO = new TypedField<>(String.class, "workflow_no");
    }

    /**
     * VOLUME_NO matches Volume.VOLUME_NO and TransferOperation.VOLUME_NO in both key and type.
     */
    public static class InventoryProcess {
        public static final TypedField<Long> LOCATION_ID = new TypedField<>(Long.class, "location_id");
        public static final TypedField<String> TYPE = new TypedField<>(String.class, "type");
        public static final TypedField<String> VOLUME_NO = new TypedField<>(String.class, "volume_no");
        public static final TypedField<String> WORKFLOW_NO = new TypedField<>(String.class, "workflow_no");
    }

    /**
     * Covers the entity Location's first six fields, so its barcodeVarchar and status fields have
     * no code here. COL and ROW are Long, like the entity's col and row fields.
     */
    public static class Location {
        public static final TypedField<String> AREA = new TypedField<>(String.class, "area");
        public static final TypedField<String> CABINET_NO = new TypedField<>(String.class, "cabinet_no");
        public static final TypedField<Long> COL = new TypedField<>(Long.class, "col");
        public static final TypedField<Long> ID = new TypedField<>(Long.class, "id");
        public static final TypedField<Long> ROW = new TypedField<>(Long.class, "row");
        public static final TypedField<Long> WAREHOUSE_ID = new TypedField<>(Long.class, "warehouse_id");
    }

    /**
     * Covers the first four LocationOrg fields. WAREHOUSE_ID shares its key and Long type with
     * Location and Volume.
     */
    public static class LocationOrg {
        public static final TypedField<Long> LOCATION_ID = new TypedField<>(Long.class, "location_id");
        public static final TypedField<Long> ORG_ID = new TypedField<>(Long.class, "org_id");
        public static final TypedField<String> TYPE = new TypedField<>(String.class, "type");
        public static final TypedField<Long> WAREHOUSE_ID = new TypedField<>(Long.class, "warehouse_id");
    }

    /**
     * Three codes matching the entity OriginalBill's first three fields. CUSTODY_FORM_TYPE also
     * appears in ArchiveIndex, BaseVoucher and ConfigAccountDataType.
     */
    public static class OriginalBill {
        public static final TypedField<String> BILL_NO = new TypedField<>(String.class, "bill_no");
        public static final TypedField<String> CUSTODY_FORM_TYPE = new TypedField<>(String.class, "custody_form_type");
        public static final TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
    }

    /**
     * Holds the codes for fields the Ticket* entities inherit from OriginalTicket. Each Ticket*
     * class below lists only fields its own entity declares, so inherited keys are read from here.
     */
    public static class OriginalTicket {
        /**
         * AMOUNT_WITH_TAX is typed BigDecimal, matching the entity field, so the amount keeps its
         * exact decimal scale rather than being rounded to a double.
         */
        public static final TypedField<BigDecimal> AMOUNT_WITH_TAX = new TypedField<>(BigDecimal.class, "amount_with_tax");
        public static final TypedField<String> INVOICE_NO = new TypedField<>(String.class, "invoice_no");
        public static final TypedField<String> SORTING_STATUS = new TypedField<>(String.class, "sorting_status");
    }

    /**
     * Covers the entity's first three fields. ID is Long, and both name codes are strings.
     */
    public static class Outsourcers {
        public static final TypedField<Long> ID = new TypedField<>(Long.class, "id");
        public static final TypedField<String> OUTSOURCERS_NAME = new TypedField<>(String.class, "outsourcers_name");
        public static final TypedField<String> OUTSOURCERS_STORAGE_CODE = new TypedField<>(String.class, "outsourcers_storage_code");
    }

    /**
     * ENABLE_STATUS is a String, the only code given for the Style entity.
     */
    public static class Style {
        public static final TypedField<String> ENABLE_STATUS = new TypedField<>(String.class, "enable_status");
    }

    /**
     * TicketBus, TicketQuota, TicketTaxi and TicketToll all use the key total_amount with
     * BigDecimal. TicketPlane uses the key total instead.
     */
    public static class TicketBus {
        public static final TypedField<BigDecimal> TOTAL_AMOUNT = new TypedField<>(BigDecimal.class, "total_amount");
    }

    /**
     * ID is the only code here. It names the id field that TicketInvoice declares itself, since
     * OriginalTicket has no id field.
     */
    public static class TicketInvoice {
        public static final TypedField<Long> ID = new TypedField<>(Long.class, "id");
    }

    /**
     * TicketPlane uses the key total, not total_amount, and it is still a BigDecimal.
     */
    public static class TicketPlane {
        public static final TypedField<BigDecimal> TOTAL = new TypedField<>(BigDecimal.class, "total");
    }

    public static class TicketQuota {
        public static final TypedField<BigDecimal> TOTAL_AMOUNT = new TypedField<>(BigDecimal.class, "total_amount");
    }

    public static class TicketTaxi {
        public static final TypedField<BigDecimal> TOTAL_AMOUNT = new TypedField<>(BigDecimal.class, "total_amount");
    }

    public static class TicketToll {
        public static final TypedField<BigDecimal> TOTAL_AMOUNT = new TypedField<>(BigDecimal.class, "total_amount");
    }

    /**
     * PRICE is typed String, unlike the BigDecimal totals of the other tickets, matching the
     * entity's String price field.
     */
    public static class TicketTrain {
        public static final TypedField<String> PRICE = new TypedField<>(String.class, "price");
    }

    /**
     * Covers the entity's first three fields, and all three are strings.
     */
    public static class TransferOperation {
        public static final TypedField<String> HANDLER_STATUS = new TypedField<>(String.class, "handler_status");
        public static final TypedField<String> VOLUME_NO = new TypedField<>(String.class, "volume_no");
        public static final TypedField<String> WORKFLOW_NO = new TypedField<>(String.class, "workflow_no");
    }

    /**
     * IS_DEFAULT is a String code and TENANT_ID and TYPE_ID are Long, matching the entity's first
     * three fields.
     */
    public static class ValudationRuleConfig {
        public static final TypedField<String> IS_DEFAULT = new TypedField<>(String.class, "is_default");
        public static final TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
        public static final TypedField<Long> TYPE_ID = new TypedField<>(Long.class, "type_id");
    }

    /**
     * Lists the entity Volume's first eighteen fields in the same order and with the same types.
     * Fields from accountingYear onward have no typed key here.
     */
    public static class Volume {
        public static final TypedField<LocalDateTime> ACCOUNTING_PERIOD = new TypedField<>(LocalDateTime.class, "accounting_period");
        public static final TypedField<String> BUSINESS_TYPE = new TypedField<>(String.class, "business_type");
        public static final TypedField<Long> COMPANY_ID = new TypedField<>(Long.class, "company_id");
        /**
         * CONFIG_ARCHIVE_TYPE_NO is a String, the same type as ConfigArchivesType.TYPE_NO and
         * BaseVoucher.ARCHIVE_TYPE_NO.
         */
        public static final TypedField<String> CONFIG_ARCHIVE_TYPE_NO = new TypedField<>(String.class, "config_archive_type_no");
        public static final TypedField<String> DELETED = new TypedField<>(String.class, "deleted");
        public static final TypedField<LocalDateTime> END_DATE = new TypedField<>(LocalDateTime.class, "end_date");
        public static final TypedField<Long> ID = new TypedField<>(Long.class, "id");
        public static final TypedField<Long> LOCATION_ID = new TypedField<>(Long.class, "location_id");
        public static final TypedField<Long> ORG_ID = new TypedField<>(Long.class, "org_id");
        public static final TypedField<String> PAPER_BORROW_SITUATION = new TypedField<>(String.class, "paper_borrow_situation");
        public static final TypedField<LocalDateTime> START_DATE = new TypedField<>(LocalDateTime.class, "start_date");
        public static final TypedField<String> STATUS = new TypedField<>(String.class, "status");
        public static final TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
        /**
         * VOLUME_COUNT is typed String, as on the entity, so values compare as text unless parsed
         * first.
         */
        public static final TypedField<String> VOLUME_COUNT = new TypedField<>(String.class, "volume_count");
        public static final TypedField<String> VOLUME_NO = new TypedField<>(String.class, "volume_no");
        public static final TypedField<Long> VOLUME_ORDER = new TypedField<>(Long.class, "volume_order");
        public static final TypedField<String> VOUCHER_MAX_NO = new TypedField<>(String.class, "voucher_max_no");
        public static final TypedField<Long> WAREHOUSE_ID = new TypedField<>(Long.class, "warehouse_id");
    }

    /**
     * The only nested class that also exposes an entity code. Its string matches the lower-camel
     * name in the entity class's own Javadoc.
     */
    public static class VolumeOperateLog {
        /**
         * A static method rather than a constant, it returns the same literal on every call.
         */
        public static String code() {
            return "volumeOperateLog";
        }
        public static final TypedField<LocalDateTime> UPDATE_TIME = new TypedField<>(LocalDateTime.class, "update_time");
        public static final TypedField<Long> VOLUME_ID = new TypedField<>(Long.class, "volume_id");
    }

    /**
     * VOUCHER_ID shares its key and Long type with ArchiveIndex.VOUCHER_ID.
     */
    public static class VoucherItem {
        public static final TypedField<Long> VOUCHER_ID = new TypedField<>(Long.class, "voucher_id");
    }

    /**
     * ORG_ID and STATUS share key and type with the matching codes in Volume. The Warehouse
     * entity's address, postCode and remark have no constant here.
     */
    public static class Warehouse {
        public static final TypedField<String> NAME = new TypedField<>(String.class, "name");
        public static final TypedField<Long> ORG_ID = new TypedField<>(Long.class, "org_id");
        public static final TypedField<String> STATUS = new TypedField<>(String.class, "status");
        public static final TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
    }
}
