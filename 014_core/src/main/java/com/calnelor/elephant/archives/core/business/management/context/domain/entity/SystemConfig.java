/*
 * Holds archive system settings, with defaults set by field initializers and by the no-arg
 * constructor, which also fills the approval-code map. The custom builder starts from that default
 * instance. Helper getters turn stored strings into usable forms: comma lists into lists or sets,
 * yes/no codes into booleans, and approval keys into process codes. Each helper tolerates a
 * missing map or a blank value.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.entity;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.ApprovalBusinessEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephantarchives.dict.EncryptionMethod;
import com.calnelor.elephant.dict.InvoiceType;
import com.calnelor.elephantarchives.dict.SubmitType;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.dict.UploadFileType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;

@Builder(toBuilder = true)
@AllArgsConstructor
@Data
public class SystemConfig {

    /**
     * 重复性配置
     */
    private Map<String, String> repeatField;

    /**
     * 保存期限
     */
    private Long term = 30L;

    /**
     * 归档类型
     */
    private String invoiceType;

    /**
     * 提交类型
     */
    private String submitType = SubmitType.AUTO.getCode();

    /**
     * 是否涉外
     */
    private String expFlag = UniteYesNo._1.getCode();

    /**
     * 盒号是否连续编号
     */
    private String volumnContinuative = UniteYesNo._1.getCode();

    /**
     * 库位盒号是否连续编号
     */
    private String locationNoContinuative = UniteYesNo._1.getCode();

    /**
     * 库位盒序是否连续编号
     */
    private String locationOrderContinuative = UniteYesNo._1.getCode();

    /**
     * 可下载发票类型
     */
    private String downloadInvoiceType =
            Joiner.on(",").join(InvoiceType.CE.getCode(), InvoiceType.SE.getCode()
                    , InvoiceType.CT.getCode(), InvoiceType.CB.getCode()
                    , InvoiceType.CD.getCode());

    /**
     * 审批配置
     */
    private Map<String, String> bpmCode;

    /**
     * 允许上传的文件类型，逗号分隔
     */
    private String uploadFileType = StringUtils.join(UploadFileType.values(), ",");

    private Integer uploadFileCount = 100;

    /**
     * 水印
     */
    private String waterMarkResourceCode = "DA001804";

    /**
     * 是否加密
     */
    private String encryptionFlag = UniteYesNo._0.getCode();

    private String dumpFlag = UniteYesNo._0.getCode();

    private String encryptionMethod = EncryptionMethod.MD5.getCode();

    /**
     * 检查盒号不允许重复
     */
    private String checkVolumeNoFlag = UniteYesNo._0.getCode();

    /**
     * 上传文件大小
     */
    private Long uploadFileSize = 50L;

    /**
     * 加密
     */
    private String salt = "SALT_PLACEHOLDER";

    /**
     * Field initializers run before this body, so a no-arg instance has every default above plus a
     * map keyed by each approval enum's lower-cased name; a constant FOO with code X gives foo →
     * X. The all-args constructor instead takes bpmCode as passed.
     */
    public SystemConfig() {
        Map<String, String> defaultBpmCode = Maps.newHashMap();

        Arrays.asList(ApprovalBusinessEnum.values()).forEach(approval -> defaultBpmCode.put(approval.name().toLowerCase(), approval.getCode()));

        bpmCode = defaultBpmCode;
    }

    /**
     * Starts from a default instance so unset fields keep the defaults above.
     */
    public static SystemConfigBuilder builder() {
        return new SystemConfig().toBuilder();
    }

    public List<String> getRepeatFieldValue(EntityEnum entityEnum) {
        // A null map or a missing key falls back to "", which Guava splits into a one-element list
        // holding an empty string, not an empty list. Parts are not trimmed, so "a,b" gives [a,
        // b].
        return Splitter.on(",").splitToList(MapUtils.getString(this.repeatField, entityEnum.getValue(), ""));
    }

    /**
     * True only when the stored code resolves to the yes constant; the two location checks below
     * work the same way.
     */
    public boolean isVolumnNoContinuative() {
        return UniteYesNo.fromCode(this.volumnContinuative) == UniteYesNo._1;
    }

    public boolean isLocationVolumeNoContinuative() {
        return UniteYesNo.fromCode(this.locationNoContinuative) == UniteYesNo._1;
    }

    public boolean isLocationVolumeOrderContinuative() {
        return UniteYesNo.fromCode(this.locationOrderContinuative) == UniteYesNo._1;
    }

    /**
     * Returns null both when the map is absent and when the key is missing, so callers cannot tell
     * the two apart. Default keys are lower-case enum names.
     */
    public String getBpmProcessCode(String archiveProcessCode) {
        if (null == bpmCode) {
            return null;
        }
        return this.bpmCode.get(archiveProcessCode);
    }

    public Set<String> getUploadFileTypeSet() {
        if (StringUtils.isBlank(this.uploadFileType)) {
            return SetUtils.emptySet();
        }
        // String.split keeps spaces and interior empty entries but drops trailing ones, and the
        // set collapses duplicates, so "pdf,,pdf," yields {pdf, ""}.
        return Arrays.stream(uploadFileType.split(",")).collect(Collectors.toSet());
    }


}
