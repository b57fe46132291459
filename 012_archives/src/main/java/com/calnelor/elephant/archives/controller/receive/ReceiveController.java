/*
 * Exposes one POST endpoint that rolls back received electronic or paper archives. It hands the
 * whole request body to VoucherPaperBackProcess and returns that process's CommonResponse as is.
 */
package com.calnelor.elephant.archives.controller.receive;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.client.dto.management.ArchiveRequest;
import com.calnelor.elephant.archives.controller.BaseController;
import com.calnelor.elephant.archives.controller.receive.process.VoucherPaperBackProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * <p>
 * 档案接收控制器
 * </p>
 *
 */
@Api(tags = "档案查询")
@ApiV1Archives
@Slf4j
@AllArgsConstructor
public class ReceiveController extends BaseController {

    private final VoucherPaperBackProcess voucherPaperBackProcess;

    @PostMapping("/receive/back")
    @ApiOperation(value = "电子、纸质档案接收模块回退", notes = "电子档案接收模块回退")
    public CommonResponse backArchives(@RequestBody ArchiveRequest request) {
        // Validation and the rollback itself are supplied by the process bean's check and process
        // hooks. This controller adds no logic of its own.
        return voucherPaperBackProcess.execute(request);
    }
}
