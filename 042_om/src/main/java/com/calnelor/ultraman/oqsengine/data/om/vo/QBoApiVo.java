/*
 * One API of an object: owning boId, name, code, url and HTTP method, with Lombok no-args and
 * all-args constructors.
 */
package com.calnelor.ultraman.oqsengine.data.om.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 对象的一个接口
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QBoApiVo {
    private Long boId;
    private String name;
    private String code;
    private String url;
    private String method;
}
