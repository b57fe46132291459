/*
 * Applies an approval result from a callback to a sales bill. check requires five request fields,
 * and process then looks up the bill by its code and returns early when the bill already holds the
 * incoming status. Otherwise it runs the pass or reject handling inside
 * entityService.transactionalExecute. Change messages are sent only after the returned Either is
 * right, and disposeOrderService.releaseLock is called in a finally block once the transaction has
 * been attempted. Status "1" means pass and "0" reject, and handleType "1" selects the void-order
 * path.
 */
package com.calnelor.bigproject.openapi.controller.disorder.process;

import com.calnelor.bigproject.in.core.domain.bill.BillService;
import com.calnelor.bigproject.in.core.domain.disorder.DisposeOrderService;
import com.calnelor.bigproject.in.core.domain.disorder.MsgService;
import com.calnelor.bigproject.in.core.enums.bill.AuditStatusEnum;
import com.calnelor.bigproject.in.core.repository.model.SalesbillEntity;
import com.calnelor.bigproject.openapi.client.model.AuditResultDataRequest;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.control.Either;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReceiveAuditResultProcess extends AbstractApiProcess<AuditResultDataRequest, Boolean> {

    private static final Logger logger=LoggerFactory.getLogger(ReceiveAuditResultProcess.class);
    /**
     * Compared against request.getStatus(); only these two values reach a pass or reject branch.
     */
    private static final String PASS = "1";
    private static final String REJECT = "0";

    /**
     * Only these two handleType values are matched; any other value passes check, no branch in the
     * transaction runs, and the response still depends only on the Either.
     */
    private static final String DIS_ORDER = "1";    //处理方式 1：作废单
    private static final String IDENTIFY = "2";    //处理方式 2：认领

    @Autowired
    private ContextService contextService;

    @Autowired
    private DisposeOrderService disposeOrderService;


    @Autowired
    private EntityService entityService;

    @Autowired
    private BillService billService;

    @Autowired
    private MsgService msgService;


    /**
     * Each of the five fields must be non-empty, and the first missing one throws with a message
     * naming it. Values are not range-checked, so a status of "2" passes here and later matches
     * neither branch.
     */
    @Override
    protected void check(AuditResultDataRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getBillCode())){
            throw new ValidationException("申请单号【billCode】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getStatus())){
            throw new ValidationException("业务单据审批状态【status】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getWorkflowId())){
            throw new ValidationException("epm审批单号【workflowId】不能为空");
        }

        if (ValidatorUtil.isEmpty(request.getSystemOrig())){
            throw new ValidationException("系统来源【systemOrig】不能为空");
        }
        if (ValidatorUtil.isEmpty(request.getHandleType())){
            throw new ValidationException("处理方式【handleType】不能为空");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(AuditResultDataRequest request) throws RuntimeException {
        String billCode = request.getBillCode();
        String workflowId = request.getWorkflowId();
        String systemOrig = request.getSystemOrig();
        String handleRemark = request.getHandleRemark();
        String auditDate = request.getAuditDate();
        String status = request.getStatus();
        String handleType = request.getHandleType();

        // May be null when no bill matches billCode; the idempotency check is skipped then, and a
        // pass or reject of handling type 1 fails before any service call receives this value.
        SalesbillEntity salesBillEntity = billService.selectSalesbillByBusinessId(billCode);
        // Example: handleType "1" with status "0" and no bill found gives a failure response
        // naming the billCode before any transaction starts. For other handleType or status values
        // a missing bill is not rejected here.
        if (salesBillEntity == null && DIS_ORDER.equals(handleType) && (REJECT.equals(status) || PASS.equals(status))) {
            return CommonResponse.failed("操作异常：申请单号【" + billCode + "】对应的单据不存在");
        }


        // Idempotency: a repeated callback whose status already matches the stored audit status
        // ("0" with the REJECT code, "1" with the PASS code) returns success without a
        // transaction, without messages and without calling releaseLock.
        if (ValidatorUtil.isNotEmpty(salesBillEntity)){
            if (REJECT.equals(status) && AuditStatusEnum.REJECT.getCode().intValue() == salesBillEntity.getAuditStatus().intValue()){
                return CommonResponse.ok("操作成功.");
            }

            if (PASS.equals(status) && AuditStatusEnum.PASS.getCode().intValue() == salesBillEntity.getAuditStatus().intValue()){
                return CommonResponse.ok("操作成功.");

            }

        }

        // The lambda's work runs through transactionalExecute, and the resulting Either decides
        // the reply; its left value becomes the text of the failure message at the end.
        Either<String, SalesbillEntity> objects = entityService.transactionalExecute(() -> {
            logger.info("开始处理审批结果,billCode：{}",billCode);
            try {
                // 处理结果
                if (DIS_ORDER.equals(handleType)){

                    if (REJECT.equals(status)){
                        disposeOrderService.auditNotPass(salesBillEntity,systemOrig,handleRemark,workflowId,auditDate);
                    }else if (PASS.equals(status)){
                        disposeOrderService.auditPass(salesBillEntity, systemOrig, handleRemark, workflowId,auditDate);
                    }

                }else if(IDENTIFY.equals(handleType)){
                    // todo 认领业务逻辑

                }
            } catch (Exception e) {
                // Rethrows after logging, so the exception leaves the lambda rather than being
                // swallowed inside it.
                logger.error("receiveAuditResultProcess exception:{}",e);
                throw e;
            }
            logger.info("结束处理审批结果,billCode：{}",billCode);
            // The right-hand value is never read; only isRight() is checked afterwards.
            return null;
        });



        try {
            // Messages go out only on success and only for handleType "1". A reject sends the
            // change message and then unlocks coordination for the bill, and a pass sends the sync
            // message before the change message.
            if (objects.isRight()){


                //发送销项单变更消息
                if (DIS_ORDER.equals(handleType)) {
                    if (REJECT.equals(status)) {
                        msgService.sendSalesbillChangeMsg(salesBillEntity.getSalesbillNo());
                        msgService.unLockCoordination(salesBillEntity);
                    } else if (PASS.equals(status)) {
                        msgService.sendSynDataMsg(salesBillEntity.getSalesbillNo());
                        msgService.sendSalesbillChangeMsg(salesBillEntity.getSalesbillNo());
                    }
                }


                return CommonResponse.ok("操作成功.");
            }else {
                return CommonResponse.failed("操作异常："+objects.getLeft());
            }
        }catch (Exception e){
            throw e;
        }finally {
            // Runs on every path past the idempotency check, including a left Either and
            // exceptions thrown by the message calls.
            disposeOrderService.releaseLock(salesBillEntity);
        }

    }


}
