/*
 * Validates and inserts a batch of ticket data records. The check override rejects an empty batch
 * and any entry missing one of eleven required fields, throwing ValidationException with a
 * field-specific message. process inserts each DTO as its own entity and gathers the ids read back
 * from those entities. It then picks the response by how many of those ids are set.
 */
package com.calnelor.elephant.image.controller.ticketdata.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.SaveTicketDataRequest;
import com.calnelor.elephant.image.client.model.TicketDataDTO;
import com.calnelor.elephant.image.repository.dao.TicketDataDao;
import com.calnelor.elephant.image.repository.model.TicketDataEntity;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 保存提单（抽单）流程
 *
 */
@Service
public class SaveTicketDataProcess extends AbstractProcess<SaveTicketDataRequest, List<Long>> {

    @Autowired
    private TicketDataDao ticketDataDao;

    /**
     * 对请求参数进行校验
     *
     * @param request 请求参数
     * @throws ValidationException 校验异常
     */
    @Override
    protected void check(SaveTicketDataRequest request) throws ValidationException {
        // Keeps the inherited request checks ahead of the batch-specific ones below.
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getEntities())) {
            throw new ValidationException("操作对象不能为空");
        }
        // The first missing field in the first incomplete entry throws. A single response
        // therefore names only one problem, even when several entries are incomplete.
        for(TicketDataDTO entity : request.getEntities()){
            checkEmpty(entity.getTenantId(), "租户ID不能为空");
            checkEmpty(entity.getImageId(), "影像ID不能为空");
            checkEmpty(entity.getBillCreateUser(), "提单人不能为空");
            checkEmpty(entity.getBillCreateTime(), "提单时间不能为空");
            checkEmpty(entity.getScanUserId(), "扫描人ID不能为空");
            checkEmpty(entity.getScanUserName(), "扫描人姓名不能为空");
            checkEmpty(entity.getIsSecret(), "是否敏感不能为空");
            checkEmpty(entity.getWarningInfo(), "预警信息不能为空");
            checkEmpty(entity.getExceptionInfo(), "异常信息不能为空");
            checkEmpty(entity.getCheckStatus(), "验真状态不能为空");
            checkEmpty(entity.getCheckTime(), "验真时间不能为空");
        }
    }

    /**
     * 保存提单（抽单）业务流程处理
     *
     * @param request 用户请求对象
     * @return 返回是否成功响应对象
     * @throws RuntimeException 全局封装的运行时基类异常
     */
    @Override
    protected CommonResponse<List<Long>> process(SaveTicketDataRequest request) throws RuntimeException {

        // Inserts run one by one in request order. Each id is read from the entity after
        // insertSelective, so the list stays aligned with the request entries and holds null
        // wherever the entity carries no id.
        List<Long> keys = request.getEntities().stream().map(dto -> {
            TicketDataEntity entity = new TicketDataEntity();
            BeanUtils.copyProperties(dto, entity);
            ticketDataDao.insertSelective(entity);
            return entity.getTicketDataId();
        }).collect(Collectors.toList());
        // Worked example: ids [5, null, 7] give '部分新增成功' with that list, [5, 7] give '新增成功', and
        // [null, null] give the failed '无记录新增'.
        if (keys.stream().anyMatch(key -> key != null)) {
            if (keys.stream().anyMatch(key -> key == null)) {
                return CommonResponse.ok("部分新增成功", keys);
            }
            return CommonResponse.ok("新增成功", keys);
        }
        return CommonResponse.failed("无记录新增");
    }
}
