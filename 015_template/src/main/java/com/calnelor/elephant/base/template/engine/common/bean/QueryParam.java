package com.calnelor.elephant.base.template.engine.common.bean;

import com.calnelor.elephant.base.template.engine.common.enums.OutPutType;

import java.util.Map;

/**
 * Description:
 * 模板查询参数
 *
 **/
@lombok.Data
@lombok.Builder(toBuilder = true)
@lombok.AllArgsConstructor
@lombok.NoArgsConstructor
public class QueryParam {

    /**
     * 模板编号
     */
    private String TemplateCode;

    /**
     * 输出文件格式
     */
    private OutPutType outPutType;

    /**
     * 参数列表,key 参数名称，value 参数值
     */
    private Map<String, Object> params;
}
