/*
 * Customizes image saving for one tenant by grouping uploaded images under bill codes, resolving
 * those codes to stored bills, and rejecting groups that fail checks. The list form of wrapperData
 * builds an ordered map from bill code to images, and the map form looks up bills by those keys as
 * serial numbers. filter then runs three checks in sequence, each removing rejected groups from
 * both maps and adding a count and message to billFilter. Messages label the code with
 * billCodeName.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process.saveimage;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.ImageDTO;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "SMJT")
@Service
public class SMJTSaveImageProcess extends DefaultSaveImageProcess {

    /**
     * Images without a bill code inherit the most recent code seen earlier in the list, so a coded
     * cover image collects the pages that follow it. For example, A(code X), B(no code), C(code X)
     * yields {X:[A,B], X[REPEAT_BILL]:[C]}.
     */
    @Override
    protected Map<String, List<ImageDTO>> wrapperData(List<ImageDTO> entities) {
        Map<String, List<ImageDTO>> dtoMap = new LinkedHashMap<>();
        // Starts as "-" so uncoded images before any coded one share the "-" group, which
        // coverFilter later inspects.
        String billCode = "-";
        // Holds comma-separated regexes; an empty setting keeps each bill code as sent.
        String regexSplit = configSettingsService.select(UserInfoHolder.get().getTenantId(), "bill_code_regex_split");
        for (ImageDTO entity : entities) {
            if (ValidatorUtil.isNotEmpty(entity.getBillCode())) {
                // 传了 billcode
                billCode = entity.getBillCode();
                entity.setImageType(ImageTypeEnum.BILL.getCode());
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                // 按配置的正则（逗号分隔）从 billcode 中截取第一个匹配的分组
                if (ValidatorUtil.isNotEmpty(regexSplit)) {
                    // Patterns are tried in configured order, and only the first one that finds a
                    // match is used; its capture group 1 becomes the key.
                    for (String reg : regexSplit.split(",")) {
                        Pattern pattern = Pattern.compile(reg);
                        Matcher matcher = pattern.matcher(billCode);
                        if (matcher.find()) {
                            billCode = matcher.group(1);
                            break;
                        }
                    }
                }
                // Only a code already seen gets the suffix, so two covers with one code stay in
                // separate groups.
                if (dtoMap.containsKey(billCode)) {
                    billCode += "[REPEAT_BILL]";
                }
            } else {
                // 没有传 billcode
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
                entity.setRecStatus(RecStatusEnum.NOT_REC.getCode());
            }

            if (!dtoMap.containsKey(billCode)) {
                dtoMap.put(billCode, new ArrayList<>());
            }
            dtoMap.get(billCode).add(entity);
            // Writes the final key, suffix included, back to the image, so every image in a group
            // carries its map key.
            entity.setBillCode(billCode);
        }
        return dtoMap;
    }

    /**
     * Keys are treated as serial numbers. Each found bill is keyed by serial number, and its
     * images get the bill's own bill code in place of the key. Keys with no stored bill keep their
     * images unchanged and are absent from the result.
     */
    @Override
    protected Map<String, BaseBillEntity> wrapperData(Map<String, List<ImageDTO>> dtoMap) {
        List<String> billCodes = dtoMap.keySet().stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(billCodes)) {
            return new HashMap<>();
        }

        Map<String, BaseBillEntity> billMap = new HashMap<>();
        long tenantId = UserInfoHolder.get().getTenantId();
        baseBillService.selectBaseBillBySerialNumber(tenantId, billCodes).forEach(bill -> {
            billMap.put(bill.getSerialNumber(), bill);
            dtoMap.get(bill.getSerialNumber()).forEach(image -> image.setBillCode(bill.getBillCode()));
        });
        return billMap;
    }

    /**
     * Order matters: coverFilter may drop the "-" group first so billFilter does not report it as
     * an unknown code. prepaymentFilter then sees only groups that have a stored bill.
     */
    @Override
    protected void filter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        billFilter.get().add(coverFilter(dtoMap, billMap));
        billFilter.get().add(billFilter(dtoMap, billMap));
        billFilter.get().add(prepaymentFilter(dtoMap, billMap));
    }

    /**
     * Only acts when some image has the advance-payment page code; then the whole "-" group is
     * rejected. The count stays 0 while the message carries the number of removed images.
     */
    private Tuple2<Integer, String> coverFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        if (!dtoMap.containsKey("-")) {
            return new Tuple2(0, "");
        }
        boolean isPrepaymentPage = dtoMap.values().stream().anyMatch(dtos -> dtos.stream().anyMatch(dto -> PageCodeEnum.ADVANCE_PAYMENT.getCode().equals(dto.getPageCode())));
        if (!isPrepaymentPage) {
            return new Tuple2(0, "");
        }
        int count = dtoMap.remove("-").size();
        if (count > 0) {
            return new Tuple2(0, String.format("共有%s张无封面的影像，不可上传，请检查是否有封面;\n", count));
        }
        return new Tuple2<>(0, "");
    }

    /**
     * Returns the number of codes removed along with one message line per code.
     */
    private Tuple2<Integer, String> billFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        if (ValidatorUtil.isEmpty(dtoMap)) {
            return new Tuple2(0, "");
        }
        List<String> billCodes = dtoMap.keySet().stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(billCodes)) {
            return new Tuple2(0, "");
        }
        // What remains are keys with no stored bill; each such group is removed from dtoMap.
        billMap.keySet().forEach(billCode -> billCodes.remove(billCode));

        StringBuilder sb = new StringBuilder();
        billCodes.forEach(billCode -> {
            sb.append(billCodeName()).append(billCode).append("挂接了").append(dtoMap.remove(billCode).size()).append("张影像，系统不存在该单据，请核实后重新扫描/上传;\n");
            billMap.remove(billCode);
        });

        return new Tuple2(billCodes.size(), sb.toString());
    }

    /**
     * Runs only when an advance-payment page is present. It then rejects every remaining group
     * whose bill is not flagged as prepayment.
     */
    private Tuple2<Integer, String> prepaymentFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        if (ValidatorUtil.isEmpty(dtoMap)) {
            return new Tuple2(0, "");
        }
        boolean isPrepaymentPage = dtoMap.values().stream().anyMatch(dtos -> dtos.stream().anyMatch(dto -> PageCodeEnum.ADVANCE_PAYMENT.getCode().equals(dto.getPageCode())));
        if (!isPrepaymentPage) {
            return new Tuple2(0, "");
        }
        List<String> billCodes = dtoMap.keySet().stream().filter(billCode -> ValidatorUtil.isNotEmpty(billCode)).collect(Collectors.toList());
        // Removes bills flagged YES from the list, leaving only those that are not prepayment
        // bills.
        billMap.entrySet().stream().filter(entry -> YesOrNoEnum.YES.getCode().equals(entry.getValue().getIsPrepayment())).forEach(entry -> billCodes.remove(entry.getKey()));
        if (ValidatorUtil.isEmpty(billCodes)) {
            return new Tuple2(0, "");
        }
        StringBuilder sb = new StringBuilder();
        billCodes.forEach(billCode -> {
            sb.append(billCodeName()).append(billCode).append("挂接了").append(dtoMap.remove(billCode).size()).append("张影像，该单据不是预付款单，请核实后重新扫描/上传;\n");
            billMap.remove(billCode);
        });

        return new Tuple2(billCodes.size(), sb.toString());
    }

    /**
     * Supplies the label that begins each rejection message line, ahead of the code.
     */
    @Override
    protected String billCodeName() {
        return "流程号";
    }
}
