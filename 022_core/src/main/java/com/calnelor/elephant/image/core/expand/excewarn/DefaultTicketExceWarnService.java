/*
 * Validates input tickets held as JSON and reports problems in three forms: maps from field code
 * to message, text appended to caller-owned exception and warning buffers, or returned message
 * strings. checkTicketException combines format rules for invoice tickets with required-field
 * rules for the other ticket kinds. customHandle runs the verification-status check and then the
 * replacement-ticket check. Both are driven by per-invoice-type items from the tenant's
 * "ticket_check_content" dictionary and by optional SpEL expressions evaluated against the ticket.
 * The remaining public methods check file format against invoice type, the scanning user's
 * organisation access, duplicates in the purchase system and supplier backfill between cooperating
 * companies, all through injected services. Apart from those services the class keeps no state.
 */
package com.calnelor.elephant.image.core.expand.excewarn;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.ticket.CheckStatusEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketDetailService;
import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;
import com.calnelor.elephant.image.core.business.enums.InvoiceTypeEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.cooperate.CooperateRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceMainDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.purchase.InvoiceResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.CompanyService;
import com.calnelor.elephant.image.core.business.infrastructure.port.CooperateService;
import com.calnelor.elephant.image.core.business.infrastructure.port.PurchaseService;
import com.calnelor.elephant.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketSourceFileService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.exception.BusinessException;
import com.calnelor.imagesaas.dict.InvoiceType;
import com.calnelor.imagesaas.dict.IsPublic;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

@Dispatch(isDefault = true)
@Component
public class DefaultTicketExceWarnService {

    /**
     * Built from getClass() rather than a fixed class, so a subclass registered in place of this
     * bean logs under its own name.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Lower bound for invoice dates in checkTicketInvoiceException. It is compared directly with
     * the ticket's invoice date read as a long, and any smaller value is reported as
     * non-compliant.
     */
    public static final long YEAR_2000 = 946656000000L;

    @Autowired
    private TicketSourceFileService ticketSourceFileService;

    /**
     * Source of the "ticket_check_content" rule items that checkStatus and checkReplace load
     * themselves when the caller passes a null dictionary map.
     */
    @Autowired
    private ConfigDictionaryService configDictionaryService;

    /**
     * Loads the stored image record whose file type checkElectronicInvoice compares against the
     * invoice type.
     */
    @Autowired
    private ImageService imageService;

    @Autowired
    private VerifyUtils verifyUtils;

    /**
     * Queried by both checkPurchaseRepeatInvoice and checkTicketPurchaseCooperate for the
     * purchase-side invoice matching tenant, invoice code and invoice number.
     */
    @Autowired
    private PurchaseService purchaseService;

    /**
     * Supplies the detail rows that checkStatus exposes to the verify expression as #details, and
     * only for plane tickets.
     */
    @Autowired
    private TicketDetailService ticketDetailService;

    /**
     * Resolves purchaser and seller tax numbers to company records. The cooperate service below
     * uses those records to decide whether the two companies cooperate.
     */
    @Autowired
    private CompanyService companyService;
    @Autowired
    private CooperateService cooperateService;

    /**
     * <pre>自定义异常预警处理</pre>
     *
     * @param tenantId
     * @param ticketJson
     * @param ticketCode
     * @param exceBuffer
     * @param warnBuffer
     * @param updateJson
     */
    public void customHandle(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer, StringBuffer warnBuffer, JSONObject updateJson, Map<String, ConfigDictionaryItem> dictionaryMap) {
        // Both checks append to the same caller-owned buffers in this order, so verification
        // messages come before replacement messages. When dictionaryMap is null, each check
        // queries the dictionary on its own. Only checkReplace writes to updateJson.
        logger.debug("执行了默认的租户校验单证自定义异常预警：【tenantId:{}, ticketCode:{}】", tenantId, ticketCode);

        //验真状态预警
        checkStatus(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, dictionaryMap);

        //替票预警识别
        checkReplace(tenantId, ticketJson, ticketCode, exceBuffer, warnBuffer, updateJson, dictionaryMap);
    }

