/*
 * Deletes one bill data row by its primary key and reports whether a row was removed.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.repository.dao.BillDataDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 删除单据数据
 */
@Service
public class DeleteBillDataProcess extends AbstractKeyProcess<Long, BaseRequest, Boolean> {

    @Autowired
    private BillDataDao billDataDao;

    @Override
    protected CommonResponse<Boolean> process(Long billDataId, BaseRequest request) throws RuntimeException {
        // The returned row count decides the answer: 0 means no row had that id, answered as
        // failed with a null result rather than an exception.
        if (billDataDao.deleteByPrimaryKey(billDataId) > 0) {
            return CommonResponse.ok("删除成功", true);
        }
        return CommonResponse.failed("无记录删除");
    }
}
