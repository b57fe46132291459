/*
 * Loads a single ticket data row by primary key and returns it as a TicketDataDTO, or a failed
 * response when no row matches.
 */
package com.calnelor.elephant.image.controller.ticketdata.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.TicketDataDTO;
import com.calnelor.elephant.image.repository.dao.TicketDataDao;
import com.calnelor.elephant.image.repository.model.TicketDataEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 提单详情流程
 *
 */
@Service
public class GetTicketDataDetailProcess extends AbstractKeyProcess<Long, BaseRequest, TicketDataDTO> {

    @Autowired
    private TicketDataDao ticketDataDao;

    /**
     * 提单详情业务流程处理
     *
     * @param ticketDataId     提单Id
     * @param request     用户请求对象
     * @return 返回提单详情响应对象
     */
    @Override
    protected CommonResponse<TicketDataDTO> process(Long ticketDataId, BaseRequest request) throws RuntimeException {

        // A missing row is reported as a failed CommonResponse, not thrown, so callers must check
        // the response status rather than expect an exception.
        TicketDataEntity entity = ticketDataDao.selectByPrimaryKey(ticketDataId);
        if (entity == null) {
            return CommonResponse.failed("提单不存在");
        }
        // The entity is not returned directly. Its properties are copied onto a fresh DTO, so only
        // the client model leaves this layer.
        TicketDataDTO dto = new TicketDataDTO();
        BeanUtils.copyProperties(entity, dto);
        return CommonResponse.ok("成功", dto);
    }

}
