/*
 * Validates and applies a batch of ticket data updates keyed by ticketDataId. check rejects an
 * empty batch or any entry without an id. process copies each DTO into an entity, updates it by
 * primary key and collects the affected row count for each entry. It then reports full, partial or
 * no success from those counts.
 */
package com.calnelor.elephant.image.controller.ticketdata.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.TicketDataDTO;
import com.calnelor.elephant.image.client.model.UpdateTicketDataRequest;
import com.calnelor.elephant.image.repository.dao.TicketDataDao;
import com.calnelor.elephant.image.repository.model.TicketDataEntity;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 根据实体更新提单流程
 *
 */
@Service
public class UpdateTicketDataProcess extends AbstractProcess<UpdateTicketDataRequest, Boolean> {

    @Autowired
    private TicketDataDao ticketDataDao;

    /**
     * 对请求参数进行校验
     *
     * @param request 请求参数
     * @throws ValidationException 校验异常
     */
    @Override
    protected void check(UpdateTicketDataRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getEntities())) {
            throw new ValidationException("操作对象不能为空");
        }
        for (TicketDataDTO entity : request.getEntities()) {
            // The id is the only field checked here because it selects the row to update.
            checkEmpty(entity.getTicketDataId(), "ticketDataId不能为空");
        }
    }

    /**
     * 根据实体更新提单业务流程处理
     *
     * @param request 用户请求对象
     * @return 返回是否成功响应对象
     * @throws RuntimeException 全局封装的运行时基类异常
     */
    @Override
    protected CommonResponse<Boolean> process(UpdateTicketDataRequest request) throws RuntimeException {

        // Each entry is updated separately, so results[i] is the row count for request entry i.
        List<Integer> results = request.getEntities().stream().map(dto -> {
            TicketDataEntity entity = new TicketDataEntity();
            BeanUtils.copyProperties(dto, entity);
            return ticketDataDao.updateByPrimaryKeySelective(entity);
        }).collect(Collectors.toList());
        // Only counts of exactly 1 and 0 are tested: [1, 0, 1] gives '部分更新成功', [1, 1] gives
        // '更新成功', and [0, 0] gives the failed '无记录更新'. Both success cases return true, so the
        // message is the only way to tell partial from full success.
        if (results.stream().anyMatch(result -> result == 1)) {
            if (results.stream().anyMatch(result -> result == 0)) {
                return CommonResponse.ok("部分更新成功", true);
            }
            return CommonResponse.ok("更新成功", true);
        }
        return CommonResponse.failed("无记录更新");
    }
}