    /**
     * <pre>校验进项票单证异常</pre>
     *
     * @param tenantId
     * @param ticketJson
     * @return
     */
    public JSONObject checkTicketException(Long tenantId, JSONObject ticketJson) {
        // Stays empty when ticketJson is null. Otherwise it collects field-code-to-message entries
        // from the repeat flag and the two rule sets.
        JSONObject result = new JSONObject();
        if (ticketJson == null) {
            return result;
        }
        Integer isRepeat = ticketJson.getInteger(EntityMeta.Ticket.IS_REPEAT.code());
        // A ticket already flagged as repeated gets its entry under the literal key "is_repeat",
        // not under an EntityMeta code.
        if (ValidatorUtil.isNotEmpty(isRepeat) && YesOrNoEnum.YES.getCode().equals(isRepeat)) {
            result.put("is_repeat", "单证重复");
        }
        // 发票类型
        String isPublic = ticketJson.getString(EntityMeta.Ticket.IS_PUBLIC.code());
        // 校验发票自定义类对象
        result.putAll(checkTicketInvoiceException(ticketJson, isPublic));
        // 校验单证自定义类对象
        // 对公单证不走其他单证类型
        if (!IsPublic._3.getCode().equals(isPublic)) {
            result.putAll(checkUnTicketInvoiceException(ticketJson));
        }
        return result;
    }

