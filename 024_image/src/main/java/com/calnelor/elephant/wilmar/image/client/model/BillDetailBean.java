/*
 * Serializable holder pairing a bill entity with its image total, a string-keyed map of counts and
 * a string-to-object map of bill data. Only getters and setters are generated, so equality is
 * identity and every field is null until set.
 */
package com.calnelor.elephant.wilmar.image.client.model;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BillDetailBean implements Serializable {

    /**
     * 影像总数
     */
    @ApiModelProperty("影像总数")
    private Long imageTotalCount;
    /**
     * 单据实体
     */
    @ApiModelProperty("单据实体")
    private BaseBillDTO baseBillDTO;

    /**
     * 数量
     */
    @ApiModelProperty("数量")
    private Map<String,Long> countMap;

    /**
     * 单据数据
     */
    @ApiModelProperty("单据数据")
    private Map<String,Object> billMap;
}
