/*
 * Exposes the borrow-request HTTP endpoints and hands each request to one injected process object,
 * returning that process's execute result unchanged as a CommonResponse. The controller keeps no
 * state beyond thirteen final process references set once in the constructor, so any validation,
 * persistence or workflow logic runs inside those processes. On routes that carry a path id or a
 * header, the controller first copies that value onto the request body object, so the process sees
 * one object holding both. The routes cover outer links, apply submission, grants, physical lend
 * and return registration, approval forms and the two approval callbacks.
 */
package com.calnelor.elephant.archives.controller.borrow;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.client.dto.borrow.BaseBorrowApplyRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyApprovalDefinitionProcessRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyApprovalResponse;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyDecryptRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyForAliUserRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyForUserRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplyRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowApplySaveRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowCancelGrantRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowGrantRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowMaterialRegistrationRequest;
import com.calnelor.elephant.archives.client.dto.borrow.BorrowPendingApprovalRequest;
import com.calnelor.elephant.archives.controller.BaseController;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowApplyForAliUserSaveProcess;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowApplyForUserSaveProcess;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowApprovalCallbackProcess;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowApprovalDefinitionProcess;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowApprovalPendingCallbackProcess;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowApprovalSaveProcess;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowCancelGrantProcess;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowGrantProcess;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowMaterialGiveBackProcess;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowMaterialLendProcess;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowOuterLinkCreateProcess;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowOuterLinkDecryptProcess;
import com.calnelor.elephant.archives.controller.borrow.process.BorrowReceiveProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;

