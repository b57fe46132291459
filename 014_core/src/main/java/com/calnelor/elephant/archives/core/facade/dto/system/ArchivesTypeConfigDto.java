package com.calnelor.elephant.archives.core.facade.dto.system;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.convert.MappingUtil;
import com.calnelor.elephant.archives.core.business.enums.ApprovalBusinessEnum;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.SubmitType;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import lombok.Data;

import java.util.Arrays;
import java.util.Map;

/**
 * Lombok generates getters, setters, equals, hashCode and toString, so defaultBpmCode and
 * repeatField are compared and printed along with every other field.
 */
@Data
public class ArchivesTypeConfigDto {

    private Long id;
    /**档案类型 1-财务资料 4-商流资料**/
    private String custodyFormType = CustodyFormType._1.getCode();
    /**经销商id**/
    private Long orgId;
    /**经销商**/
    private String orgName;
    /**经验标志(外审)**/
    private String expSubmitFlag = UniteYesNo._1.getCode();
    /**预归档再扫描**/
    private String biSwitch = UniteYesNo._0.getCode();
    /**合卷关系 单票、单采购单、合票**/
    private String composeRelaction;
    /**档号规则**/
    private String archiveNoRule;
    /**盒内件号**/
    private String volumeContinuative = UniteYesNo._1.getCode();
    /**流程审批码**/
    private Map<String,String> defaultBpmCode = Maps.newHashMap();
    /**重复字段枚举**/
    private Map<String,String> repeatField;
    /**保管期限**/
    private Long term = 30L;
    /**业务分类**/
    private String businessType;

    /**装订类型**/
    private String submitType = SubmitType.AUTO.getCode();
    /**库位件号连续性(是否跳跃)**/
    private String locationNoContinuative = UniteYesNo._1.getCode();

    /**库位内件序连续性**/
    private String locationOrderContinuative = UniteYesNo._1.getCode();

    /**
     * Field initializers run in declaration order before the constructor body, so the
     * constructor recomputes bpmCode once defaultBpmCode has been filled.
     */
    private String bpmSwitch=UniteYesNo._1.getCode();


    /**serialized again by the constructor after it fills defaultBpmCode**/
    private String  bpmCode = MappingUtil.to(defaultBpmCode);

    /**
     * Fills defaultBpmCode with one entry per ApprovalBusinessEnum constant, keyed by the
     * lower-cased constant name. A later constant whose lower-cased name matches an earlier one
     * would replace that entry.
     */
    public ArchivesTypeConfigDto() {
        Arrays.asList(ApprovalBusinessEnum.values()).forEach(approval->{
            defaultBpmCode.put(approval.name().toLowerCase(),approval.getCode());
        });
        bpmCode = MappingUtil.to(defaultBpmCode);
    }
}
