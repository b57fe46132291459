/*
 * Names each entity of the image service and its fields for typed access. Each nested interface
 * pairs a static code() with TypedField constants. code() returns the entity code, which is the
 * interface name with its first letter lowered. Each TypedField binds a Java value type to a
 * snake_case field code. These field codes are the strings the entity classes use as map keys, for
 * example "label_name" in SystemLabel.toOQSMap. Constants are implicitly public static final and
 * are built once, when their nested interface is first initialized.
 */
package com.calnelor.imagesaas.metadata;

import com.calnelor.ultraman.bocp.gen.typed.TypedField;

/** Generated metadata of the image service entities: entity codes and their field codes. */
public interface EntityMeta {
    /**
     * code() is a static interface method, so it is called through the interface, as
     * EntityMeta.ApiErrorCode.code(). It is not inherited by any type that extends or implements
     * ApiErrorCode. Its value follows the naming rule of these interfaces: ApiErrorCode gives
     * "apiErrorCode".
     */
    interface ApiErrorCode {
        /**
         * The result is a string literal, so every call returns the same interned String instance.
         */
        static String code() { return "apiErrorCode"; }
        /**
         * Each field code is its constant's name in lower case, e.g. CODE_FUNCTION gives
         * "code_function". A name such as CODE recurs in CheckDisplayText, CheckSystemConfig and
         * CheckUserConfig. The enclosing interface, not the code string, tells which entity a
         * field belongs to.
         */
        TypedField<String> CODE = new TypedField<>(String.class, "code");
        TypedField<String> CODE_FUNCTION = new TypedField<>(String.class, "code_function");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        /**
         * Flags such as IS_STANDARD are typed String rather than Boolean, so the type bound to
         * them is String.
         */
        TypedField<String> IS_STANDARD = new TypedField<>(String.class, "is_standard");
        TypedField<String> MESSAGE = new TypedField<>(String.class, "message");
        /**
         * TENANT is a String field "tenant". It is a different code from the Long "tenant_id" that
         * BaseBill, Image and Ticket declare.
         */
        TypedField<String> TENANT = new TypedField<>(String.class, "tenant");
    }
    /**
     * BackLog exposes only two Long fields, area_id and id. Ticket also declares AREA_ID with the
     * same code and type.
     */
    interface BackLog {
        static String code() { return "backLog"; }
        TypedField<Long> AREA_ID = new TypedField<>(Long.class, "area_id");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
    }
    /**
     * Constants are listed in character order of their names. Amounts are BigDecimal, counts and
     * ids Long, times LocalDateTime, and IS_ flags, statuses and names String. The entity code
     * "baseBill" from code() together with a constant below fully identifies a field.
     */
    interface BaseBill {
        static String code() { return "baseBill"; }
        TypedField<String> AUDIT_REMARK = new TypedField<>(String.class, "audit_remark");
        TypedField<String> AUDIT_STATUS = new TypedField<>(String.class, "audit_status");
        /**
         * Time fields such as AUDIT_TIME are typed LocalDateTime. An entity class converts such a
         * value with BocpGenUtils.toTimestamp before putting it in its map, as TicketVirtual does
         * for create_time.
         */
        TypedField<java.time.LocalDateTime> AUDIT_TIME = new TypedField<>(java.time.LocalDateTime.class, "audit_time");
        TypedField<Long> AUDIT_USER_ID = new TypedField<>(Long.class, "audit_user_id");
        TypedField<String> AUDIT_USER_NAME = new TypedField<>(String.class, "audit_user_name");
        TypedField<String> BACK_FLAG = new TypedField<>(String.class, "back_flag");
        TypedField<String> BACK_REASON = new TypedField<>(String.class, "back_reason");
        TypedField<String> BACK_REMARK = new TypedField<>(String.class, "back_remark");
        TypedField<String> BACK_TYPE = new TypedField<>(String.class, "back_type");
        TypedField<String> BILL_CODE = new TypedField<>(String.class, "bill_code");
        TypedField<java.time.LocalDateTime> BILL_CREATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "bill_create_time");
        TypedField<String> BILL_CREATE_USER = new TypedField<>(String.class, "bill_create_user");
        TypedField<String> BILL_DATA_STATUS = new TypedField<>(String.class, "bill_data_status");
        TypedField<java.time.LocalDateTime> BILL_DATA_TIME = new TypedField<>(java.time.LocalDateTime.class, "bill_data_time");
        /**
         * BILL_TYPE_CODE is also declared in Ticket with the same code and String type.
         */
        TypedField<String> BILL_TYPE_CODE = new TypedField<>(String.class, "bill_type_code");
        TypedField<String> CALCULATE_STATUS = new TypedField<>(String.class, "calculate_status");
        TypedField<String> COMMIT_REMARK = new TypedField<>(String.class, "commit_remark");
        TypedField<java.time.LocalDateTime> COMMIT_TIME = new TypedField<>(java.time.LocalDateTime.class, "commit_time");
        TypedField<Long> COMMIT_USER_ID = new TypedField<>(Long.class, "commit_user_id");
        TypedField<String> COMMIT_USER_NAME = new TypedField<>(String.class, "commit_user_name");
        TypedField<String> COMPARE_STATUS = new TypedField<>(String.class, "compare_status");
        TypedField<String> COMPARE_TRIGGERED = new TypedField<>(String.class, "compare_triggered");
        /**
         * The three COOP_ amounts have the same BigDecimal type as NORMAL_AMOUNT_WITH_TAX,
         * SPECIAL_AMOUNT_WITH_TAX and SPECIAL_TAX_AMOUNT, but their own field codes, so each COOP_
         * field and its plain counterpart are separate values.
         */
        TypedField<java.math.BigDecimal> COOP_NORMAL_AMOUNT_WITH_TAX = new TypedField<>(java.math.BigDecimal.class, "coop_normal_amount_with_tax");
        TypedField<java.math.BigDecimal> COOP_SPECIAL_AMOUNT_WITH_TAX = new TypedField<>(java.math.BigDecimal.class, "coop_special_amount_with_tax");
        TypedField<java.math.BigDecimal> COOP_SPECIAL_TAX_AMOUNT = new TypedField<>(java.math.BigDecimal.class, "coop_special_tax_amount");
        TypedField<String> CREATE_USER_CODE = new TypedField<>(String.class, "create_user_code");
        TypedField<Long> CREATE_USER_ID = new TypedField<>(Long.class, "create_user_id");
        TypedField<String> CREATE_USER_NAME = new TypedField<>(String.class, "create_user_name");
        /**
         * The six counts, ELECTRIC_COUNT, EXCEPTION_COUNT, IMAGE_COUNT, PAPER_COUNT, TICKET_COUNT
         * and WARNING_COUNT, are all typed Long.
         */
        TypedField<Long> ELECTRIC_COUNT = new TypedField<>(Long.class, "electric_count");
        TypedField<Long> EXCEPTION_COUNT = new TypedField<>(Long.class, "exception_count");
        /**
         * EXCEPTION_INFO and WARNING_INFO are String text fields beside the String flags
         * IS_EXCEPTION and IS_WARNING and the Long counts EXCEPTION_COUNT and WARNING_COUNT.
         */
        TypedField<String> EXCEPTION_INFO = new TypedField<>(String.class, "exception_info");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<Long> IMAGE_COUNT = new TypedField<>(Long.class, "image_count");
        TypedField<Long> IMAGE_ID = new TypedField<>(Long.class, "image_id");
        TypedField<String> IS_ADD = new TypedField<>(String.class, "is_add");
        TypedField<String> IS_CHANGE = new TypedField<>(String.class, "is_change");
        TypedField<String> IS_EXCEPTION = new TypedField<>(String.class, "is_exception");
        TypedField<String> IS_PUBLIC = new TypedField<>(String.class, "is_public");
        TypedField<String> IS_WARNING = new TypedField<>(String.class, "is_warning");
        /**
         * MAIN_BILL_DATA_STATUS has its own code, distinct from BILL_DATA_STATUS, so the two are
         * separate fields of the same entity.
         */
        TypedField<String> MAIN_BILL_DATA_STATUS = new TypedField<>(String.class, "main_bill_data_status");
        TypedField<java.math.BigDecimal> NORMAL_AMOUNT_WITH_TAX = new TypedField<>(java.math.BigDecimal.class, "normal_amount_with_tax");
        TypedField<Long> ORG_ID = new TypedField<>(Long.class, "org_id");
        TypedField<Long> PAPER_COUNT = new TypedField<>(Long.class, "paper_count");
        TypedField<String> PURCHASER_NAME = new TypedField<>(String.class, "purchaser_name");
        TypedField<String> PURCHASER_TAX_NO = new TypedField<>(String.class, "purchaser_tax_no");
        TypedField<String> PURCHASER_TENANT_CODE = new TypedField<>(String.class, "purchaser_tenant_code");
        TypedField<String> RECEIVE_STATUS = new TypedField<>(String.class, "receive_status");
        TypedField<java.time.LocalDateTime> SCAN_CREATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "scan_create_time");
        TypedField<Long> SCAN_USER_ID = new TypedField<>(Long.class, "scan_user_id");
        TypedField<String> SCAN_USER_NAME = new TypedField<>(String.class, "scan_user_name");
        TypedField<java.math.BigDecimal> SPECIAL_AMOUNT_WITH_TAX = new TypedField<>(java.math.BigDecimal.class, "special_amount_with_tax");
        TypedField<java.math.BigDecimal> SPECIAL_TAX_AMOUNT = new TypedField<>(java.math.BigDecimal.class, "special_tax_amount");
        TypedField<String> SYSTEM_SOURCE = new TypedField<>(String.class, "system_source");
        /**
         * TENANT_CODE (String) and TENANT_ID (Long) are two separate fields here, and
         * PURCHASER_TENANT_CODE is a third, distinct code.
         */
        TypedField<String> TENANT_CODE = new TypedField<>(String.class, "tenant_code");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
        TypedField<Long> TICKET_COUNT = new TypedField<>(Long.class, "ticket_count");
        TypedField<String> TICKET_EXCEPTION = new TypedField<>(String.class, "ticket_exception");
        TypedField<String> TICKET_WARNING = new TypedField<>(String.class, "ticket_warning");
        TypedField<Long> WARNING_COUNT = new TypedField<>(Long.class, "warning_count");
        TypedField<String> WARNING_INFO = new TypedField<>(String.class, "warning_info");
    }
    /**
     * BatchNumberRule declares no ID constant, and all four of its fields, including STATUS, are
     * String.
     */
    interface BatchNumberRule {
        static String code() { return "batchNumberRule"; }
        TypedField<String> RULE_CODE = new TypedField<>(String.class, "rule_code");
        TypedField<String> RULE_NAME = new TypedField<>(String.class, "rule_name");
        TypedField<String> STATUS = new TypedField<>(String.class, "status");
        TypedField<String> TENANT = new TypedField<>(String.class, "tenant");
    }
    /**
     * SCAN_CREATE_TIME reuses the code "scan_create_time" of BaseBill.SCAN_CREATE_TIME. The two
     * are distinct constants, each qualified by its own interface.
     */
    interface BillTicketRelation {
        static String code() { return "billTicketRelation"; }
        TypedField<java.time.LocalDateTime> SCAN_CREATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "scan_create_time");
    }
    /**
     * CheckDisplayText has the same four fields as CheckSystemConfig plus KEY, whose field code is
     * "key".
     */
    interface CheckDisplayText {
        static String code() { return "checkDisplayText"; }
        TypedField<String> CATEGORY = new TypedField<>(String.class, "category");
        TypedField<String> CODE = new TypedField<>(String.class, "code");
        TypedField<String> IS_STANDARD = new TypedField<>(String.class, "is_standard");
        TypedField<String> KEY = new TypedField<>(String.class, "key");
        TypedField<String> TENANT = new TypedField<>(String.class, "tenant");
    }
    /**
     * CheckSystemConfig and CheckUserConfig declare the same four field codes: category, code,
     * is_standard and tenant. Only code() tells the two entities apart.
     */
    interface CheckSystemConfig {
        static String code() { return "checkSystemConfig"; }
        TypedField<String> CATEGORY = new TypedField<>(String.class, "category");
        TypedField<String> CODE = new TypedField<>(String.class, "code");
        TypedField<String> IS_STANDARD = new TypedField<>(String.class, "is_standard");
        TypedField<String> TENANT = new TypedField<>(String.class, "tenant");
    }
    interface CheckUserConfig {
        static String code() { return "checkUserConfig"; }
        TypedField<String> CATEGORY = new TypedField<>(String.class, "category");
        TypedField<String> CODE = new TypedField<>(String.class, "code");
        TypedField<String> IS_STANDARD = new TypedField<>(String.class, "is_standard");
        TypedField<String> TENANT = new TypedField<>(String.class, "tenant");
    }
    /**
     * Only BILL_CODE and TENANT_ID are typed here, and both codes also appear in BaseBill with the
     * same types.
     */
    interface CompareBaseBill {
        static String code() { return "compareBaseBill"; }
        TypedField<String> BILL_CODE = new TypedField<>(String.class, "bill_code");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
    }
    /**
     * Every field code here except require_ocr_flag also appears in Image with the same Java type.
     * Of Image's file fields, only the _HANDLE pair is declared here.
     */
    interface CompareImage {
        static String code() { return "compareImage"; }
        TypedField<String> BATCH_NO = new TypedField<>(String.class, "batch_no");
        TypedField<String> BILL_CODE = new TypedField<>(String.class, "bill_code");
        TypedField<java.time.LocalDateTime> CREATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "create_time");
        TypedField<String> EXCEPTION_INFO = new TypedField<>(String.class, "exception_info");
        TypedField<String> EXCEPTION_STATUS = new TypedField<>(String.class, "exception_status");
        TypedField<String> FILE_ORDER = new TypedField<>(String.class, "file_order");
        TypedField<String> FILE_TYPE_HANDLE = new TypedField<>(String.class, "file_type_handle");
        TypedField<String> FILE_URL_HANDLE = new TypedField<>(String.class, "file_url_handle");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<String> IMAGE_TYPE = new TypedField<>(String.class, "image_type");
        TypedField<String> REC_STATUS = new TypedField<>(String.class, "rec_status");
        TypedField<String> REQUIRE_OCR_FLAG = new TypedField<>(String.class, "require_ocr_flag");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
    }
    /**
     * ComparePurchaseBill and CompareSalesBill declare only code(), so their entity codes are the
     * only names given for them here.
     */
    interface ComparePurchaseBill {
        static String code() { return "comparePurchaseBill"; }
    }
    interface CompareSalesBill {
        static String code() { return "compareSalesBill"; }
    }
    /**
     * Most codes here also appear in Ticket with the same type; compare_status, create_user_id and
     * create_user_name do not. The TicketVirtual entity writes twenty keys in toOQSMap. Sixteen of
     * them have a constant with the same code here; batch_no, check_sign_status, system_source and
     * tenant_code do not.
     */
    interface CompareTicket {
        static String code() { return "compareTicket"; }
        TypedField<java.math.BigDecimal> BALANCE_AMOUNT = new TypedField<>(java.math.BigDecimal.class, "balance_amount");
        TypedField<String> BILL_CODE = new TypedField<>(String.class, "bill_code");
        TypedField<String> CHECK_REMARK = new TypedField<>(String.class, "check_remark");
        TypedField<java.time.LocalDateTime> CHECK_RESPONSE_TIME = new TypedField<>(java.time.LocalDateTime.class, "check_response_time");
        TypedField<String> CHECK_STATUS = new TypedField<>(String.class, "check_status");
        TypedField<Long> CHECK_TASK_ID = new TypedField<>(Long.class, "check_task_id");
        TypedField<String> COMPARE_STATUS = new TypedField<>(String.class, "compare_status");
        TypedField<java.time.LocalDateTime> CREATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "create_time");
        TypedField<String> CREATE_USER_CODE = new TypedField<>(String.class, "create_user_code");
        TypedField<Long> CREATE_USER_ID = new TypedField<>(Long.class, "create_user_id");
        TypedField<String> CREATE_USER_NAME = new TypedField<>(String.class, "create_user_name");
        TypedField<String> EXCEPTION_STATUS = new TypedField<>(String.class, "exception_status");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<Long> IMAGE_ID = new TypedField<>(Long.class, "image_id");
        TypedField<String> INVOICE_TYPE = new TypedField<>(String.class, "invoice_type");
        TypedField<String> IS_HOOKED = new TypedField<>(String.class, "is_hooked");
        TypedField<String> IS_PUBLIC = new TypedField<>(String.class, "is_public");
        TypedField<String> REMARK = new TypedField<>(String.class, "remark");
        TypedField<String> REPEAT_TAG = new TypedField<>(String.class, "repeat_tag");
        TypedField<java.time.LocalDateTime> SCAN_TIME = new TypedField<>(java.time.LocalDateTime.class, "scan_time");
        TypedField<Long> SCAN_USER_ID = new TypedField<>(Long.class, "scan_user_id");
        TypedField<String> SCAN_USER_NAME = new TypedField<>(String.class, "scan_user_name");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
        TypedField<String> TICKET_CODE = new TypedField<>(String.class, "ticket_code");
        TypedField<String> TICKET_INITIAL_VALUE = new TypedField<>(String.class, "ticket_initial_value");
        TypedField<java.math.BigDecimal> USED_AMOUNT = new TypedField<>(java.math.BigDecimal.class, "used_amount");
    }
    /**
     * From CompareTicketAttachment through CompareTicketVirtual, each interface declares only
     * code(), except CompareTicketPlane.
     */
    interface CompareTicketAttachment {
        static String code() { return "compareTicketAttachment"; }
    }
    interface CompareTicketBus {
        static String code() { return "compareTicketBus"; }
    }
    interface CompareTicketInvoice {
        static String code() { return "compareTicketInvoice"; }
    }
    interface CompareTicketMachine {
        static String code() { return "compareTicketMachine"; }
    }
    interface CompareTicketMany {
        static String code() { return "compareTicketMany"; }
    }
    interface CompareTicketOther {
        static String code() { return "compareTicketOther"; }
    }
    /**
     * FARE, FUEL_SURCHARGE and TOTAL are String, not BigDecimal like the amounts in CompareTicket.
     * They repeat the codes of TicketPlane, which also has E_TICKET_NO.
     */
    interface CompareTicketPlane {
        static String code() { return "compareTicketPlane"; }
        TypedField<String> FARE = new TypedField<>(String.class, "fare");
        TypedField<String> FUEL_SURCHARGE = new TypedField<>(String.class, "fuel_surcharge");
        TypedField<String> TOTAL = new TypedField<>(String.class, "total");
    }
    interface CompareTicketQuota {
        static String code() { return "compareTicketQuota"; }
    }
    interface CompareTicketSalesList {
        static String code() { return "compareTicketSalesList"; }
    }
    interface CompareTicketTaxi {
        static String code() { return "compareTicketTaxi"; }
    }
    interface CompareTicketToll {
        static String code() { return "compareTicketToll"; }
    }
    interface CompareTicketTrain {
        static String code() { return "compareTicketTrain"; }
    }
    interface CompareTicketUsedCar {
        static String code() { return "compareTicketUsedCar"; }
    }
    interface CompareTicketVehicle {
        static String code() { return "compareTicketVehicle"; }
    }
    interface CompareTicketVirtual {
        static String code() { return "compareTicketVirtual"; }
    }
    /**
     * ENABLE and IS_DEFAULT are String flags, and TENANT and TENANT_CODE are two distinct String
     * codes. UPDATE_TIME and UPDATE_USER_NAME match the codes and types of ProjectApi's fields of
     * the same names.
     */
    interface ConfigDictionary {
        static String code() { return "configDictionary"; }
        TypedField<String> DICT_CODE = new TypedField<>(String.class, "dict_code");
        TypedField<String> ENABLE = new TypedField<>(String.class, "enable");
        TypedField<String> IS_DEFAULT = new TypedField<>(String.class, "is_default");
        TypedField<String> TENANT = new TypedField<>(String.class, "tenant");
        TypedField<String> TENANT_CODE = new TypedField<>(String.class, "tenant_code");
        TypedField<java.time.LocalDateTime> UPDATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "update_time");
        TypedField<String> UPDATE_USER_NAME = new TypedField<>(String.class, "update_user_name");
    }
    /**
     * VERIFY_TO_ANNEX_SECONDS is typed String, not Long. IS_CHECK_N_VAT_PERMISSION shows that the
     * code keeps every underscore of the name when lowered: "is_check_n_vat_permission".
     */
    interface ConfigSettings {
        static String code() { return "configSettings"; }
        TypedField<String> EMPTY_URL = new TypedField<>(String.class, "empty_url");
        TypedField<String> ENABLE = new TypedField<>(String.class, "enable");
        TypedField<String> IS_CHECK_N_VAT_PERMISSION = new TypedField<>(String.class, "is_check_n_vat_permission");
        TypedField<String> IS_DEFAULT = new TypedField<>(String.class, "is_default");
        TypedField<String> IS_MULTIPURPOSE_TICKET = new TypedField<>(String.class, "is_multipurpose_ticket");
        TypedField<String> MULTIPURPOSE_TICKET_MODEL = new TypedField<>(String.class, "multipurpose_ticket_model");
        TypedField<String> OPEN_RESET_LEVEL = new TypedField<>(String.class, "open_reset_level");
        TypedField<String> TENANT = new TypedField<>(String.class, "tenant");
        TypedField<String> VERIFY_TO_ANNEX_SECONDS = new TypedField<>(String.class, "verify_to_annex_seconds");
    }
    /**
     * ExpensesBill declares only its entity code, "expensesBill".
     */
    interface ExpensesBill {
        static String code() { return "expensesBill"; }
    }
    /**
     * Constants follow character order of their names, which is why EXT10 sits between EXT1 and
     * EXT2: "EXT1" is a prefix of "EXT10", and '1' sorts before '2'. All ten EXT fields are
     * String.
     */
    interface Image {
        static String code() { return "image"; }
        TypedField<String> BATCH_NO = new TypedField<>(String.class, "batch_no");
        TypedField<String> BILL_CODE = new TypedField<>(String.class, "bill_code");
        TypedField<String> BILL_ENTITY_CODE = new TypedField<>(String.class, "bill_entity_code");
        TypedField<String> CALCULATE_STATUS = new TypedField<>(String.class, "calculate_status");
        TypedField<java.time.LocalDateTime> CREATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "create_time");
        TypedField<String> CREATE_USER_CODE = new TypedField<>(String.class, "create_user_code");
        TypedField<Long> CREATE_USER_ID = new TypedField<>(Long.class, "create_user_id");
        TypedField<String> CREATE_USER_NAME = new TypedField<>(String.class, "create_user_name");
        TypedField<String> EXCEPTION_INFO = new TypedField<>(String.class, "exception_info");
        TypedField<String> EXCEPTION_STATUS = new TypedField<>(String.class, "exception_status");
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
         * FILE_ID is Long, while FILE_URL and FILE_TYPE are String. Each of those two has a
         * _HANDLE counterpart with its own code.
         */
        TypedField<Long> FILE_ID = new TypedField<>(Long.class, "file_id");
        TypedField<String> FILE_ORDER = new TypedField<>(String.class, "file_order");
        TypedField<String> FILE_TYPE = new TypedField<>(String.class, "file_type");
        TypedField<String> FILE_TYPE_HANDLE = new TypedField<>(String.class, "file_type_handle");
        TypedField<String> FILE_URL = new TypedField<>(String.class, "file_url");
        TypedField<String> FILE_URL_HANDLE = new TypedField<>(String.class, "file_url_handle");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        /**
         * IMAGE_FILE_O_T_M_IMAGE_ID is a Long field whose code is the lowered constant name,
         * "image_file_o_t_m_image_id", with letters and underscores kept as they are.
         */
        TypedField<Long> IMAGE_FILE_O_T_M_IMAGE_ID = new TypedField<>(Long.class, "image_file_o_t_m_image_id");
        TypedField<String> IMAGE_SOURCE = new TypedField<>(String.class, "image_source");
        TypedField<String> IMAGE_TYPE = new TypedField<>(String.class, "image_type");
        TypedField<String> IS_MANUAL_UNHOOK = new TypedField<>(String.class, "is_manual_unhook");
        TypedField<String> IS_PUBLIC = new TypedField<>(String.class, "is_public");
        /**
         * REC_START_TIME and REC_END_TIME are both LocalDateTime, beside the String REC_STATUS.
         */
        TypedField<java.time.LocalDateTime> REC_END_TIME = new TypedField<>(java.time.LocalDateTime.class, "rec_end_time");
        TypedField<java.time.LocalDateTime> REC_START_TIME = new TypedField<>(java.time.LocalDateTime.class, "rec_start_time");
        TypedField<String> REC_STATUS = new TypedField<>(String.class, "rec_status");
        TypedField<String> RETURN_REASON = new TypedField<>(String.class, "return_reason");
        TypedField<String> RETURN_REMARK = new TypedField<>(String.class, "return_remark");
        TypedField<String> RETURN_STATUS = new TypedField<>(String.class, "return_status");
        TypedField<String> RETURN_TYPE = new TypedField<>(String.class, "return_type");
        TypedField<String> SERIAL_NUMBER = new TypedField<>(String.class, "serial_number");
        /**
         * TASK_ID is typed String here and in ImageFile, while Ticket's CHECK_TASK_ID and
         * CHECK_SIGN_TASK_ID are Long, so task id fields do not share one type across entities.
         */
        TypedField<String> TASK_ID = new TypedField<>(String.class, "task_id");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
        TypedField<String> TICKET_CODE = new TypedField<>(String.class, "ticket_code");
        TypedField<Long> TICKET_IMAGE_ID = new TypedField<>(Long.class, "ticket_image_id");
        TypedField<String> TICKET_PRE_DATA = new TypedField<>(String.class, "ticket_pre_data");
        /**
         * UPDATE_TIME, UPDATE_USER_ID and UPDATE_USER_NAME sit beside the CREATE_ fields.
         * ConfigDictionary and ProjectApi declare UPDATE_TIME and UPDATE_USER_NAME but no
         * UPDATE_USER_ID.
         */
        TypedField<java.time.LocalDateTime> UPDATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "update_time");
        TypedField<Long> UPDATE_USER_ID = new TypedField<>(Long.class, "update_user_id");
        TypedField<String> UPDATE_USER_NAME = new TypedField<>(String.class, "update_user_name");
        TypedField<String> WARNING_INFO = new TypedField<>(String.class, "warning_info");
    }
    /**
     * ImageFile uses a String TENANT field, while Image uses the Long TENANT_ID, so the tenant
     * field of the two entities differs in both code and type.
     */
    interface ImageFile {
        static String code() { return "imageFile"; }
        TypedField<String> BILL_CODE = new TypedField<>(String.class, "bill_code");
        TypedField<String> BUSINESS_FILE_TYPE = new TypedField<>(String.class, "business_file_type");
        TypedField<Long> CREATE_USER_ID = new TypedField<>(Long.class, "create_user_id");
        TypedField<String> CREATE_USER_NAME = new TypedField<>(String.class, "create_user_name");
        TypedField<String> FILE_MD5 = new TypedField<>(String.class, "file_md5");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        /**
         * IS_TRANSFORM and TRANSFORM_STATUS are two separate String fields with their own codes.
         */
        TypedField<String> IS_TRANSFORM = new TypedField<>(String.class, "is_transform");
        TypedField<String> TASK_ID = new TypedField<>(String.class, "task_id");
        TypedField<String> TENANT = new TypedField<>(String.class, "tenant");
        TypedField<String> TRANSFORM_STATUS = new TypedField<>(String.class, "transform_status");
    }
    /**
     * InvoiceBus, InvoicePlane and InvoiceTrain declare only code(). TicketBus, TicketPlane and
     * TicketTrain are separate entities with their own codes.
     */
    interface InvoiceBus {
        static String code() { return "invoiceBus"; }
    }
    interface InvoicePlane {
        static String code() { return "invoicePlane"; }
    }
    interface InvoiceTrain {
        static String code() { return "invoiceTrain"; }
    }
    /**
     * Label declares LABEL_NAME and TENANT_ID with the same codes and types as SystemLabel, which
     * adds ENABLE and ID.
     */
    interface Label {
        static String code() { return "label"; }
        TypedField<String> LABEL_NAME = new TypedField<>(String.class, "label_name");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
    }
    interface OrgInfo {
        static String code() { return "orgInfo"; }
    }
    /**
     * GROUP has the code "group", and API_PATH and HTTP_METHOD are String fields. ID is Long here,
     * as in every interface that declares an ID.
     */
    interface ProjectApi {
        static String code() { return "projectApi"; }
        TypedField<String> API_PATH = new TypedField<>(String.class, "api_path");
        TypedField<String> API_SUMMARY = new TypedField<>(String.class, "api_summary");
        TypedField<String> GROUP = new TypedField<>(String.class, "group");
        TypedField<String> HTTP_METHOD = new TypedField<>(String.class, "http_method");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<java.time.LocalDateTime> UPDATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "update_time");
        TypedField<String> UPDATE_USER_NAME = new TypedField<>(String.class, "update_user_name");
    }
    interface PurchaseBill {
        static String code() { return "purchaseBill"; }
    }
    /**
     * These four constants match, code for code and type for type, the keys the SystemLabel entity
     * writes in toOQSMap and reads in fromOQSMap; e.g. LABEL_NAME is "label_name". The nested
     * interface shares its simple name with the entity class, so code that imports both must
     * qualify one of them, as EntityMeta.SystemLabel.
     */
    interface SystemLabel {
        static String code() { return "systemLabel"; }
        TypedField<String> ENABLE = new TypedField<>(String.class, "enable");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<String> LABEL_NAME = new TypedField<>(String.class, "label_name");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
    }
    /**
     * TaskHistory declares only code(), "taskHistory". The TaskHistory entity spells its keys "id"
     * and "task_type" as string literals in its own methods.
     */
    interface TaskHistory {
        static String code() { return "taskHistory"; }
    }
    /**
     * Ticket is the widest entity here. Amounts such as AMOUNT_WITH_TAX and TAX_AMOUNT are
     * BigDecimal, but TAX_RATE is String. INVOICE_DATE is also String, whereas times such as
     * CREATE_TIME and SCAN_TIME are LocalDateTime. AMOUNT_WITHOUT_TAX precedes AMOUNT_WITH_TAX
     * because 'O' sorts before '_' in character order.
     */
    interface Ticket {
        static String code() { return "ticket"; }
        TypedField<String> ALL_SYSTEM_LABELS = new TypedField<>(String.class, "all_system_labels");
        TypedField<java.math.BigDecimal> AMOUNT_WITHOUT_TAX = new TypedField<>(java.math.BigDecimal.class, "amount_without_tax");
        TypedField<java.math.BigDecimal> AMOUNT_WITH_TAX = new TypedField<>(java.math.BigDecimal.class, "amount_with_tax");
        TypedField<String> AREA_CODE = new TypedField<>(String.class, "area_code");
        TypedField<Long> AREA_ID = new TypedField<>(Long.class, "area_id");
        TypedField<String> AREA_NAME = new TypedField<>(String.class, "area_name");
        TypedField<String> AUDIT_BACK_STATUS = new TypedField<>(String.class, "audit_back_status");
        TypedField<String> BACK_REASON = new TypedField<>(String.class, "back_reason");
        TypedField<String> BACK_REMARK = new TypedField<>(String.class, "back_remark");
        TypedField<String> BACK_STATUS = new TypedField<>(String.class, "back_status");
        TypedField<java.time.LocalDateTime> BACK_TIME = new TypedField<>(java.time.LocalDateTime.class, "back_time");
        TypedField<String> BACK_TYPE = new TypedField<>(String.class, "back_type");
        TypedField<String> BACK_USER = new TypedField<>(String.class, "back_user");
        TypedField<java.math.BigDecimal> BALANCE_AMOUNT = new TypedField<>(java.math.BigDecimal.class, "balance_amount");
        TypedField<String> BATCH_NO = new TypedField<>(String.class, "batch_no");
        TypedField<String> BILL_CODE = new TypedField<>(String.class, "bill_code");
        TypedField<String> BILL_ENTITY_CODE = new TypedField<>(String.class, "bill_entity_code");
        /**
         * BILL_O_T_M_TICKET_ID and IMAGE_O_T_M_TICKET_ID are Long fields, distinct in code from
         * IMAGE_ID and MAIN_IMAGE_ID.
         */
        TypedField<Long> BILL_O_T_M_TICKET_ID = new TypedField<>(Long.class, "bill_o_t_m_ticket_id");
        TypedField<String> BILL_SYSTEM_SOURCE = new TypedField<>(String.class, "bill_system_source");
        TypedField<String> BILL_TYPE_CODE = new TypedField<>(String.class, "bill_type_code");
        TypedField<String> BUSINESS_KEY = new TypedField<>(String.class, "business_key");
        TypedField<String> CALCULATE_STATUS = new TypedField<>(String.class, "calculate_status");
        /**
         * The CHECK_ fields and the CHECK_SIGN_ fields form two parallel sets, each with its own
         * status, remark, request time, task id, user id and user name. Only the CHECK_ set also
         * has CHECK_CODE, CHECK_RESPONSE_TIME and CHECK_SOLUTION.
         */
        TypedField<String> CHECK_CODE = new TypedField<>(String.class, "check_code");
        TypedField<String> CHECK_REMARK = new TypedField<>(String.class, "check_remark");
        TypedField<java.time.LocalDateTime> CHECK_REQUEST_TIME = new TypedField<>(java.time.LocalDateTime.class, "check_request_time");
        TypedField<java.time.LocalDateTime> CHECK_RESPONSE_TIME = new TypedField<>(java.time.LocalDateTime.class, "check_response_time");
        TypedField<String> CHECK_SIGN_REMARK = new TypedField<>(String.class, "check_sign_remark");
        TypedField<java.time.LocalDateTime> CHECK_SIGN_REQUEST_TIME = new TypedField<>(java.time.LocalDateTime.class, "check_sign_request_time");
        TypedField<String> CHECK_SIGN_STATUS = new TypedField<>(String.class, "check_sign_status");
        TypedField<Long> CHECK_SIGN_TASK_ID = new TypedField<>(Long.class, "check_sign_task_id");
        TypedField<Long> CHECK_SIGN_USER_ID = new TypedField<>(Long.class, "check_sign_user_id");
        TypedField<String> CHECK_SIGN_USER_NAME = new TypedField<>(String.class, "check_sign_user_name");
        TypedField<String> CHECK_SOLUTION = new TypedField<>(String.class, "check_solution");
        TypedField<String> CHECK_STATUS = new TypedField<>(String.class, "check_status");
        TypedField<Long> CHECK_TASK_ID = new TypedField<>(Long.class, "check_task_id");
        TypedField<Long> CHECK_USER_ID = new TypedField<>(Long.class, "check_user_id");
        TypedField<String> CHECK_USER_NAME = new TypedField<>(String.class, "check_user_name");
        /**
         * COMMIT_STATUS exists here but not in BaseBill, which has COMMIT_REMARK instead. Both
         * declare COMMIT_TIME, COMMIT_USER_ID and COMMIT_USER_NAME.
         */
        TypedField<String> COMMIT_STATUS = new TypedField<>(String.class, "commit_status");
        TypedField<java.time.LocalDateTime> COMMIT_TIME = new TypedField<>(java.time.LocalDateTime.class, "commit_time");
        TypedField<Long> COMMIT_USER_ID = new TypedField<>(Long.class, "commit_user_id");
        TypedField<String> COMMIT_USER_NAME = new TypedField<>(String.class, "commit_user_name");
        TypedField<String> COPY_FLAG = new TypedField<>(String.class, "copy_flag");
        TypedField<java.time.LocalDateTime> CREATE_TIME = new TypedField<>(java.time.LocalDateTime.class, "create_time");
        TypedField<String> CREATE_USER_CODE = new TypedField<>(String.class, "create_user_code");
        TypedField<String> CUSTOM_REGION = new TypedField<>(String.class, "custom_region");
        /**
         * EXCEPTION_ and WARNING_ fields come in matching INFO, KEY and STATUS groups.
         * EXCEPTION_DETAIL has no WARNING_ counterpart.
         */
        TypedField<String> EXCEPTION_DETAIL = new TypedField<>(String.class, "exception_detail");
        TypedField<String> EXCEPTION_INFO = new TypedField<>(String.class, "exception_info");
        TypedField<String> EXCEPTION_KEY = new TypedField<>(String.class, "exception_key");
        TypedField<String> EXCEPTION_STATUS = new TypedField<>(String.class, "exception_status");
        /**
         * EXT6 is the only EXT field Ticket declares, while Image declares EXT1 through EXT10.
         */
        TypedField<String> EXT6 = new TypedField<>(String.class, "ext6");
        TypedField<java.time.LocalDateTime> HOOK_TIME = new TypedField<>(java.time.LocalDateTime.class, "hook_time");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<Long> IMAGE_ID = new TypedField<>(Long.class, "image_id");
        TypedField<Long> IMAGE_O_T_M_TICKET_ID = new TypedField<>(Long.class, "image_o_t_m_ticket_id");
        /**
         * INVOICE_CODE, INVOICE_DATE and INVOICE_NO are all String, so the date is held as text
         * rather than as a LocalDateTime.
         */
        TypedField<String> INVOICE_CODE = new TypedField<>(String.class, "invoice_code");
        TypedField<String> INVOICE_DATE = new TypedField<>(String.class, "invoice_date");
        TypedField<String> INVOICE_NO = new TypedField<>(String.class, "invoice_no");
        TypedField<String> INVOICE_SHEET = new TypedField<>(String.class, "invoice_sheet");
        TypedField<String> INVOICE_STATUS = new TypedField<>(String.class, "invoice_status");
        TypedField<String> INVOICE_TYPE = new TypedField<>(String.class, "invoice_type");
        /**
         * All twelve IS_ flags in Ticket, from IS_ADD to IS_STAMPER, are String.
         */
        TypedField<String> IS_ADD = new TypedField<>(String.class, "is_add");
        TypedField<String> IS_CHANGE = new TypedField<>(String.class, "is_change");
        TypedField<String> IS_DELETE = new TypedField<>(String.class, "is_delete");
        TypedField<String> IS_EXIST_SHEET = new TypedField<>(String.class, "is_exist_sheet");
        TypedField<String> IS_HOOKED = new TypedField<>(String.class, "is_hooked");
        TypedField<String> IS_PUBLIC = new TypedField<>(String.class, "is_public");
        TypedField<String> IS_REPEAT = new TypedField<>(String.class, "is_repeat");
        TypedField<String> IS_REPLACE = new TypedField<>(String.class, "is_replace");
        TypedField<String> IS_REUSE = new TypedField<>(String.class, "is_reuse");
        TypedField<String> IS_SALES_LIST = new TypedField<>(String.class, "is_sales_list");
        TypedField<String> IS_SOURCE_FILE = new TypedField<>(String.class, "is_source_file");
        TypedField<String> IS_STAMPER = new TypedField<>(String.class, "is_stamper");
        TypedField<Long> MAIN_IMAGE_ID = new TypedField<>(Long.class, "main_image_id");
        TypedField<String> ORG_CODE = new TypedField<>(String.class, "org_code");
        TypedField<Long> ORG_ID = new TypedField<>(Long.class, "org_id");
        TypedField<String> ORG_NAME = new TypedField<>(String.class, "org_name");
        TypedField<String> ORIGIN_MORE_URL = new TypedField<>(String.class, "origin_more_url");
        /**
         * PURCHASER_ and SELLER_ fields pair up on addr_tel, bank_name_account, name and tax_no.
         * Only the purchaser side adds PURCHASER_TENANT_CODE and the Long PURCHASER_TENANT_ID.
         */
        TypedField<String> PURCHASER_ADDR_TEL = new TypedField<>(String.class, "purchaser_addr_tel");
        TypedField<String> PURCHASER_BANK_NAME_ACCOUNT = new TypedField<>(String.class, "purchaser_bank_name_account");
        TypedField<String> PURCHASER_NAME = new TypedField<>(String.class, "purchaser_name");
        TypedField<String> PURCHASER_TAX_NO = new TypedField<>(String.class, "purchaser_tax_no");
        TypedField<String> PURCHASER_TENANT_CODE = new TypedField<>(String.class, "purchaser_tenant_code");
        TypedField<Long> PURCHASER_TENANT_ID = new TypedField<>(Long.class, "purchaser_tenant_id");
        TypedField<String> REMARK = new TypedField<>(String.class, "remark");
        TypedField<String> REPEAT_TAG = new TypedField<>(String.class, "repeat_tag");
        /**
         * RESERVED1 to RESERVED3 are String fields with codes "reserved1" to "reserved3".
         */
        TypedField<String> RESERVED1 = new TypedField<>(String.class, "reserved1");
        TypedField<String> RESERVED2 = new TypedField<>(String.class, "reserved2");
        TypedField<String> RESERVED3 = new TypedField<>(String.class, "reserved3");
        TypedField<String> REUSE_TAG = new TypedField<>(String.class, "reuse_tag");
        TypedField<String> ROOT_REGION = new TypedField<>(String.class, "root_region");
        TypedField<java.time.LocalDateTime> SCAN_TIME = new TypedField<>(java.time.LocalDateTime.class, "scan_time");
        TypedField<Long> SCAN_USER_ID = new TypedField<>(Long.class, "scan_user_id");
        TypedField<String> SCAN_USER_NAME = new TypedField<>(String.class, "scan_user_name");
        TypedField<String> SELLER_ADDR_TEL = new TypedField<>(String.class, "seller_addr_tel");
        TypedField<String> SELLER_BANK_NAME_ACCOUNT = new TypedField<>(String.class, "seller_bank_name_account");
        TypedField<String> SELLER_NAME = new TypedField<>(String.class, "seller_name");
        TypedField<String> SELLER_TAX_NO = new TypedField<>(String.class, "seller_tax_no");
        TypedField<String> SERIAL_NUMBER = new TypedField<>(String.class, "serial_number");
        TypedField<String> SPECIAL_INVOICE_FLAG = new TypedField<>(String.class, "special_invoice_flag");
        TypedField<String> SYSTEM_ORIG = new TypedField<>(String.class, "system_orig");
        TypedField<String> SYSTEM_SOURCE = new TypedField<>(String.class, "system_source");
        TypedField<java.math.BigDecimal> TAX_AMOUNT = new TypedField<>(java.math.BigDecimal.class, "tax_amount");
        TypedField<String> TAX_RATE = new TypedField<>(String.class, "tax_rate");
        TypedField<String> TENANT_CODE = new TypedField<>(String.class, "tenant_code");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
        /**
         * TICKET_CHANGE_VALUE and TICKET_INITIAL_VALUE are String; CompareTicket declares only
         * TICKET_INITIAL_VALUE of the two.
         */
        TypedField<String> TICKET_CHANGE_VALUE = new TypedField<>(String.class, "ticket_change_value");
        TypedField<String> TICKET_CODE = new TypedField<>(String.class, "ticket_code");
        TypedField<String> TICKET_INITIAL_VALUE = new TypedField<>(String.class, "ticket_initial_value");
        TypedField<String> TICKET_STATUS = new TypedField<>(String.class, "ticket_status");
        TypedField<java.math.BigDecimal> USED_AMOUNT = new TypedField<>(java.math.BigDecimal.class, "used_amount");
        TypedField<String> WARNING_INFO = new TypedField<>(String.class, "warning_info");
        TypedField<String> WARNING_KEY = new TypedField<>(String.class, "warning_key");
        TypedField<String> WARNING_STATUS = new TypedField<>(String.class, "warning_status");
    }
    /**
     * TicketAttachment declares a single String field, ATTACHMENT_NAME.
     */
    interface TicketAttachment {
        static String code() { return "ticketAttachment"; }
        TypedField<String> ATTACHMENT_NAME = new TypedField<>(String.class, "attachment_name");
    }
    /**
     * Of the Ticket* interfaces from here on, only TicketInvoiceDetail, TicketPlane,
     * TicketPlaneDetail and TicketTrain declare field constants. The rest, like TicketBus, give
     * only code().
     */
    interface TicketBus {
        static String code() { return "ticketBus"; }
    }
    interface TicketCustomsDeclaration {
        static String code() { return "ticketCustomsDeclaration"; }
    }
    /**
     * TicketCustomsDeclaration, TicketCustomsPayment and TicketFinance have no Compare* interface
     * of matching name, unlike TicketBus and TicketInvoice.
     */
    interface TicketCustomsPayment {
        static String code() { return "ticketCustomsPayment"; }
    }
    interface TicketFinance {
        static String code() { return "ticketFinance"; }
    }
    interface TicketInvoice {
        static String code() { return "ticketInvoice"; }
    }
    /**
     * TICKET_ID is a Long field, as in TicketPlaneDetail. UNIT_PRICE is BigDecimal, while TAX_RATE
     * and TAX_RATE_FORMAT are String, the same type as Ticket's TAX_RATE.
     */
    interface TicketInvoiceDetail {
        static String code() { return "ticketInvoiceDetail"; }
        TypedField<String> CARGO_NAME = new TypedField<>(String.class, "cargo_name");
        TypedField<Long> ID = new TypedField<>(Long.class, "id");
        TypedField<String> QUANTITY_UNIT = new TypedField<>(String.class, "quantity_unit");
        TypedField<String> TAX_RATE = new TypedField<>(String.class, "tax_rate");
        TypedField<String> TAX_RATE_FORMAT = new TypedField<>(String.class, "tax_rate_format");
        TypedField<String> TENANT_CODE = new TypedField<>(String.class, "tenant_code");
        TypedField<Long> TENANT_ID = new TypedField<>(Long.class, "tenant_id");
        TypedField<Long> TICKET_ID = new TypedField<>(Long.class, "ticket_id");
        TypedField<java.math.BigDecimal> UNIT_PRICE = new TypedField<>(java.math.BigDecimal.class, "unit_price");
    }
    /**
     * TicketMachine, TicketMany and TicketOther each have a Compare* interface of matching name;
     * TicketMedical, declared next, does not.
     */
    interface TicketMachine {
        static String code() { return "ticketMachine"; }
    }
    interface TicketMany {
        static String code() { return "ticketMany"; }
    }
    interface TicketMedical {
        static String code() { return "ticketMedical"; }
    }
    interface TicketOther {
        static String code() { return "ticketOther"; }
    }
    /**
     * TicketPlane repeats CompareTicketPlane's three String fields and adds E_TICKET_NO, code
     * "e_ticket_no".
     */
    interface TicketPlane {
        static String code() { return "ticketPlane"; }
        TypedField<String> E_TICKET_NO = new TypedField<>(String.class, "e_ticket_no");
        TypedField<String> FARE = new TypedField<>(String.class, "fare");
        TypedField<String> FUEL_SURCHARGE = new TypedField<>(String.class, "fuel_surcharge");
        TypedField<String> TOTAL = new TypedField<>(String.class, "total");
    }
    /**
     * TicketPlaneDetail declares only TICKET_ID, a Long with the same code as
     * TicketInvoiceDetail.TICKET_ID.
     */
    interface TicketPlaneDetail {
        static String code() { return "ticketPlaneDetail"; }
        TypedField<Long> TICKET_ID = new TypedField<>(Long.class, "ticket_id");
    }
    interface TicketQuota {
        static String code() { return "ticketQuota"; }
    }
    interface TicketSalesList {
        static String code() { return "ticketSalesList"; }
    }
    interface TicketTaxi {
        static String code() { return "ticketTaxi"; }
    }
    interface TicketToll {
        static String code() { return "ticketToll"; }
    }
    /**
     * START_DATE is String, not LocalDateTime, and TRAINS is String too.
     */
    interface TicketTrain {
        static String code() { return "ticketTrain"; }
        TypedField<String> START_DATE = new TypedField<>(String.class, "start_date");
        TypedField<String> TRAINS = new TypedField<>(String.class, "trains");
    }
    interface TicketUsedCar {
        static String code() { return "ticketUsedCar"; }
    }
    interface TicketVehicle {
        static String code() { return "ticketVehicle"; }
    }
    /**
     * TicketVirtual declares only code(). The TicketVirtual entity of the same simple name keeps
     * its keys as string literals, so a key renamed there has no constant here to follow it.
     */
    interface TicketVirtual {
        static String code() { return "ticketVirtual"; }
    }
    /**
     * WithholdRemitPayment declares only code(), "withholdRemitPayment". Its entity class writes
     * and reads the single key "id".
     */
    interface WithholdRemitPayment {
        static String code() { return "withholdRemitPayment"; }
    }
}
