package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import lombok.Data;

import java.util.Date;

/** One operation on an entity (e.g. a bill by its number): what was done, by whom and when. */
@Data
public class OperationLogEntity extends BaseEntity {
    @Description("操作对象")
    private String operationEntity;
    @Description("操作对象编号")
    private String operationNo;
    /**
     * A String here, whereas DataOperateLogEntity keeps operateType as an Integer.
     */
    @Description("操作类型")
    private String operationType;
    @Description("操作人")
    private String operationUserName;
    @Description("操作时间")
    private Date operationTime;
    @Description("备注")
    private String remark;
}
