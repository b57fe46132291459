/*
 * Turns a batch of invoice bookkeeping status records into one message per record. check validates
 * every record and requires invoice code, number and status, plus a parseable posting date when
 * the status is "A". process then copies seven fields of each record into a
 * BookkeepingStatusChangeMsg and sends it through MsgService in list order. An exception while
 * sending stops the loop and returns a failure response carrying the exception message. Messages
 * already sent for earlier records are not undone by this code.
 */
package com.calnelor.bigproject.openapi.controller.invoicemain.process;

import com.calnelor.bigproject.in.core.domain.disorder.MsgService;
import com.calnelor.bigproject.in.core.model.domain.BookkeepingStatusChangeMsg;
import com.calnelor.bigproject.in.core.util.DateTimeUtil;
import com.calnelor.bigproject.openapi.client.model.BookkeepingStatusChangeRequest;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.List;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * bookkeeping-state 发票记账状态接收接口
 */
@Service
public class BookkeepingStateProcess extends AbstractApiProcess<List<BookkeepingStatusChangeRequest>, Boolean> {

    private static final Logger logger = LoggerFactory.getLogger(BookkeepingStateProcess.class);

    @Autowired
    private MsgService msgService;



    @Override
    protected void check(List<BookkeepingStatusChangeRequest> requestList) throws ValidationException {
        super.check(requestList);
        // A single bad record rejects the whole list, because the first failure throws. For an
        // empty list the loop itself checks nothing.
        for (BookkeepingStatusChangeRequest request : requestList) {

            if (ValidatorUtil.isEmpty(request.getInvoiceCode())){
                throw new ValidationException("发票代码【invoiceCode】不能为空");
            }
            if (ValidatorUtil.isEmpty(request.getStatus())){
                throw new ValidationException("发票状态【status】不能为空");
            }
            if (ValidatorUtil.isEmpty(request.getInvoiceNo())){
                throw new ValidationException("发票号码【invoiceNo】不能为空");
            }
            // A posting date is required only for status "A"; for any other status it may be empty
            // or malformed and is still copied into the message.
            if ("A".equals(request.getStatus())){
                if (ValidatorUtil.isEmpty(request.getPostingDate())){
                    throw new ValidationException("记账日期【postingDate】不能为空");
                }else {
                    try{
                        // Parsed only to test the format; the result is discarded and the original
                        // string is what gets sent. Any exception from the parse is turned into a
                        // ValidationException.
                        DateTimeUtil.getStrDate(request.getPostingDate());
                    }catch (Exception e){
                        throw new ValidationException("记账日期【postingDate】格式不正确,列：20200202");
                    }

                }
            }
        }
    }

    @Override
    protected CommonResponse<Boolean> process(List<BookkeepingStatusChangeRequest> requestList) throws RuntimeException {
        try {

            for (BookkeepingStatusChangeRequest request : requestList) {

                // A fresh message is built for each record. invoiceCategory, sellerNo and
                // purchaserNo are copied as given, even when empty, because check does not require
                // them.
                BookkeepingStatusChangeMsg statusChangeMsg = new BookkeepingStatusChangeMsg();
                statusChangeMsg.setInvoiceCategory(request.getInvoiceCategory());
                statusChangeMsg.setInvoiceCode(request.getInvoiceCode());
                statusChangeMsg.setInvoiceNo(request.getInvoiceNo());
                statusChangeMsg.setPostingDate(request.getPostingDate());
                statusChangeMsg.setSellerNo(request.getSellerNo());
                statusChangeMsg.setStatus(request.getStatus());
                statusChangeMsg.setPurchaserNo(request.getPurchaserNo());


                msgService.sendBookkeepingStateMsg(statusChangeMsg);


            }

            return CommonResponse.ok("操作成功.");
        } catch (Exception e) {
            // Exceptions become a failure response instead of propagating. For example, if the
            // third of five sends throws, the first two messages are already out and the caller
            // gets 操作异常 followed by the exception message.
            logger.error("bookkeepingStateProcess exception:{}",e);
            return CommonResponse.failed("操作异常：" + e.getMessage());
        }
    }
}
