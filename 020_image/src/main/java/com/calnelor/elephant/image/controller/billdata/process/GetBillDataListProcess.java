/*
 * Answers a filtered bill-data list query with two DAO calls that take the same request object as
 * their criteria. One call counts the matching rows and the other fetches them. Each fetched
 * entity is copied into a new BillDataDTO, and the count plus the converted list are wrapped in a
 * ListResult.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.client.model.BillDataDTO;
import com.calnelor.elephant.image.client.model.GetBillDataListRequest;
import com.calnelor.elephant.image.repository.dao.BillDataDao;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetBillDataListProcess extends AbstractProcess<GetBillDataListRequest, ListResult<BillDataDTO>> {

    @Autowired
    private BillDataDao billDataDao;

    @Override
    protected CommonResponse<ListResult<BillDataDTO>> process(GetBillDataListRequest request) throws RuntimeException {
        // The count and the rows come from separate queries, so the total is whatever
        // countByEntity reports, not the size of the converted list.
        ListResult<BillDataDTO> result = new ListResult<>(
                billDataDao.countByEntity(request),
                billDataDao.selectByEntity(request).stream().map(entity -> {
                    BillDataDTO dto = new BillDataDTO();
                    BeanUtils.copyProperties(entity, dto);
                    return dto;
                }).collect(Collectors.toList())
        );
        return CommonResponse.ok("成功", result);
    }
}
