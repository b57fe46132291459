package com.calnelor.elephant.image.core.facade.application.config.dictionary.extfields;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.config.common.enums.ReceiveFilterEnums;

/**
 * 接收ext_fields
 */
public interface ExtFieldsReceiveFacade {

    /**
     * 根据租户配置合并微服务数据
     * @param tenantId 租户id
     * @param filterEnum 微服务
     * @param data orc或vision产出的ext_fields
     *             orc数据
     *              {"table": [[{"data": {"fSpec": "^G"}, "itemSeq": 1, "qrCodeInfo": "T"}], [{"data": {"fSpec": "^G"}, "itemSeq": 1, "fFinalTotalPriceWord": "X"}, {"data": {"fSpec": "^H"}, "itemSeq": 1, "fFinalTotalPriceWord": "X"}]]}
     *            vision数据 
     *              {"uuid":"34689550-4fb6-4f74-84bf-abccd20d76e2","fieldName":"受票方名称","stdFieldCode":"SupplierName","stdFieldName":"供应商名称","fomula":"[\"1.110.110-4\"]","fieldType":"INPUT","refFormula":"REF(1.10.对应的数据,1.10.字段名称)","orgCodeRef":0,"fieldOrder":2000,"exposureExterior":0,"formulaOrderField":"{\"fomula\":\"1\", \"formulaValue\":0}" }
     * @return
     */
    JSONObject getExtFields(Long tenantId, ReceiveFilterEnums filterEnum, JSONObject data);
}
