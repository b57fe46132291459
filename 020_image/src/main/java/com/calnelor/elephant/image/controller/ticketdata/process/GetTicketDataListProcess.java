/*
 * Builds a list result for ticket data matching a filter request. The DAO is asked for the count
 * and for the matching rows, and each row entity is copied into a DTO before both are wrapped in a
 * ListResult.
 */
package com.calnelor.elephant.image.controller.ticketdata.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.client.model.GetTicketDataListRequest;
import com.calnelor.elephant.image.client.model.TicketDataDTO;
import com.calnelor.elephant.image.repository.dao.TicketDataDao;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 提单列表流程
 *
 */
@Service
public class GetTicketDataListProcess extends AbstractProcess<GetTicketDataListRequest, ListResult<TicketDataDTO>> {

    @Autowired
    private TicketDataDao ticketDataDao;

    /**
     * 提单列表业务流程处理
     *
     * @param request 用户分页请求对象
     * @return 返回提单列表响应对象
     * @throws RuntimeException 全局封装的运行时基类异常
     */
    @Override
    protected CommonResponse<ListResult<TicketDataDTO>> process(GetTicketDataListRequest request)
            throws RuntimeException {
        // Both queries receive the same request object. The count runs first because Java
        // evaluates constructor arguments left to right. When nothing matches, an ok response
        // still comes back, holding the returned count and an empty list.
        ListResult<TicketDataDTO> result = new ListResult<>(
                ticketDataDao.countByEntity(request),
                ticketDataDao.selectByEntity(request).stream().map(entity -> {
                    // Each entity maps to a new DTO, keeping the row order that selectByEntity
                    // returned.
                    TicketDataDTO dto = new TicketDataDTO();
                    BeanUtils.copyProperties(entity, dto);
                    return dto;
                }).collect(Collectors.toList()));
        return CommonResponse.ok("成功", result);
    }
}
