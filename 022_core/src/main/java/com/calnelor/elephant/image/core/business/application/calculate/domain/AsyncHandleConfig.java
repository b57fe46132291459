package com.calnelor.elephant.image.core.business.application.calculate.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 异步处理相关配置。
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class AsyncHandleConfig implements Serializable {

    /**
     * 需要保存审核文件的单据类型列表。
     */
    private List<String> saveAuditFileBillTypes = new ArrayList<>();
}
