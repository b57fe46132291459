/*
 * Request for starting one process instance, with a required non-blank business key, optional
 * process variables, and optional dynamic roles and users for nodes.
 */
package com.calnelor.ultraman.bpm.support.dto.req;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 启动一个流程的参数.
 */
@Data
@NoArgsConstructor
public class ProcessStartReqDto {

    /**
     * 业务ID.
     */
    @NotBlank(message = "业务ID不能为空.")
    private String businessKey;

    /**
     * 流程变量.
     */
    private Map<String, Object> variables;

    /**
     * 动态流程节点动态角色、动态用户
     */
    private DynamicUserDto dynamicUser;


    /**
     * 创建一个流程的启动参数对象，流程变量为null时使用空Map.
     *
     * @param businessKey 业务ID
     * @param variables 流程流转需要使用的业务数据
     * @param dynamicUser  动态用户节点
     */
    public ProcessStartReqDto(String businessKey, Map<String, Object> variables, DynamicUserDto dynamicUser) {
        this.businessKey = businessKey;
        // This constructor stores an empty HashMap when variables is null and otherwise keeps the
        // caller's map itself, not a copy; the no-args constructor and setter can still leave it
        // null.
        if (null == variables) {
            this.variables = Maps.newHashMap();
        } else {
            this.variables = variables;
        }
        this.dynamicUser = dynamicUser;
    }
}
