/*
 * Carries a batch of bill-to-invoice hook relations plus two batch flags; validation rejects an
 * empty relation list, atomic starts true and autoRelationSync starts false unless set.
 */
package com.calnelor.elephant.image.openapi.client.model.hook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.validator.constraints.NotEmpty;

import lombok.Data;

@Data
public class HookRelationsParamDTO implements Serializable {

    /**
     * 挂接关系
     */
    @NotEmpty(message = "挂接关系不能为空")
    private List<BillAndInvoiceHookRelationParamDTO> hookRelations = new ArrayList<>();

    /**
     * 是否对结算单数据进行同步 true-同步，false-不同步
     */
    private boolean autoRelationSync;

    /**
     * 是否进行原子性业务(同一批次只要有一个失败就全部失败，不保存) 默认true
     */
    private boolean atomic = true;
}
