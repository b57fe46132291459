/*
 * Declares the operations on a transfer workflow: creating, updating and deleting a flow,
 * attaching volumes to it as operations, setting each operation's target location and custody
 * type, removing operations, and finishing the flow. Create, delete and update all take the same
 * flow DTO type but validate it under different validation groups.
 */
package com.calnelor.elephant.archives.core.facade.application.transfer;

import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferAddDto;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferFlowDto;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferRemoveDto;
import com.calnelor.elephant.archives.core.facade.dto.transfer.TransferSetTargetListDto;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;

import org.springframework.validation.annotation.Validated;

/**
 * finishTransfer identifies the flow by its workflow number as a plain string, so its only
 * parameter check is that the string is not blank.
 */
public interface TransferFacade {

    /**
     * 创建流程
     * @param dto
     */
    void createTransferFlow(@Validated(TransferFlowDto.Create.class) TransferFlowDto dto);

    /**
     * 通过ID删除流程
     *
     * @param dto
     */
    void deleteFlowById(@Validated(TransferFlowDto.Delete.class) TransferFlowDto dto);

    /**
     * 修改转移流程
     *
     * @param dto
     */
    void updateTransferFlow(@Validated(TransferFlowDto.Update.class) TransferFlowDto dto);

    /**
     * 添加转移操作
     * @param dto
     */
    void addOperationVolume(@Valid TransferAddDto dto);

    /**
     * 设置流程任务位置
     * @param setTargetListDto
     */
    void setTransferLocation(@Valid TransferSetTargetListDto setTargetListDto);

    /**
     * 删除转移操作
     * @param removeDto
     */
    void removeTransferOperation(@Valid TransferRemoveDto removeDto);

    /**
     * 完成转移流程
     * @param workflowNo
     */
    void finishTransfer(@NotBlank String workflowNo);



}
