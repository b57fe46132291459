/*
 * Exposes one POST endpoint that passes a ticket-bill relation request unchanged to
 * ModifyTicketBillRelationProcess and returns that process's CommonResponse as-is. The constructor
 * supplies the process, and the controller keeps no other state.
 */
package com.calnelor.elephant.image.controller.devops;

import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.model.ModifyTicketBillRelationRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.devops.process.ModifyTicketBillRelationProcess;

import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * devops
 */
@ApiV1Image
public class DevOpsController extends BaseController {

    /**
     * Final and set only in the constructor, so every request goes through the same process
     * instance.
     */
    private final ModifyTicketBillRelationProcess modifyTicketBillRelationProcess;

    @RedisLockMD5
    @ApiOperation(value = "修复单证的单据关系id")
    @PostMapping("/devops/modifyTicketBillRelation")
    public CommonResponse reRecImage(@RequestBody ModifyTicketBillRelationRequest request){
        // The controller adds no checks of its own, so any validation or error handling for the
        // request is left to the process.
        return modifyTicketBillRelationProcess.execute(request);
    }


    public DevOpsController(ModifyTicketBillRelationProcess modifyTicketBillRelationProcess){
        this.modifyTicketBillRelationProcess = modifyTicketBillRelationProcess;
    }
}
