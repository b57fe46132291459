/*
 * Response describing one record's route through a process, holding the tasks at its current
 * nodes, the trail of visited nodes and whether the process is still active.
 */
package com.calnelor.ultraman.bpm.support.dto.rsp;

import com.calnelor.ultraman.bpm.support.dto.ActiveModuleTaskDto;
import com.calnelor.ultraman.bpm.support.dto.NodeTaskTypeDto;

import java.util.List;

import lombok.Data;

/**
 * 一条数据的漫游轨迹
 **/
@Data
public class ActiveModuleTaskRspDto {
    /*
        当前节点
     */
    List<ActiveModuleTaskDto> activeModuleTasks;

    /*
        漫游轨迹
     */
    List<NodeTaskTypeDto> nodeTaskTypes;

    /*
        流程状态
     */
    Boolean isProcessActive;

    /**
     * Stores all three arguments as given, without null checks or copies.
     */
    public ActiveModuleTaskRspDto(List<ActiveModuleTaskDto> activeModuleTasks, List<NodeTaskTypeDto> nodeTaskTypes, Boolean isProcessActive) {
        this.activeModuleTasks = activeModuleTasks;
        this.nodeTaskTypes = nodeTaskTypes;
        this.isProcessActive = isProcessActive;
    }

    public ActiveModuleTaskRspDto() {
    }
}
