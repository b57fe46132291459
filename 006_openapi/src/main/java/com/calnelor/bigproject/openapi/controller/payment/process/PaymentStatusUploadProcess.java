/*
 * Turns an uploaded list of payment statuses into a single queue message. The message carries the
 * first record's sales bill number, the buyer and seller tax numbers looked up from that bill, and
 * the whole list serialized as JSON. It is sent through sendByDirectExchange to
 * in.paymentUploadQueue. Any exception along the way becomes a failed response that carries the
 * exception's message.
 */
package com.calnelor.bigproject.openapi.controller.payment.process;

import com.alibaba.fastjson.JSON;
import com.calnelor.bigproject.in.core.domain.bill.BillService;
import com.calnelor.bigproject.in.core.model.domain.PaymentUploadMsg;
import com.calnelor.bigproject.in.core.repository.model.SalesbillEntity;
import com.calnelor.bigproject.openapi.client.model.PaymentStatusUploadRequest;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 付款状态接收进项接口
 */
@Service
public class PaymentStatusUploadProcess extends AbstractApiProcess<List<PaymentStatusUploadRequest>,Boolean> {
    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private BillService billService;

    @Override
    protected void check(List<PaymentStatusUploadRequest> request) throws ValidationException {
        super.check(request);
    }

    @Override
    protected CommonResponse<Boolean> process(List<PaymentStatusUploadRequest> request) throws RuntimeException {
        try{
            //封装发送
            PaymentUploadMsg paymentUploadMsg=new PaymentUploadMsg();
            //单号
            paymentUploadMsg.setSalesbillNo(request.get(0).getSalesbillNo());
            //判断是否有单号
            if(ValidatorUtil.isNotEmpty(request.get(0).getSalesbillNo())){
                // If this lookup returns null, the getters below throw and the upload fails before
                // anything is sent.
                SalesbillEntity salesbill = billService.selectSalesbillBySalesbillNo(request.get(0).getSalesbillNo());
                paymentUploadMsg.setPurchaserTaxNo(salesbill.getPurchaserTaxNo());
                paymentUploadMsg.setSellerTaxNo(salesbill.getSellerTaxNo());
            }
            // The JSON payload holds the full list, not just the first record, so consumers still
            // see every status record.
            paymentUploadMsg.setJson(JSON.toJSONString(request));
            //发送消息到付款接收进项接口的队列
            rabbitmqUtils.sendByDirectExchange("in.paymentUploadQueue",paymentUploadMsg);
            return CommonResponse.ok("付款状态上传成功");
        }catch (Exception e){
            return CommonResponse.failed("调用付款状态上传异常:"+e.getMessage());
        }
    }
}
