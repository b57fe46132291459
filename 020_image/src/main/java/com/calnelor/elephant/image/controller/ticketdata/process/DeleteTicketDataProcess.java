/*
 * Deletes one ticket data row by primary key and turns the affected row count into a success or
 * failure response.
 */
package com.calnelor.elephant.image.controller.ticketdata.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.repository.dao.TicketDataDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 删除提单流程
 *
 */
@Service
public class DeleteTicketDataProcess extends AbstractKeyProcess<Long, BaseRequest, Boolean> {

    @Autowired
    private TicketDataDao ticketDataDao;

    /**
     * 删除提单业务流程处理
     *
     * @param ticketDataId  提单Id
     * @param request 用户请求对象
     * @return 返回是否成功响应对象
     */
    @Override
    protected CommonResponse<Boolean> process(Long ticketDataId, BaseRequest request) throws RuntimeException {

        // Any count above zero is success. Zero, for example an id with no row, gives the failed
        // '无记录删除' response rather than an exception.
        int result = ticketDataDao.deleteByPrimaryKey(ticketDataId);
        if (result > 0) {
            return CommonResponse.ok("删除成功", true);
        }
        return CommonResponse.failed("无记录删除");
    }
}