    /**
     * <pre>校验进项票单证异常(发票类)</pre>
     *
     * @param ticketJson
     * @return
     */
    public JSONObject checkTicketInvoiceException(JSONObject ticketJson, String isPublic) {
        JSONObject result = new JSONObject();
        String ticketCode = ticketJson.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Only tickets whose code is exactly "ticketInvoice" are validated. Any other code yields
        // an empty result, so callers can pass every ticket through here.
        if (!"ticketInvoice".equals(ticketCode)) {
            return result;
        }
        String invoiceNo = ticketJson.getString(EntityMeta.Ticket.INVOICE_NO.code());
        if (ValidatorUtil.isEmpty(invoiceNo)) {
            result.put(EntityMeta.Ticket.INVOICE_NO.code(), "发票号码不可为空;");
        } else {
            // String.matches must cover the whole value, so "12345678" and "123456789" pass, while
            // "1234567" or "12345678A" are reported.
            if (!invoiceNo.matches("^[0-9]{8}$") && !invoiceNo.matches("^[0-9]{9}$")) {//发票号码
                result.put(EntityMeta.Ticket.INVOICE_NO.code(), "发票号码[" + invoiceNo + "]不合规：发票号码为8,9位纯数字;");
            }
        }

        String invoiceCode = ticketJson.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        if (ValidatorUtil.isEmpty(invoiceCode)) {
            result.put(EntityMeta.Ticket.INVOICE_CODE.code(), "发票代码不可为空;");
        } else {
            // matches() requires the entire string to match, so each side of the alternation must
            // span the whole value. A 10-digit or 12-digit code passes and an 11-digit code fails.
            if (!invoiceCode.matches("^[0-9]{10}|[0-9]{12}$")) {//发票代码
                result.put(EntityMeta.Ticket.INVOICE_CODE.code(), "发票代码[" + invoiceCode + "]不合规：发票代码为10或12位纯数字;");
            }
        }

        String purchaserTaxNo = ticketJson.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        if (ValidatorUtil.isNotEmpty(purchaserTaxNo)) {
            // Tax numbers are optional at this point. When one is present it must have length 15,
            // 17, 18 or 20 and contain only digits and uppercase letters, so a 16-character value
            // or one with a lowercase letter is reported.
            if (!Arrays.asList(15, 17, 18, 20).contains(purchaserTaxNo.length()) ||
                    !purchaserTaxNo.matches("^[0-9A-Z]+$")) {//购方税号
                result.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), "购方税号[" + purchaserTaxNo + "]不合规：购方税号为长度15/17/18/20数字或大写英文字母组合;");
            }
        }

        String sellerTaxNo = ticketJson.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        if (ValidatorUtil.isNotEmpty(sellerTaxNo)) {
            if (!Arrays.asList(15, 17, 18, 20).contains(sellerTaxNo.length()) ||
                    !sellerTaxNo.matches("^[0-9A-Z]+$")) {//销方税号
                result.put(EntityMeta.Ticket.SELLER_TAX_NO.code(), "销方税号[" + sellerTaxNo + "]不合规：销方税号为长度15/17/18/20数字或大写英文字母组合;");
            }
        }
        // For public tickets both tax numbers become mandatory. The method then returns before the
        // date, amount and check-code rules, so those rules apply only to non-public invoices.
        if (IsPublic._3.getCode().equals(isPublic)) { //对公增加判断逻辑
            if (ValidatorUtil.isEmpty(purchaserTaxNo)) {//购方税号
                result.put(EntityMeta.Ticket.PURCHASER_TAX_NO.code(), "购方税号不可为空;");
            }
            if (ValidatorUtil.isEmpty(sellerTaxNo)) {//销方税号
                result.put(EntityMeta.Ticket.SELLER_TAX_NO.code(), "销方税号不可为空;");
            }
            return result;
        }
        Long invoiceDate = ticketJson.getLong(EntityMeta.Ticket.INVOICE_DATE.code());
        if (ValidatorUtil.isEmpty(invoiceDate)) {
            result.put(EntityMeta.Ticket.INVOICE_DATE.code(), "开票日期不可为空;");
        }
        // This rule writes to the same key as the empty-date rule just above, so if both fire,
        // this message replaces the first.
        if (invoiceDate != null && invoiceDate < YEAR_2000) {
            result.put(EntityMeta.Ticket.INVOICE_DATE.code(), "发票日期不合规;");
        }

        String invoiceType = ticketJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        String amountWithoutTax = ticketJson.getString(EntityMeta.Ticket.AMOUNT_WITHOUT_TAX.code());
        // Amount without tax is mandatory only for invoice types S and SE. For every type, a
        // present value must also pass ValidatorUtil.isAmount, and that message goes to the same
        // key.
        if (Arrays.asList(InvoiceType.S.getCode(), InvoiceType.SE.getCode()).contains(invoiceType) && ValidatorUtil.isEmpty(amountWithoutTax)) {
            result.put(EntityMeta.Ticket.AMOUNT_WITHOUT_TAX.code(), "不含税金额不可为空;");
        }
        if (ValidatorUtil.isNotEmpty(amountWithoutTax) && !ValidatorUtil.isAmount(amountWithoutTax)) {
            result.put(EntityMeta.Ticket.AMOUNT_WITHOUT_TAX.code(), "不含税金额不符合基础规则校验;");
        }

        String taxAmount = ticketJson.getString(EntityMeta.Ticket.TAX_AMOUNT.code());
        if (ValidatorUtil.isNotEmpty(taxAmount) && !ValidatorUtil.isAmount(taxAmount)) {
            result.put(EntityMeta.Ticket.TAX_AMOUNT.code(), "税额不符合基础规则校验;");
        }

        String checkCode = ticketJson.getString(EntityMeta.Ticket.CHECK_CODE.code());
        // A check code is required for C, CE, CB, CJ and CT. The format rules below differ by
        // type.
        if (Arrays.asList(InvoiceType.C.getCode(), InvoiceType.CE.getCode(), InvoiceType.CB.getCode(), InvoiceType.CJ.getCode(), InvoiceType.CT.getCode()).contains(invoiceType)
                && ValidatorUtil.isEmpty(checkCode)) {
            result.put(EntityMeta.Ticket.CHECK_CODE.code(), "校验码不可为空;");
        }

        // For C, CE, CJ and CT the code must be 6 to 20 word characters (letters, digits or
        // underscore). For CB it must be exactly five, so a six-character code passes for C but
        // fails for CB.
        if (Arrays.asList(InvoiceType.C.getCode(), InvoiceType.CE.getCode(), InvoiceType.CJ.getCode(), InvoiceType.CT.getCode()).contains(invoiceType)
                && ValidatorUtil.isNotEmpty(checkCode)) {
            if (!checkCode.matches("^\\w{6,20}$")) {
                result.put(EntityMeta.Ticket.CHECK_CODE.code(), "校验码不符合基础规则校验;");
            }
        }
        if (Arrays.asList(InvoiceType.CB.getCode()).contains(invoiceType)
                && ValidatorUtil.isNotEmpty(checkCode)) {
            if (!checkCode.matches("^\\w{5}$")) {
                result.put(EntityMeta.Ticket.CHECK_CODE.code(), "校验码不符合基础规则校验;");
            }
        }
        return result;
    }

    /**
     * <pre>校验进项票单证异常(非发票类)</pre>
     *
     * @param ticketJson
     */
    public JSONObject checkUnTicketInvoiceException(JSONObject ticketJson) {
        JSONObject result = new JSONObject();
        String ticketCode = ticketJson.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Picks the required fields by ticket code. A code that none of the branches lists
        // produces an empty result.
        if (EntityMeta.TicketVehicle.code().equals(ticketCode)
                || EntityMeta.TicketUsedCar.code().equals(ticketCode)
                || EntityMeta.TicketQuota.code().equals(ticketCode)
                || EntityMeta.TicketBus.code().equals(ticketCode)
                || EntityMeta.TicketMachine.code().equals(ticketCode)
                || EntityMeta.TicketTaxi.code().equals(ticketCode)) {
            String invoiceNo = ticketJson.getString(EntityMeta.Ticket.INVOICE_NO.code());
            if (ValidatorUtil.isEmpty(invoiceNo)) {
                result.put(EntityMeta.Ticket.INVOICE_NO.code(), "发票号码不可为空;");
            }

            String invoiceCode = ticketJson.getString(EntityMeta.Ticket.INVOICE_CODE.code());
            if (ValidatorUtil.isEmpty(invoiceCode)) {
                result.put(EntityMeta.Ticket.INVOICE_CODE.code(), "发票代码不可为空;");
            }
        } else if (EntityMeta.TicketTrain.code().equals(ticketCode)) {
            // Train tickets need a ticket number, a train number and a start date. Each missing
            // field gets its own entry.
            String invoiceNo = ticketJson.getString(EntityMeta.Ticket.INVOICE_NO.code());
            if (ValidatorUtil.isEmpty(invoiceNo)) {
                result.put(EntityMeta.Ticket.INVOICE_NO.code(), "火车票编号不可为空;");
            }
            String trains = ticketJson.getString(EntityMeta.TicketTrain.TRAINS.code());
            if (ValidatorUtil.isEmpty(trains)) {
                result.put(EntityMeta.TicketTrain.TRAINS.code(), "车次不可为空;");
            }

            String startDate = ticketJson.getString(EntityMeta.TicketTrain.START_DATE.code());
            if (ValidatorUtil.isEmpty(startDate)) {
                result.put(EntityMeta.TicketTrain.START_DATE.code(), "出发日期不可为空;");
            }
        } else if (EntityMeta.TicketPlane.code().equals(ticketCode)) {
            // The plane branch checks the e-ticket number field but records its message under the
            // INVOICE_NO key.
            String eInvoiceNo = ticketJson.getString(EntityMeta.TicketPlane.E_TICKET_NO.code());
            if (ValidatorUtil.isEmpty(eInvoiceNo)) {
                result.put(EntityMeta.Ticket.INVOICE_NO.code(), "电子客单编号不可为空;");
            }
        } else if (EntityMeta.TicketToll.code().equals(ticketCode)) {
            // Toll tickets only need an invoice number.
            String invoiceNo = ticketJson.getString(EntityMeta.Ticket.INVOICE_NO.code());
            if (ValidatorUtil.isEmpty(invoiceNo)) {
                result.put(EntityMeta.Ticket.INVOICE_NO.code(), "发票号码不可为空;");
            }
        }
        return result;
    }

    /**
     * <pre>校验进项票基础预警</pre>
     *
     * @param ticketJson
     */
    public JSONObject checkTicketWarning(Long tenantId, JSONObject ticketJson) {
        JSONObject result = new JSONObject();
        if (ticketJson == null) {
            return result;
        }
        String ticketCode = ticketJson.getString("ticket_code");
        if (!"ticketInvoice".equals(ticketCode)) {
            return result;
        }
        return result;
    }

    /**
     * <pre>验真状态预警</pre>
     *
     * @param tenantId
     * @param ticketJson
     * @param exceBuffer
     */
    private void checkStatus(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer, StringBuffer warnBuffer, Map<String, ConfigDictionaryItem> dictionaryMap) {
        // Starts from the caller's map so that a batch can share one dictionary load. When the map
        // is absent it is rebuilt from the tenant's items below.
        Map<String, ConfigDictionaryItem> newDictionaryMap = dictionaryMap;
        //未传入异常预警字典项，动态查询
        if (null == dictionaryMap) {
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
            // Items are keyed by item code. The merge function keeps the first item when two share
            // a code, which avoids the IllegalStateException that toMap throws on duplicate keys.
            newDictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        // The rule is looked up by the ticket's invoice type, not by the ticketCode parameter. An
        // invoice type with no matching item produces no message.
        String newTicketCode = ticketJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        if (null != newDictionaryMap && newDictionaryMap.get(newTicketCode) != null) {//查询异常预警规则
            ConfigDictionaryItem dictionaryItem = newDictionaryMap.get(newTicketCode);
            if (!dictionaryItem.isCheckVerify()) {//验真是否开启
                return;
            }
            // The configured SpEL expression sees the ticket JSON as #obj. A false result means
            // this ticket does not need verification, and nothing is appended.
            if (ValidatorUtil.isNotEmpty(dictionaryItem.getVerifyExpression())) {//验真指向
                ExpressionParser parser = new SpelExpressionParser();
                EvaluationContext context = new StandardEvaluationContext();
                context.setVariable("obj", ticketJson);

                // Plane tickets also get their detail rows, each wrapped as a JSONObject, as
                // #details. This lets an expression test individual segments.
                if (EntityMeta.TicketPlane.code().equals(ticketCode)) { //机票单证的SpEL表达式可使用明细子集合
                    Long ticketId = ticketJson.getLong(EntityMeta.Ticket.ID.code());
                    context.setVariable("details", ticketDetailService.selectTicketDetail(ticketId, ticketCode).stream().map(item -> new JSONObject(item)).collect(Collectors.toList()));
                }
                boolean verifyExpression = parser.parseExpression(dictionaryItem.getVerifyExpression()).getValue(context, Boolean.class);
                if (!verifyExpression) {
                    return;
                }
            }
            // A missing check_status produces nothing. Only DEFAULT, CHECKING and FAILED map to
            // text; any other status leaves checkStr empty and returns. Example: FAILED with
            // check_remark "x" appends the failure message ending in "x;".
            if (ValidatorUtil.isEmpty(ticketJson.getInteger("check_status"))) {
                return;
            }

            Integer checkStatus = ticketJson.getInteger("check_status");
            String checkStr = "";
            if (CheckStatusEnum.DEFAULT.getCode().equals(checkStatus)) {
                checkStr = "单证未验真;";
            }
            if (CheckStatusEnum.CHECKING.getCode().equals(checkStatus)) {
                checkStr = "单证验真中;";
            }
            if (CheckStatusEnum.FAILED.getCode().equals(checkStatus)) {
                checkStr = "验真失败，失败原因：" + StringHelp.safeToString(ticketJson.getString("check_remark")) + ";";
            }
            if (ValidatorUtil.isEmpty(checkStr)) {
                return;
            }

            // A verify level equal to NO sends the text to warnings. YES or any other value, null
            // included, sends it to exceptions.
            if (YesOrNoEnum.NO.getCode().equals(dictionaryItem.getVerifyLevel())) {//验真非必输
                warnBuffer.append(checkStr);
            } else {
                exceBuffer.append(checkStr);
            }
        }
    }

    /**
     * <pre>替票预警识别</pre>
     *
     * @param tenantId
     * @param ticketJson
     * @param exceBuffer
     * @param warnBuffer
     */
    private void checkReplace(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer, StringBuffer warnBuffer, JSONObject updateJson, Map<String, ConfigDictionaryItem> dictionaryMap) {
        // Same dictionary handling as checkStatus, with the rule chosen by invoice type.
        Map<String, ConfigDictionaryItem> newDictionaryMap = dictionaryMap;
        if (null == dictionaryMap) {//未传入异常预警字典项，动态查询
            List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(tenantId, "ticket_check_content");
            newDictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode, a -> a, (k1, k2) -> k1));
        }
        String newTicketCode = ticketJson.getString(EntityMeta.Ticket.INVOICE_TYPE.code());
        if (null != newDictionaryMap && newDictionaryMap.get(newTicketCode) != null) {
            ConfigDictionaryItem dictionaryItem = newDictionaryMap.get(newTicketCode);//查询异常预警规则
            if (!dictionaryItem.isCheckReplace()) {//替票是否开启
                return;
            }
            // Everything below, including the seller check, runs only when a replace expression is
            // configured. With the flag on but no expression, nothing is appended and updateJson
            // is not touched.
            if (ValidatorUtil.isNotEmpty(dictionaryItem.getReplaceExpression())) {
                ExpressionParser parser = new SpelExpressionParser();
                EvaluationContext context = new StandardEvaluationContext();
                context.setVariable("obj", ticketJson);
                // The expression's Integer result is stored in updateJson whatever its value, 0 or
                // null included. The caller's update therefore records the outcome even when no
                // message follows.
                Integer isReplace = parser.parseExpression(dictionaryItem.getReplaceExpression()).getValue(context, Integer.class);
                updateJson.put(EntityMeta.Ticket.IS_REPLACE.code(), isReplace);
                if (YesOrNoEnum.YES.getCode().equals(isReplace)) {
                    // A replace level of YES appends the configured message as an exception and NO
                    // appends it as a warning. Any other level appends nothing, though the flag
                    // was already stored.
                    if (YesOrNoEnum.YES.getCode().equals(dictionaryItem.getReplaceLevel())) {//替票是否必输返回异常 是-异常
                        exceBuffer.append(dictionaryItem.getReplaceMessage());
                    } else if (YesOrNoEnum.NO.getCode().equals(dictionaryItem.getReplaceLevel())) {//替票是否必输 否-预警
                        warnBuffer.append(dictionaryItem.getReplaceMessage());
                    }
                }

                // Returns before the seller check unless replacement tax checking is enabled for
                // this invoice type.
                if (!dictionaryItem.isCheckReplaceTax()) {//替票验税是否开启
                    return;
                }
                // A replacement ticket missing either seller_tax_no or seller_name gets the
                // agent-issued-invoice message, routed by the same replace level. Example:
                // isReplace YES, empty seller_name and level NO give a warning.
                if (YesOrNoEnum.YES.getCode().equals(isReplace) && (ValidatorUtil.isEmpty(ticketJson.getString("seller_tax_no")) || ValidatorUtil.isEmpty(ticketJson.getString("seller_name")))) {
                    if (YesOrNoEnum.YES.getCode().equals(dictionaryItem.getReplaceLevel())) {
                        exceBuffer.append("发票为税局代开发票，需填写供应商税号及供应商名称;");
                    } else if (YesOrNoEnum.NO.getCode().equals(dictionaryItem.getReplaceLevel())) { //否-预警
                        warnBuffer.append("发票为税局代开发票，需填写供应商税号及供应商名称;");
                    }
                }
            }
        }
    }


    public void checkInvoiceStatus(JSONObject ticketJson, StringBuffer exceBuffer, StringBuffer warnBuffer) {

    }

    /**
     * <pre>校验发票类型与文件格式是否匹配</pre>
     *
     * @param ticketJson
     * @return String
     */
    public String checkElectronicInvoice(JSONObject ticketJson) {
        // Tenant and image ids come from snake_case keys. A missing image id or no stored image
        // returns "", the same value that means no mismatch.
        Long tenantId = ticketJson.getLong("tenant_id");
        Long imageId = ticketJson.getLong("image_id");
        //image为空，则返回空字符串
        if (imageId == null) {
            return "";
        }
        ImageEntity image = imageService.selectOne(tenantId, imageId);
        if (image == null) {
            return "";
        }
        String invoiceType = ticketJson.getString("invoice_type");
        //单票类型为单证合一时 图片格式应该为ofd
        if (InvoiceTypeEnum.SE.getCode().equals(invoiceType)) {
            if (!FileTypeEnum.OFD.getCode().equals(image.getFileType())) {
                return String.format("发票代码:%s发票号码:%s文件格式与发票类型不匹配，请核实;", ticketJson.getString("invoice_code"), ticketJson.getString("invoice_no"));
            }
        } else if (InvoiceTypeEnum.CE.getCode().equals(invoiceType)) {//单票类型为电子发票 图片格式应为ofd或pdf格式，不应该是图片
            if (!Arrays.asList(FileTypeEnum.OFD.getCode(), FileTypeEnum.PDF.getCode()).contains(image.getFileType())) {
                return String.format("发票代码:%s发票号码:%s文件格式与发票类型不匹配，请核实;", ticketJson.getString("invoice_code"), ticketJson.getString("invoice_no"));
            }
        } else if (Arrays.asList(InvoiceTypeEnum.CB.getCode(), InvoiceTypeEnum.CT.getCode(), InvoiceTypeEnum.CD.getCode()).contains(invoiceType)) {//单票类型为这些电子客单时 文件格式必须为pdf
            if (!FileTypeEnum.PDF.getCode().equals(image.getFileType())) {
                return String.format("发票代码:%s发票号码:%s文件格式与发票类型不匹配，请核实;", ticketJson.getString("invoice_code"), ticketJson.getString("invoice_no"));
            }
        }
        return "";
    }

    /**
     * Delegates the scanning user's organisation check to VerifyUtils. It passes the tenant, the
     * purchaser tax number through StringHelp.safeToString, null as the third argument and the
     * scan user id, and returns that result unchanged.
     */
    public boolean checkUserScanAuth(JSONObject ticketJson) {
        Long tenantId = ticketJson.getLong("tenant_id");
        Long userId = ticketJson.getLong("scan_user_id");
        return verifyUtils.checkCurrentUserOrg(tenantId, StringHelp.safeToString(ticketJson.getString("purchaser_tax_no")), null, userId);
    }

    /**
     * 校验进项发票是否重复预警
     *
     * @param ticketJson
     * @return
     */
    public String checkPurchaseRepeatInvoice(JSONObject ticketJson, StringBuffer exceBuffer) {
        // Only invoice and vehicle tickets are looked up in the purchase system. Every other
        // ticket code returns "".
        String ticketCode = ticketJson.getString(EntityMeta.Ticket.TICKET_CODE.code());
        if (!Arrays.asList(EntityMeta.TicketInvoice.code(), EntityMeta.TicketVehicle.code()).contains(ticketCode)) {
            return "";
        }
        // If an earlier check already put text containing "重复" (repeat) into the exception buffer,
        // this returns "" so a duplicate is not reported twice.
        if (exceBuffer.indexOf("重复") != -1) {
            return "";
        }
        String tenantCode = ticketJson.getString(EntityMeta.Ticket.TENANT_CODE.code());
        String tenantId = ticketJson.getString(EntityMeta.Ticket.TENANT_ID.code());
        String invoiceCode = ticketJson.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        String invoiceNo = ticketJson.getString(EntityMeta.Ticket.INVOICE_NO.code());

        InvoiceRequest invoiceRequest = new InvoiceRequest();
        invoiceRequest.setGroupId(tenantId);
        invoiceRequest.setInvoiceCode(invoiceCode);
        invoiceRequest.setInvoiceNo(invoiceNo);

        try {
            // A found record counts as a repeat unless its recognition status is "1" or its verify
            // status is "0". Example: recognition "2" with verify "1" is a repeat; recognition "1"
            // is not.
            InvoiceResponse response = purchaseService.findInvoice(tenantCode,tenantId,invoiceCode,invoiceNo);
            InvoiceMainDTO invoiceMain = response != null && ValidatorUtil.isNotEmpty(response.getResult()) ? response.getResult() : null;
            boolean repeat = invoiceMain != null && !"1".equals(invoiceMain.getRecogStatus()) && !"0".equals(invoiceMain.getVerifyStatus());
            return repeat ? "发票重复，请核实;" : "";
        } catch (Exception e) {
            logger.error("查询进项发票异常", e);
            return "查询进项发票异常";
        }
    }

    /**
     * <pre>校验已协同供应商的进项单证是否已回填发票</pre>
     *
     * @param ticketJson
     * @return String
     */
    public String checkTicketPurchaseCooperate(JSONObject ticketJson, StringBuffer exceBuffer) {
        String ticketCode = ticketJson.getString(EntityMeta.Ticket.TICKET_CODE.code());
        // Limited to invoice and vehicle tickets, as in the repeat check.
        if (!Arrays.asList(EntityMeta.TicketInvoice.code(), EntityMeta.TicketVehicle.code()).contains(ticketCode)) {
            return "";
        }
        String tenantCode = ticketJson.getString(EntityMeta.Ticket.TENANT_CODE.code());
        String tenantId = ticketJson.getString(EntityMeta.Ticket.TENANT_ID.code());
        String invoiceCode = ticketJson.getString(EntityMeta.Ticket.INVOICE_CODE.code());
        String invoiceNo = ticketJson.getString(EntityMeta.Ticket.INVOICE_NO.code());
        String purchaserTaxNo = ticketJson.getString(EntityMeta.Ticket.PURCHASER_TAX_NO.code());
        String sellerTaxNo = ticketJson.getString(EntityMeta.Ticket.SELLER_TAX_NO.code());
        try {
            // An unknown tax number falls back to an empty CompanyDto. Its tenant and company ids
            // then reach the request through GeneralUtil.toLongValue with 0 as the fallback.
            CompanyDto purchaserCompanyDto = Optional.ofNullable(companyService.getCompanyInfo(purchaserTaxNo)).orElse(new CompanyDto());
            CompanyDto sellerCompanyDto = Optional.ofNullable(companyService.getCompanyInfo(sellerTaxNo)).orElse(new CompanyDto());
            CooperateRequest cooperateRequest = CooperateRequest.builder()
                    .purchaserTenantId(GeneralUtil.toLongValue(purchaserCompanyDto.getHostTenantId(), 0l))
                    .sellerTenantId(GeneralUtil.toLongValue(sellerCompanyDto.getHostTenantId(), 0l))
                    .purchaserCompanyId(GeneralUtil.toLongValue(purchaserCompanyDto.getCompanyId(), 0l))
                    .sellerCompanyId(GeneralUtil.toLongValue(sellerCompanyDto.getCompanyId(), 0l))
                    .build();
            boolean cooperateFlag = cooperateService.getCooperateFlag(cooperateRequest);
            // Companies that do not cooperate need no backfilled invoice, so "" is returned before
            // any invoice lookup.
            if (!cooperateFlag) {
                return "";
            }
            InvoiceResponse response = purchaseService.findInvoice(tenantCode,tenantId,invoiceCode,invoiceNo);
            InvoiceMainDTO invoiceMain = response != null && ValidatorUtil.isNotEmpty(response.getResult()) ? response.getResult() : null;
            // For cooperating companies, a missing purchase invoice or a blank bizOrderNo means
            // the supplier has not backfilled the invoice.
            if (null == invoiceMain || !StringUtils.isNotBlank(invoiceMain.getBizOrderNo())) {
                return "供应商未回填发票，请联系供应商回填发票";
            }
            return "";
        } catch (BusinessException e) {
            logger.error("查询进项发票异常", e);
            return e.getMessage();
        } catch (Exception e) {
            logger.error("查询进项发票异常", e);
            return "查询进项发票异常";
        }
    }
}
