/*
 * Saves images for the "SMJT" tenant, grouping them by bill code and dropping groups that cannot
 * be attached. The list form of wrapperData walks the images in upload order. An image with a bill
 * code opens a group, keyed by that code or by a part of it cut out with the tenant's regexes.
 * Images without a code join the latest group, or "-" if no code has appeared yet. The map form of
 * wrapperData looks up bills by serial number using those keys. filter then runs the cover,
 * existence and prepayment checks in turn. Each check removes rejected groups from dtoMap and adds
 * a count and a message to billFilter.
 */
package com.calnelor.elephant.image.controller.image.process.saveimage;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.RequireOcrFlagEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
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
     * 包装数据 分组
     */
    @Override
    protected Map<String, List<ImageDTO>> wrapperData(List<ImageDTO> entities) {
        // A LinkedHashMap keeps the groups in upload order.
        Map<String, List<ImageDTO>> dtoMap = new LinkedHashMap<>();
        // billCode carries over between iterations, which lets uncoded images inherit the previous
        // coded image's key.
        String billCode = "-";
        // The setting is a comma-separated list of patterns. The first pattern that finds a match
        // replaces the code with its group 1, so each pattern needs at least one capturing group.
        String regexSplit = configSettingsService.select(UserInfoHolder.get().getTenantId(), "bill_code_regex_split");

        for (ImageDTO entity : entities) {
            if (ValidatorUtil.isNotEmpty(entity.getBillCode())) {
                billCode = entity.getBillCode();
                //带票号格式化
                entity.setImageType(ImageTypeEnum.BILL.getCode());
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NOT_NEED.getCode());
                entity.setRecStatus(RecStatusEnum.FINISH_REC.getCode());
                if (ValidatorUtil.isNotEmpty(regexSplit)) {
                    for (String reg : regexSplit.split(",")) {
                        Pattern pattern = Pattern.compile(reg);
                        Matcher matcher = pattern.matcher(billCode);
                        if (matcher.find()) {
                            billCode = matcher.group(1);
                            break;
                        }
                    }
                }
                // A repeated code gets a suffix so it forms a separate group. For example, "A1"
                // seen twice gives "A1" and "A1[REPEAT_BILL]", and a third "A1" joins the second
                // group.
                if (dtoMap.containsKey(billCode)){
                    billCode += "[REPEAT_BILL]";
                }
            } else {
                entity.setRequireOcrFlag(RequireOcrFlagEnum.NEED.getCode());
                entity.setRecStatus(RecStatusEnum.NOT_REC.getCode());
            }
            if (!dtoMap.containsKey(billCode)) {
                dtoMap.put(billCode, new ArrayList<>());
            }
            dtoMap.get(billCode).add(entity);
            // Each image's billCode is overwritten with its group key, including "-" and any
            // suffixed key.
            entity.setBillCode(billCode);
        }
        return dtoMap;
    }

    /**
     * 转换映射
     */
    @Override
    protected Map<String, BaseBillEntity> wrapperData(Map<String, List<ImageDTO>> dtoMap) {

        // The empty-key check returns an empty map, so an all-empty key set skips the bill lookup.
        List<String> billCodes = dtoMap.keySet().stream().filter(t -> ValidatorUtil.isNotEmpty(t)).collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(billCodes)) {
            return new HashMap<>();
        }
        Map<String, BaseBillEntity> billMap = new HashMap<>();
        long tenantId = UserInfoHolder.get().getTenantId();
        // Bills are matched by serial number, so billMap is keyed by serial number. The images of
        // each matched group get the bill's actual bill code.
        baseBillService.selectBaseBillBySerialNumber(tenantId, billCodes).forEach(bill -> {
            billMap.put(bill.getSerialNumber(), bill);
            dtoMap.get(bill.getSerialNumber()).forEach(image -> image.setBillCode(bill.getBillCode()));
        });
        return billMap;
    }

    /**
     * 影像过滤
     */
    @Override
    protected void filter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        // The order matters because each check sees the dtoMap and billMap left by the previous
        // one. coverFilter can remove the "-" group before the key-based checks run.
        billFilter.get().add(coverFilter(dtoMap, billMap));
        billFilter.get().add(billFilter(dtoMap, billMap));
        billFilter.get().add(prepaymentFilter(dtoMap, billMap));
    }

    /**
     * 封面专用过滤器
     */
    private Tuple2<Integer, String> coverFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        // The check acts only when there are images with no preceding bill code and at least one
        // image is on the advance-payment page.
        if (!dtoMap.containsKey("-")) {
            return new Tuple2<>(0, "");
        }
        boolean isPrepaymentPage = dtoMap.values().stream().anyMatch(dtos -> dtos.stream().anyMatch(dto -> PageCodeEnum.ADVANCE_PAYMENT.getCode().equals(dto.getPageCode())));
        if (!isPrepaymentPage) {
            return new Tuple2<>(0, "");
        }
        int count = dtoMap.remove("-").size();
        if (count > 0) {
            // The whole "-" group is rejected. Its image count appears only in the message, and
            // the returned count stays 0.
            return new Tuple2<>(0, String.format("共有%s张无封面的影像，不可上传，请检查是否有封面;\n", count));
        }
        return new Tuple2<>(0, "");
    }

    /**
     * 过滤系统中不存在单据的影像
     */
    private Tuple2<Integer, String> billFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {

        if (ValidatorUtil.isEmpty(dtoMap)) {
            return new Tuple2<>(0, "");
        }

        List<String> billCodes = dtoMap.keySet().stream()
                .filter(billCode -> ValidatorUtil.isNotEmpty(billCode))
                .collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(billCodes)) {
            return new Tuple2<>(0, "");
        }


        // The codes left are group keys with no matching bill. Each such group is removed and its
        // image count is reported.
        billMap.keySet().forEach(billCode -> billCodes.remove(billCode));

        StringBuilder sb = new StringBuilder();

        billCodes.forEach(billCode -> {
            sb.append(billCodeName()).append(billCode).append("挂接了").append(dtoMap.remove(billCode).size()).append("张影像，系统不存在该单据，请核实后重新扫描/上传;\n");
            billMap.remove(billCode);
        });

        // The first element counts rejected bill codes, not images.
        return new Tuple2<>(billCodes.size(), sb.toString());
    }

    /**
     * 预付款单据校验
     */
    private Tuple2<Integer, String> prepaymentFilter(Map<String, List<ImageDTO>> dtoMap, Map<String, BaseBillEntity> billMap) {
        if (ValidatorUtil.isEmpty(dtoMap)) {
            return new Tuple2<>(0, "");
        }
        boolean isPrepaymentPage = dtoMap.values().stream().anyMatch(dtos -> dtos.stream().anyMatch(dto -> PageCodeEnum.ADVANCE_PAYMENT.getCode().equals(dto.getPageCode())));
        if (!isPrepaymentPage) {
            return new Tuple2<>(0, "");
        }
        List<String> billCodes = dtoMap.keySet().stream()
                .filter(billCode -> ValidatorUtil.isNotEmpty(billCode))
                .collect(Collectors.toList());
        // Only keys whose bill has isPrepayment equal to the YES code survive. Any other remaining
        // key is rejected, but only when some image is on the advance-payment page.
        billMap.entrySet().stream().filter(entry -> YesOrNoEnum.YES.getCode().equals(entry.getValue().getIsPrepayment()))
                .forEach(entry -> billCodes.remove(entry.getKey()));
        if (ValidatorUtil.isEmpty(billCodes)) {
            return new Tuple2<>(0, "");
        }
        StringBuilder sb = new StringBuilder();

        billCodes.forEach(billCode -> {
            sb.append(billCodeName()).append(billCode).append("挂接了").append(dtoMap.remove(billCode).size()).append("张影像，该单据不是预付款单，请核实后重新扫描/上传;\n");
            billMap.remove(billCode);
        });
        return new Tuple2<>(billCodes.size(), sb.toString());
    }

    @Override
    protected String billCodeName() {
        // billCodeName supplies the label that starts each rejection message.
        return "流程号";
    }

}