@Api(tags = "借阅申请")
@ApiV1Archives
public class BorrowController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(BorrowController.class);

    /**
     * Each process serves exactly one handler, except borrowApprovalSaveProcess, which serves both
     * the POST and the PUT on /borrow/approval.
     */
    private final BorrowGrantProcess borrowGrantProcess;
    private final BorrowCancelGrantProcess borrowCancelGrantProcess;
    /**
     * The field name and its type differ here: borrowMaterialRegistrationProcess holds a
     * BorrowMaterialLendProcess and backs the lend registration route.
     */
    private final BorrowMaterialLendProcess borrowMaterialRegistrationProcess;
    /**
     * Holds a BorrowMaterialGiveBackProcess and backs the return registration route, despite the
     * registration-style field name.
     */
    private final BorrowMaterialGiveBackProcess borrowMaterialBackRegistrationProcess;
    private final BorrowApprovalSaveProcess borrowApprovalSaveProcess;
    private final BorrowApplyForAliUserSaveProcess borrowApplyForAliUserSaveProcess;
    private final BorrowApplyForUserSaveProcess borrowApplyForUserSaveProcess;
    private final BorrowApprovalCallbackProcess borrowApprovalCallbackProcess;
    /**
     * Holds a BorrowApprovalPendingCallbackProcess and backs the pending-approver callback route.
     */
    private final BorrowApprovalPendingCallbackProcess borrowApprovalPendingProcess;
    private final BorrowApprovalDefinitionProcess borrowApprovalDefinitionProcess;
    private final BorrowReceiveProcess borrowReceiveProcess;
    private final BorrowOuterLinkCreateProcess borrowOuterLinkCreateProcess;
    private final BorrowOuterLinkDecryptProcess borrowOuterLinkDecryptProcess;

    @PostMapping(value = "/borrow/outer-link")
    @ApiOperation(value = "创建外链", notes = "创建外链")
    public CommonResponse createOuterLink(@RequestBody BaseBorrowApplyRequest request) {
        // The body is bound as the base apply request type, and the process receives it as is,
        // with no path or header values added.
        return borrowOuterLinkCreateProcess.execute(request);
    }

    @AuthorizedDefinition(authentication = false)
    @PostMapping(value = "/borrow/outer-link/decrypt")
    @ApiOperation(value = "根据安全码解析借阅编号", notes = "根据安全码解析借阅编号")
    public CommonResponse decryptBorrowId(@RequestBody BorrowApplyDecryptRequest request) {
        return borrowOuterLinkDecryptProcess.execute(request);
    }

    @PostMapping(value = "/borrow/apply")
    @ApiOperation(value = "提交借阅申请", notes = "提交借阅资料申请")
    public CommonResponse submitBorrowApply(@RequestBody BorrowApplyRequest request) {
        // Submission of a new apply goes to the receive process. Approval forms created on
        // someone's behalf use the apply-for-user routes further down.
        return borrowReceiveProcess.execute(request);
    }

    @PostMapping(value = "/borrow/grant/{borrow-id}")
    @ApiOperation(value = "保存授权", notes = "保存授权")
    public CommonResponse grantBorrowApply(@PathVariable(value = "borrow-id", required = true) Long borrowId, @RequestBody BorrowGrantRequest request) {
        // The path id is set on the request after the body is bound. For a plain setter, POST
        // /borrow/grant/42 with a body borrowId of 7 reaches the process carrying 42.
        request.setBorrowId(borrowId);
        return borrowGrantProcess.execute(request);
    }

    /**
     * This route shares its path with the grant route above, and the HTTP method alone (POST or
     * DELETE) picks granting or cancelling.
     */
    @DeleteMapping(value = "/borrow/grant/{borrow-id}")
    @ApiOperation(value = "取消授权", notes = "取消授权")
    public CommonResponse cancelGrantBorrowApply(@PathVariable(value = "borrow-id", required = true) Long borrowId, @RequestBody BorrowCancelGrantRequest request) {
        return borrowCancelGrantProcess.execute(request);
    }

    @PostMapping(value = "/borrow/material-registration/{borrow-id}")
    @ApiOperation(value = "实物借出登记", notes = "实物借出登记")
    public CommonResponse materialBorrowRegistration(@PathVariable(value = "borrow-id", required = true) Long borrowId, @RequestBody BorrowMaterialRegistrationRequest request) {
        // As with grant, the path id is pushed onto the body object before delegating, so the lend
        // process reads the id from the request.
        request.setBorrowId(borrowId);
        return borrowMaterialRegistrationProcess.execute(request);
    }

    /**
     * This route binds the same BorrowMaterialRegistrationRequest type as the lend route. Only the
     * path and the process chosen tell a return apart from a lend.
     */
    @PostMapping(value = "/borrow/material-back-registration/{borrow-id}")
    @ApiOperation(value = "实物归还登记", notes = "实物归还登记")
    public CommonResponse materialBackRegistration(@PathVariable(value = "borrow-id", required = true) Long borrowId, @RequestBody BorrowMaterialRegistrationRequest request) {
        request.setBorrowId(borrowId);
        return borrowMaterialBackRegistrationProcess.execute(request);
    }

    @GetMapping(value = "/borrow/approval")
    @ApiOperation(value = "根据流程代码查询流程", notes = "根据流程代码查询流程")
    public CommonResponse getApprovalDefinitionProcess(BorrowApplyApprovalDefinitionProcessRequest request) {
        return borrowApprovalDefinitionProcess.execute(request);
    }

    @PostMapping(value = "/borrow/apply-for-user")
    @ApiOperation(value = "替员工创建审批申请单", notes = "替员工创建审批申请单")
    public CommonResponse createUserBorrowApply(@RequestBody BorrowApplyForUserRequest request) {
        // Creates an approval form on behalf of another user. The /ali sibling below takes its own
        // request type and process.
        return borrowApplyForUserSaveProcess.execute(request);
    }

    @PostMapping(value = "/borrow/apply-for-user/ali")
    @ApiOperation(value = "替阿里员工创建审批申请单", notes = "替阿里员工创建审批申请单")
    public CommonResponse createAliUserBorrowApply(@RequestBody BorrowApplyForAliUserRequest request) {
        // This handler is separate from the plain apply-for-user route because it binds a
        // different request class and calls a different save process.
        return borrowApplyForAliUserSaveProcess.execute(request);
    }

    @PostMapping(value = "/borrow/approval")
    @ApiOperation(value = "创建审批申请单", notes = "创建审批申请单")
    public CommonResponse createApprovalBorrowApply(@RequestBody BorrowApplySaveRequest request) {
        // Create and update both call this same process. The controller passes no flag to tell
        // them apart, so any create-versus-update choice rests on what the body carries.
        return borrowApprovalSaveProcess.execute(request);
    }

    /**
     * The PUT counterpart of the POST above. It binds the same BorrowApplySaveRequest and calls
     * the same execute method.
     */
    @PutMapping (value = "/borrow/approval")
    @ApiOperation(value = "修改审批申请单", notes = "创建审批申请单")
    public CommonResponse updateApprovalBorrowApply(@RequestBody BorrowApplySaveRequest request) {
        return borrowApprovalSaveProcess.execute(request);
    }

    @PostMapping(value = "/borrow/approval/callback")
    @ApiOperation(value = "审批回调", notes = "审批回调")
    public CommonResponse receiveApprovalCallback(@RequestHeader("processInstanceId") String processInstanceId, @RequestBody BorrowApplyApprovalResponse request) {
        // The processInstanceId header is required by @RequestHeader's default, so Spring rejects
        // a callback without it before this method runs. Otherwise the header value is copied onto
        // the body for the callback process.
        request.setProcessInstanceId(processInstanceId);
        return borrowApprovalCallbackProcess.execute(request);
    }

    @PostMapping(value = "/borrow/approval-user/callback")
    @ApiOperation(value = "待审批人信息回调", notes = "待审批人信息回调")
    public CommonResponse receiveApprovalUserCallback(@RequestBody BorrowPendingApprovalRequest request) {
        // The pending-approver callback takes everything from the body and reads no header, unlike
        // the approval callback above.
        return borrowApprovalPendingProcess.execute(request);
    }

    /**
     * Spring fills every process through this constructor, and each final field is assigned once
     * here. No null checks are made, so a missing bean surfaces as a context startup failure
     * rather than at request time.
     */
    public BorrowController(BorrowGrantProcess borrowGrantProcess, BorrowCancelGrantProcess borrowCancelGrantProcess, BorrowMaterialLendProcess borrowMaterialRegistrationProcess, BorrowMaterialGiveBackProcess borrowMaterialBackRegistrationProcess, BorrowApprovalSaveProcess borrowApprovalSaveProcess, BorrowApplyForAliUserSaveProcess borrowApplyForAliUserSaveProcess, BorrowApplyForUserSaveProcess borrowApplyForUserSaveProcess, BorrowApprovalCallbackProcess borrowApprovalCallbackProcess, BorrowApprovalPendingCallbackProcess borrowApprovalPendingProcess, BorrowApprovalDefinitionProcess borrowApprovalDefinitionProcess, BorrowReceiveProcess borrowReceiveProcess, BorrowOuterLinkCreateProcess borrowOuterLinkCreateProcess, BorrowOuterLinkDecryptProcess borrowOuterLinkDecryptProcess) {
        this.borrowGrantProcess = borrowGrantProcess;
        this.borrowCancelGrantProcess = borrowCancelGrantProcess;
        this.borrowMaterialRegistrationProcess = borrowMaterialRegistrationProcess;
        this.borrowMaterialBackRegistrationProcess = borrowMaterialBackRegistrationProcess;
        this.borrowApprovalSaveProcess = borrowApprovalSaveProcess;
        this.borrowApplyForAliUserSaveProcess = borrowApplyForAliUserSaveProcess;
        this.borrowApplyForUserSaveProcess = borrowApplyForUserSaveProcess;
        this.borrowApprovalCallbackProcess = borrowApprovalCallbackProcess;
        this.borrowApprovalPendingProcess = borrowApprovalPendingProcess;
        this.borrowApprovalDefinitionProcess = borrowApprovalDefinitionProcess;
        this.borrowReceiveProcess = borrowReceiveProcess;
        this.borrowOuterLinkCreateProcess = borrowOuterLinkCreateProcess;
        this.borrowOuterLinkDecryptProcess = borrowOuterLinkDecryptProcess;
    }
}
