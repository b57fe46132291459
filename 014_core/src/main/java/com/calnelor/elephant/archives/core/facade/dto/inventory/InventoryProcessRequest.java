/*
 * Holds the fields of an inventory process request on top of BaseRequest; Lombok generates
 * accessors, and equality ignores inherited fields because callSuper is false.
 */
package com.calnelor.elephant.archives.core.facade.dto.inventory;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = false)
@Data
public class InventoryProcessRequest extends BaseRequest {
    //盘点编号
    private String workflowNo;

    //操作：OPEN开始，CONFIRM_FINISH确认完成，QERY查询
    private String type;

    private String volumeNo;

    //所属仓库
    private String warehouseId;


    //所属库位
    private String locationId;

}
