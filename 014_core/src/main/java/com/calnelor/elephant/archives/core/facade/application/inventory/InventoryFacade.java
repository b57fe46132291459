/*
 * Declares the inventory-count service contract: create or delete a count flow, add nodes to it
 * either as a list of locations or as one separately entered volume, delete nodes by type, then
 * run a calculation and read results per flow number. Parameter annotations set the input rules:
 * flow numbers must be non-blank, ids non-null, and DTOs valid, with the volume DTO checked only
 * against its AddVolume group. The calculation is split into a synchronous start keyed by flow
 * number and an @Async method that takes the flow, its processes and the flow number and returns
 * nothing, so results are read back through queryResultByFlowNo.
 */
package com.calnelor.elephant.archives.core.facade.application.inventory;

import com.calnelor.elephant.archives.core.business.entity.InventoryFlowEntity;
import com.calnelor.elephant.archives.core.business.entity.InventoryProcessEntity;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryFlowDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessDeleteRequest;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessListDto;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryProcessResponse;
import com.calnelor.elephant.archives.core.facade.dto.inventory.InventoryResultResponse;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.scheduling.annotation.Async;
import org.springframework.validation.annotation.Validated;

public interface InventoryFacade {

    /**
     * 盘点 流程建立
     *
     * @param dto
     */
    void createInventoryFlow(@Valid InventoryFlowDto dto);


    /**
     * 删除盘点流程
     *
     * @param id
     */
    void deleteFlowById(@NotNull Long id);


    /**
     * 增加盘点节点-节点信息区域添加
     */
    void addProcessLocation(@Valid InventoryProcessListDto dtos);

    /**
     * 增加盘点节点-节点数量单独填写添加
     */
    void addProcessVolume(@Validated(value = {InventoryProcessDto.AddVolume.class}) InventoryProcessDto dto);


    /**
     * 按类型删除盘点节点
     *
     * @param request
     */
    void deleteProcessByType(@Valid InventoryProcessDeleteRequest request);


    /**
     * 根据flowNo查询
     * @param flowNo
     * @return
     */
    List<InventoryProcessResponse> queryProcessByFlowNo(@NotBlank(message = "流程编号不能为空!") String flowNo);


    /**
     * 实时盘点功能
     * @param flowNo
     */
    void startInventoryCalculation(@NotBlank(message = "流程编号不能为空!") String flowNo);


    /**
     * 异步执行盘点计算
     *
     * @param flowNo
     * @param processes
     * @param flow
     */
    @Async
    void inventoryCalculation(String flowNo,List<InventoryProcessEntity> processes, InventoryFlowEntity flow);


    /**
     * 根据flowNo 查询盘点结果
     *
     * @param flowNo
     */
    List<InventoryResultResponse> queryResultByFlowNo(@NotBlank(message = "流程编号不能为空!") String flowNo);
}
