/*
 * Loads one bill record by primary key and returns a BillDataDTO populated from the entity through
 * the shared BeanUtils helper.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BillDataDTO;
import com.calnelor.elephant.image.repository.dao.BillDataDao;
import com.calnelor.elephant.image.repository.model.BillDataEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetBillDataDetailProcess extends AbstractKeyProcess<Long, BaseRequest, BillDataDTO> {

    @Autowired
    private BillDataDao billDataDao;

    @Override
    protected CommonResponse<BillDataDTO> process(Long billDataId, BaseRequest request) throws RuntimeException {
        BillDataEntity entity = billDataDao.selectByPrimaryKey(billDataId);
        // A missing row becomes a failed response, not an exception, so callers must check the
        // response state rather than expect a null DTO.
        if (entity == null) {
            return CommonResponse.failed("单据不存在");
        }
        // A fresh DTO is created for each call, so the entity object is never handed to the
        // caller.
        BillDataDTO dto = new BillDataDTO();
        BeanUtils.copyProperties(entity, dto);
        return CommonResponse.ok("成功", dto);
    }
}
