/*
 * Serves a paged list of data operation log entries for one code, pairing the total count with the
 * requested page so the client can paginate.
 */
package com.calnelor.elephant.wilmar.image.controller;

import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.wilmar.image.core.domain.dataoperatelog.DataOperateLogService;
import com.calnelor.elephant.wilmar.image.core.repository.model.DataOperateLogEntity;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据操作日志
 */
@RestController
public class DataOperateController extends BaseController {

    @Autowired
    private DataOperateLogService dataOperateLogService;

    @AuthorizedDefinition(authorization = false)
    @RequestMapping(value = "/selectDataOperate", method = RequestMethod.GET)
    public ListResult<DataOperateLogEntity> selectDataOperate(@RequestParam("code") String code
            , @RequestParam("pageNo") int pageNo, @RequestParam("pageSize") int pageSize){

        // Both calls filter by the same code and pass null as the second criterion, so the count
        // covers the same set the page is taken from.
        return new ListResult<>(dataOperateLogService.countByCode(code,null)
                ,dataOperateLogService.selectByCode(code,null,pageNo,pageSize));
    }
}
