/*
 * Tenant-specific save flow for scanned images. wrapperData splits a scanned sequence into groups
 * keyed by bill code: each image that carries a bill code is a cover, and the images after it
 * belong to that cover. filter adds three checks to billFilter; these may drop groups from the
 * shared dtoMap and billMap and report counts with messages. For stored images, wrapperRecogInfo
 * derives company numbers from the bill code and looks up organisation data, while notBill sends
 * attachment images straight to recognition storage. The purchase, expenses and other bill-code
 * patterns are repeated across these methods, so changing one means changing every copy.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process.saveimage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillEntityCodeEnum;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.ImageDTO;
import com.calnelor.elephant.wilmar.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "wilmar")
@Service
public class WilmarSaveImageProcess extends DefaultSaveImageProcess {

    /**
     * Used only by wrapperRecogInfo to look up organisations by company number.
     */
    @Autowired
    private OrgUtils orgUtils;
    /**
     * 影像单据号拆分处理
     *
     * @param entities
     * @return
     */
    @Override
    protected Map<String, List<ImageDTO>> wrapperData(List<ImageDTO> entities) {
        // LinkedHashMap keeps groups in scan order, which coverFilter relies on when it reads the
        // first group.
        Map<String, List<ImageDTO>> dtoMap = new LinkedHashMap<>();
        // Images scanned before any cover fall into the '-' group, which coverFilter checks for.
        // The value carries over between iterations, so each uncovered image joins the group of
        // the most recent cover.
        String billCode = "-";
        // Optional tenant setting holding comma-separated regexes; each one must have a capture
        // group 1, whose text becomes the bill code.
        String regexSplit = configSettingsService.select(UserInfoHolder.get().getTenantId(), "bill_code_regex_split");
        for (ImageDTO entity : entities) {
            if (ValidatorUtil.isNotEmpty(entity.getBillCode())) {
                billCode = entity.getBillCode();
                // An image with its own bill code is a cover, so it is marked as a bill image that
                // skips OCR.
                entity.setImageType(ImageTypeEnum.BILL.getCode());
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                if (ValidatorUtil.isNotEmpty(regexSplit)) {
                    for (String reg : regexSplit.split(",")) {
                        Pattern pattern = Pattern.compile(reg);
                        Matcher matcher = pattern.matcher(billCode);
                        // The first pattern that finds a match wins. For example, with the pattern
                        // (\d+)$ the code 'ABC123' becomes '123'.
                        if (matcher.find()) {
                            billCode = matcher.group(1);
                            break;
                        }
                    }
                }

                // A second cover with an already seen code gets its own suffixed key, so its
                // images are not merged into the earlier bill. A third repeat reuses that suffixed
                // key.
                if (dtoMap.containsKey(billCode)) {
                    billCode = billCode + "[REPEAT_BILL]";
                }
            } else {
                // Uncovered images inherit the current cover code. A code of word characters
                // ending in at least two uppercase letters, such as 'X12ABCD', marks an attachment
                // that needs no OCR. '-' never matches, so images before any cover go to OCR
                // unless the expense rule below applies.
                Pattern pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
                Matcher matcher = pattern.matcher(billCode);

                if (matcher.find()) {
                    entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                    entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                    entity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                    entity.setTicketCode("ticketAttachment");
                } else  if ("expensesBill".equals(entity.getBillEntityCode()) && billCode.endsWith("M")) {
                    entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                    entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                    entity.setImageType(ImageTypeEnum.ATTACHMENT.getCode());
                    entity.setTicketCode("ticketAttachment");
                } else  {
                    // Any other image awaits recognition; its ticket code and image type are left
                    // as they came.
                    entity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
                    entity.setRecStatus(RecStatusEnum.NOT_REC.getCode());
                }
            }

            // Covers and their images are both keyed by the possibly rewritten code, and the
            // entity's own bill code is overwritten with it.
            if (!dtoMap.containsKey(billCode)) {
                dtoMap.put(billCode, new ArrayList<>());
            }
            dtoMap.get(billCode).add(entity);
            entity.setBillCode(billCode);
        }

        return dtoMap;
    }


    /**
     * 过滤器
     *
     * @param dtoMap
     * @param billMap
     */
    @Override
    protected void filter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        // Order matters. coverFilter may empty both maps, after which the other two filters return
        // early. Cancelled bills are removed before coverTypeFilter checks the codes that remain.
        billFilter.get().add(coverFilter(dtoMap, billMap));
        billFilter.get().add(invalidFilter(dtoMap, billMap));
        billFilter.get().add(coverTypeFilter(dtoMap, billMap));
    }

    /**
     * 封面过滤
     *
     * @param dtoMap
     * @param billMap
     * @return
     */
    private Tuple2<Integer, String> coverFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        // Without a '-' group every image follows a cover, so nothing is rejected.
        if (!dtoMap.containsKey("-")) {
            return new Tuple2<>(0, "");
        }

        // The bill entity code of the first image in the first group stands for the whole batch.
        ImageDTO imageDTO = dtoMap.values().stream().findFirst().get().get(0);
        long tenantId = UserInfoHolder.get().getTenantId();
        String billEntityCodes = configDictionaryService.selectItem(tenantId, "hasCoverSettings", "billEntityCode");
        // Covers are required only for entity codes listed, comma-separated, in the
        // hasCoverSettings dictionary item.
        boolean mustHasCover = ValidatorUtil.isNotEmpty(billEntityCodes) &&
                Arrays.asList(billEntityCodes.split(",")).contains(imageDTO.getBillEntityCode());

        if (!mustHasCover) {
            return new Tuple2<>(0, "");
        }

        // When covers are required, the whole batch is rejected. All images are counted, for
        // example 3 uncovered images plus a cover with 2 images gives 5, and both maps are
        // emptied.
        int count = dtoMap.values().stream()
                .collect(Collectors.summingInt(m -> m.size()));
        dtoMap.clear();
        billMap.clear();

        String codeName = "";
        BillEntityCodeEnum billEntityCodeEnum = BillEntityCodeEnum.fromCode(imageDTO.getBillEntityCode());
        if (null != billEntityCodeEnum) {
            codeName = billEntityCodeEnum.getName() + "存在封面，";
        }
        // The first element stays 0, while the message carries the image count.
        return new Tuple2(0, String.format("共有%s张无封面的影像，%s请连同封面一起扫描;\n", count, codeName));
    }

    private Tuple2<Integer, String> invalidFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {

        // With no bill records in billMap there is nothing to check.
        if (ValidatorUtil.isEmpty(billMap)) {
            return new Tuple2<>(0, "");
        }

        // Keys of the records whose data status is cancelled.
        List<String> billCodes = billMap.entrySet().stream()
                .filter(entry -> BillDataStatusEnum.BEEN_CANCELLED.getCode()
                        .equals(entry.getValue().getBillDataStatus())).map(entry -> entry.getKey()).collect(Collectors.toList());

        if (ValidatorUtil.isEmpty(billCodes)) {
            return new Tuple2<>(0, "");
        }

        StringBuilder sb = new StringBuilder();
        // Each cancelled bill adds one message line and is dropped from both maps. The count
        // returned is the number of bills, not images.
        billCodes.forEach(billCode -> {
            sb.append(billCodeName()).append(billCode).append("在报销系统已作废，不可扫描;\n");
            dtoMap.remove(billCode);
            billMap.remove(billCode);
        });
        return new Tuple2<>(billCodes.size(), sb.toString());
    }


    /**
     * 封面类型过滤
     *
     * @param dtoMap
     * @param billMap
     * @return
     */
    private Tuple2<Integer, String> coverTypeFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        // coverFilter may already have emptied the map.
        if (ValidatorUtil.isEmpty(dtoMap)) {
            return new Tuple2<>(0, "");
        }

        // A single-element array lets the lambda record the entity code of the first mismatching
        // group for the message; the sequential stream keeps insertion order.
        String[] billEntityCode = new String[]{""};
        List<String> billCodes = dtoMap.entrySet().stream()
                .map(entry -> {
                    // The first image of each group supplies the bill entity code that is checked
                    // against the group key.
                    ImageDTO imageDTO = entry.getValue().stream().findFirst().get();
                    boolean isRegex = checkBillCoverRegex(imageDTO.getBillEntityCode(), entry.getKey());

                    if (!isRegex) {
                        if (ValidatorUtil.isEmpty(billEntityCode[0])) {
                            billEntityCode[0] = imageDTO.getBillEntityCode();
                        }
                        return entry.getKey();
                    }

                    // Groups whose key fits the pattern are kept, and their null results are
                    // filtered out.
                    return null;
                }).filter(Objects::nonNull).collect(Collectors.toList());

        if (ValidatorUtil.isEmpty(billCodes)) {
            return new Tuple2<>(0, "");
        }

        StringBuilder sb = new StringBuilder("（");
        // Falls back to a generic label when the code is not a known BillEntityCodeEnum.
        String codeName = "本类型";
        BillEntityCodeEnum billEntityCodeEnum = BillEntityCodeEnum.fromCode(billEntityCode[0]);
        if (null != billEntityCodeEnum) {
            codeName = billEntityCodeEnum.getName();
        }

        // Every mismatching bill is named inside one bracketed message and removed from both maps.
        // The count is the number of bills removed.
        billCodes.forEach(billCode -> {
            sb.append(billCodeName()).append("：").append(billCode);
            dtoMap.remove(billCode);
            billMap.remove(billCode);
        });
        sb.append("）非").append(codeName).append("单据，请核实;\n");
        return new Tuple2<>(billCodes.size(), sb.toString());
    }

    /**
     * 验证billCode是否匹配正则
     *
     * @param billTypeCode
     * @param billCode
     * @return
     */
    private boolean checkBillCoverRegex(String billTypeCode, String billCode) {
        // Purchase codes need a leading character from the class [J|G], a 2- or 4-letter company
        // part, ten digits, T or X, then ten word characters, e.g. 'JAB1234567890TABCDEFGHIJ'.
        if ("purchaseBill".equals(billTypeCode)) {
            // 采购单据
            Pattern pattern = Pattern.compile("^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$");
            Matcher matcher = pattern.matcher(billCode);
            return matcher.find();
        }

        // A bank code is accepted only if it matches none of the purchase, expenses, other or
        // I-prefixed patterns below, so a code that fits another type's pattern is rejected.
        if ("bankBill".equals(billTypeCode)) {
            // 银行单据(不能匹配其他单据的规则)
            Pattern pattern = Pattern.compile("^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$");
            Matcher matcher = pattern.matcher(billCode);
            if (matcher.find()) {
                return false;
            }

            // Same pattern as the expensesBill branch.
            pattern = Pattern.compile("^([A-Z]{2}|[A-Z]{4})\\d{4}\\w{3}(\\d{7}|\\d{6}M)$");
            matcher = pattern.matcher(billCode);
            if (matcher.find()) {
                return false;
            }

            pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
            matcher = pattern.matcher(billCode);
            if (matcher.find()) {
                return false;
            }

            pattern = Pattern.compile("^I[A-Z]{2}\\d{6}\\d{6}([A-Z]{2}|[A-Z]{4})$");
            matcher = pattern.matcher(billCode);
            if (matcher.find()) {
                return false;
            }

            return true;
        }

        // Other codes need at least one word character followed by at least two trailing uppercase
        // letters, e.g. 'X12ABCD'.
        if ("otherBill".equals(billTypeCode)) {
            // 其他单据
            Pattern pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
            Matcher matcher = pattern.matcher(billCode);
            return matcher.find();
        }

        if ("expensesBill".equals(billTypeCode)) {
            // 费用类单据
            Pattern pattern = Pattern.compile("^([A-Z]{2}|[A-Z]{4})\\d{4}\\w{3}(\\d{7}|\\d{6}M)$");
            Matcher matcher = pattern.matcher(billCode);
            return matcher.find();
        }

        // 不校验发票封面正则
        return true;
    }

    /**
     * 发票识别共性数据
     *
     * @param image
     * @return
     */
    @Override
    protected JSONObject wrapperRecogInfo(ImageEntity image) {
        // Starts from the base class's recognition JSON. Through the outer catch, any failure only
        // logs and leaves the JSON as filled so far.
        JSONObject discern = super.wrapperRecogInfo(image);
        try {
            String billCode = image.getBillCode();
            Long tenantId = image.getTenantId();
            // Same three patterns as checkBillCoverRegex. The else-if chain tries purchase, then
            // expenses, then other, and uses only the first match.
            String purchaseRegex = "^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$";
            String expensesRegex = "^([A-Z]{2}|[A-Z]{4})\\d{4}\\w{3}(\\d{7}|\\d{6}M)$";
            String otherRegex = "^\\w+?([A-Z]{2}|[A-Z]{4})$";
            // 采购单据
            Pattern purchasePattern = Pattern.compile(purchaseRegex);
            Matcher purchaseMatcher = purchasePattern.matcher(billCode);
            // 费用单据
            Pattern expensesPattern = Pattern.compile(expensesRegex);
            Matcher expensesMatcher = expensesPattern.matcher(billCode);
            // 其他单据
            Pattern otherPattern = Pattern.compile(otherRegex);
            Matcher otherMatcher = otherPattern.matcher(billCode);
            // For 'JAB1234567890TABCDEFGHIJ', group 1 'AB' is the company number and group 3
            // 'ABCDEFGHIJ' is the seller number.
            if (purchaseMatcher.find()) {
                String companyNo = purchaseMatcher.group(1);
                String sellerNo = purchaseMatcher.group(3);
                Map<String, String> params = new HashMap<>();
                params.put("tenantId", StringHelp.safeToString(tenantId));
                params.put("companyNo", companyNo);
                try {
                    // Only the first organisation returned is used. A failed lookup is logged, and
                    // purchaser_no is still written afterwards.
                    JSONArray orgs = orgUtils.getOrgs(tenantId, params);
                    if(ValidatorUtil.isNotEmpty(orgs)){
                        String companyName = orgs.getJSONObject(0).getString("companyName");
                        String taxNum = orgs.getJSONObject(0).getString("taxNum");
                        discern.put("purchaser_name", companyName);
                        discern.put("purchaser_tax_no", taxNum);
                        discern.put("org_id", orgs.getJSONObject(0).getLong("orgId"));
                    }
                } catch (Exception e){
                    logger.error("识别单据后获取公司信息异常");
                }
                discern.put("purchaser_no", companyNo);
                discern.put("seller_no", sellerNo);
            } else if (expensesMatcher.find()){
                String companyNo = expensesMatcher.group(1);
                Map<String, String> params = new HashMap<>();
                params.put("tenantId", StringHelp.safeToString(tenantId));
                params.put("companyNo", companyNo);
                try {
                    JSONArray orgs = orgUtils.getOrgs(tenantId, params);
                    if(ValidatorUtil.isNotEmpty(orgs)){
                        String companyName = orgs.getJSONObject(0).getString("companyName");
                        String taxNum = orgs.getJSONObject(0).getString("taxNum");
                        discern.put("purchaser_name", companyName);
                        discern.put("purchaser_tax_no", taxNum);
                        discern.put("org_id", orgs.getJSONObject(0).getLong("orgId"));
                    }
                } catch (Exception e){
                    logger.error("识别单据后获取公司信息异常");
                }
                discern.put("purchaser_no", companyNo);
            } else if (otherMatcher.find()){
                logger.info("识别otherBill单据:{}", billCode);
                String companyNo = otherMatcher.group(1);
                Map<String, String> params = new HashMap<>();
                params.put("tenantId", StringHelp.safeToString(tenantId));
                params.put("companyNo", companyNo);
                try {
                    // Same lookup as above, with the query result also logged.
                    JSONArray orgs = orgUtils.getOrgs(tenantId, params);
                    logger.info("识别单据:{},查询组织:{}", billCode, StringHelp.safeToString(orgs));
                    if(ValidatorUtil.isNotEmpty(orgs)){
                        String companyName = orgs.getJSONObject(0).getString("companyName");
                        String taxNum = orgs.getJSONObject(0).getString("taxNum");
                        discern.put("purchaser_name", companyName);
                        discern.put("purchaser_tax_no", taxNum);
                        discern.put("org_id", orgs.getJSONObject(0).getLong("orgId"));
                    }
                } catch (Exception e){
                    logger.error("识别单据后获取公司信息异常");
                }
                discern.put("purchaser_no", companyNo);
            }
        } catch (Exception e){
            logger.error("获取公司信息异常", e);
        }

        return discern;
    }

    /**
     * 非发票单据附件处理，直接执行识别入库流程
     * @param billImages
     * @param dtoMap
     */
    @Override
    protected void notBill(List<ImageEntity> billImages, Map<String, List<ImageDTO>> dtoMap) {
        // Same 'other' pattern that wrapperData uses to mark attachments.
        Pattern pattern = Pattern.compile("^\\w+?([A-Z]{2}|[A-Z]{4})$");
        billImages.forEach(image -> {
            Matcher matcher = pattern.matcher(image.getBillCode());
            // Only images that wrapperData treats as attachments continue: codes fitting the
            // pattern, or expense bills ending in 'M'. All others are skipped here.
            if (!matcher.find() && (!"expensesBill".equals(image.getBillEntityCode()) || !image.getBillCode().endsWith("M"))) {
                return;
            }

            // The bean carries the image id, tenant, batch and scan-user identifiers.
            TicketRecogBean bean = new TicketRecogBean();
            bean.setImageId(image.getId());
            bean.setTenantId(image.getTenantId());
            bean.setBatchNo(image.getBatchNo());
            bean.setIsPublic(image.getIsPublic());
            bean.setScanUserId(image.getCreateUserId());
            bean.setScanUserName(image.getCreateUserName());

            JSONObject discern = new JSONObject();
            discern.put("bill_code", image.getBillCode());
            discern.put("bill_entity_code", image.getBillEntityCode());
            discern.put("system_orig", image.getImageSource());
            discern.put("create_user_code", image.getCreateUserCode());
            // Marks the result as a finished attachment ticket with no exception.
            discern.put("ticket_type", InvoiceTypeEnum.F_ATTACHMENT.getCode());
            discern.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
            discern.put("exception_status", YesOrNoEnum.NO.getCode());
            discern.put("exception_info", "");

            // discern is handed to setAnnexOrgId together with the image's ticket image id before
            // being sent.
            billImageTicketService.setAnnexOrgId(image.getTenantId(), image.getBillCode(), image.getTicketImageId(), discern, null);

            Map<String, Object> data = new HashMap<>();
            data.put("entityCode", "ticketAttachment");
            data.put("recogJson", discern);

            // Each image is stored separately through insertOrUpdateRecogInfo, as a single
            // recognition entry under the ticketAttachment entity code.
            bean.setRecogList(Arrays.asList(data));
            logger.info("发送附件，imageId:【{}】,单据号：【{}】，所属单据：【{}】", image.getId(), image.getBillCode(), image.getBillEntityCode());
            billImageTicketService.insertOrUpdateRecogInfo(bean);

        });
    }
}
