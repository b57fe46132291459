/*
 * RCJT tenant's override of the commit check, picked by the Dispatch tenant code. checkCommit runs
 * a fixed chain of checks: unconverted image files, unrecognised images, uncalculated tickets,
 * externally locked tickets, and the bill's own state. It stops at the first failure and returns
 * false with a message. Only when every check passes does it return true with an empty message.
 * The file, image, bill and logger members come from DefaultBillImageTicketServiceImpl; only
 * TicketService is injected here.
 */
package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.BillDataStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.CalculateStatus;
import com.alibaba.fastjson.JSON;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.BaseBill;

import io.vavr.Tuple2;

import org.springframework.stereotype.Service;

/**
 * RCJTBillImageTicketServiceImpl extend DefaultBillImageTicketServiceImpl
 */
@Dispatch(tenantCode = "RCJT")
@Service
public class RCJTBillImageTicketServiceImpl extends DefaultBillImageTicketServiceImpl {

    /**
    * 票据服务
    */
    private final TicketService ticketService;

    /**
     * Check order sets which message the caller sees: a bill that has both unconverted files and
     * locked tickets reports only the file problem.
     */
    @Override
    public Tuple2<Boolean, String> checkCommit(Long tenantId, String billCode) {
        //检查1
        Integer noFinishTransformCount = imageFileService.noFinishTransformCount(tenantId, billCode);
        if (noFinishTransformCount > 0) {
            //代表有影像文件没有完成转换
            logger.info("billCode:{}下的影像文件未完成转换", billCode);
            return new Tuple2<>(false, billCode + "下的影像文件未完成转换");
        }
        //检查2
        Integer noFinishRecCount = imageService.noFinishRecImageCount(tenantId, billCode);
        if (noFinishRecCount > 0) {
            //代表有影像没有完成字段识别
            logger.info("billCode:{}下的影像未完成计算", billCode);
            return new Tuple2<>(false, billCode + "下的影像未完成计算");
        }
        //检查3
        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(tenantId, billCode);
        if (noFinishCalculateTicket > 0) {
            //代表有单证没有完成计算
            logger.info("billCode:{}下的单证未完成计算", billCode);
            return new Tuple2<>(false, billCode + "下的单证未完成计算");
        }
        //检查4
        Integer externalLockTicket = ticketService.externalLockTicket(tenantId, billCode);
        if (externalLockTicket > 0) {
            logger.info("该单据下有已锁定的发票，不可提交，请脱挂后再进行提交");
            return new Tuple2<>(false, "该单据下有已锁定的发票，不可提交，请脱挂后再进行提交");
        }

        //检查5 电子保单状态为待提交、暂挂起、已退回、己提交
        BaseBill baseBill = JSON.parseObject(JSON.toJSONString(baseBillService.selectBaseBillByCode(tenantId, billCode)), BaseBill.class);
        if (ValidatorUtil.isEmpty(baseBill)) {
            logger.info("billCode:{} baseBill is not found", billCode);
            return new Tuple2<>(false, "未查询到该单据号:" + billCode);
        }
        // The constant's code is the receiver of equals, so a null calculate status fails this
        // check instead of throwing.
        if (!CalculateStatus._1.getCode().equals(baseBill.getCalculateStatus())) {
            logger.info("billCode:{}未完成计算", billCode);
            return new Tuple2<>(false, billCode + "未完成计算");
        }
        // Only the codes of BillDataStatus _0, _6, _2 and _4 pass; any other value, including
        // null, is rejected.
        if (!BillDataStatus._0.getCode().equals(baseBill.getBillDataStatus())
            && !BillDataStatus._6.getCode().equals(baseBill.getBillDataStatus())
            && !BillDataStatus._2.getCode().equals(baseBill.getBillDataStatus())
            && !BillDataStatus._4.getCode().equals(baseBill.getBillDataStatus())) {
            logger.info("billCode:{}非待提交、暂挂起、已退回或已提交状态不可提交", billCode);
            return new Tuple2<>(false, billCode + "非待提交、暂挂起、已退回或已提交状态不可提交");
        }
        return new Tuple2<>(true, "");
    }

    /**
     * Constructor injection fills the final ticketService field used by checks 3 and 4.
     */
    public RCJTBillImageTicketServiceImpl(TicketService ticketService) {
        this.ticketService = ticketService;
    }
}
