/*
 * Serves the ticket endpoints declared by TicketApi, handing each request straight to one process
 * object and returning its CommonResponse. Most processes are autowired fields. Delete-person,
 * save, submit, both label saves and history labels are instead fetched by class through the
 * inherited process helper. Only deletePersonTicketList, deletePublicTicketList,
 * operationDeleteTicket, clearTicketData, saveTicketData, submitTicket, sendVerify, sendPDFVerify
 * and pdfVerifyPass carry @RedisLockMD5. sendPDFVerify and pdfVerifyPass also declare their own
 * POST mappings here.
 */
package com.calnelor.elephant.image.controller.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.TicketApi;
import com.calnelor.elephant.image.client.model.BatchEditRequest;
import com.calnelor.elephant.image.client.model.BatchTicketRequest;
import com.calnelor.elephant.image.client.model.ClearTicketDataRequest;
import com.calnelor.elephant.image.client.model.DeleteTicketListRequest;
import com.calnelor.elephant.image.client.model.GetBaseTicketListRequest;
import com.calnelor.elephant.image.client.model.GetClaimTicketListRequest;
import com.calnelor.elephant.image.client.model.GetExceAndWarnInfoRequest;
import com.calnelor.elephant.image.client.model.GetHistoryLabelsRequest;
import com.calnelor.elephant.image.client.model.GetTicketDataRequest;
import com.calnelor.elephant.image.client.model.GetTicketDetailRequest;
import com.calnelor.elephant.image.client.model.GetTicketManyRequest;
import com.calnelor.elephant.image.client.model.GetTicketTypeListRequest;
import com.calnelor.elephant.image.client.model.GetVerifyTagRequest;
import com.calnelor.elephant.image.client.model.ReCheckTicketRequest;
import com.calnelor.elephant.image.client.model.ReSendTicketRequest;
import com.calnelor.elephant.image.client.model.ReSendTicketsRequest;
import com.calnelor.elephant.image.client.model.SaveTicketDataRequest;
import com.calnelor.elephant.image.client.model.SaveTicketDetailLabelsRequest;
import com.calnelor.elephant.image.client.model.SaveTicketLabelsRequest;
import com.calnelor.elephant.image.client.model.SelectTicketAttachmentRequest;
import com.calnelor.elephant.image.client.model.SendVerifyRequest;
import com.calnelor.elephant.image.client.model.SubmitCancelRequest;
import com.calnelor.elephant.image.client.model.SubmitTicketRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.ticket.process.BatchEditTicketProcess;
import com.calnelor.elephant.image.controller.ticket.process.ClearTicketDataProcess;
import com.calnelor.elephant.image.controller.ticket.process.DeletePublicTicketListProcess;
import com.calnelor.elephant.image.controller.ticket.process.DetailSaveLabelsProcess;
import com.calnelor.elephant.image.controller.ticket.process.GetBaseTicketListProcess;
import com.calnelor.elephant.image.controller.ticket.process.GetClaimTicketListProcess;
import com.calnelor.elephant.image.controller.ticket.process.GetExceAndWarnInfoProcess;
import com.calnelor.elephant.image.controller.ticket.process.GetHistoryLabelsProcess;
import com.calnelor.elephant.image.controller.ticket.process.GetInvoiceTypeListProcess;
import com.calnelor.elephant.image.controller.ticket.process.GetRepeatTicketProcess;
import com.calnelor.elephant.image.controller.ticket.process.GetTicketDataProcess;
import com.calnelor.elephant.image.controller.ticket.process.GetTicketDetailProcess;
import com.calnelor.elephant.image.controller.ticket.process.GetTicketManyProcess;
import com.calnelor.elephant.image.controller.ticket.process.GetTicketTypeListProcess;
import com.calnelor.elephant.image.controller.ticket.process.GetVerifyTagProcess;
import com.calnelor.elephant.image.controller.ticket.process.OperationDeleteTicketProcess;
import com.calnelor.elephant.image.controller.ticket.process.PDFVerifyPassProcess;
import com.calnelor.elephant.image.controller.ticket.process.ReCheckTicketProcess;
import com.calnelor.elephant.image.controller.ticket.process.ReSendTicketProcess;
import com.calnelor.elephant.image.controller.ticket.process.SelectTicketAttachmentProcess;
import com.calnelor.elephant.image.controller.ticket.process.SendPDFVerifyProcess;
import com.calnelor.elephant.image.controller.ticket.process.SendVerifyFacadeProcess;
import com.calnelor.elephant.image.controller.ticket.process.SubmitCancelProcess;
import com.calnelor.elephant.image.controller.ticket.process.TicketSaveLabelsProcess;
import com.calnelor.elephant.image.controller.ticket.process.deleteperson.DefaultDeletePersonTicketListProcess;
import com.calnelor.elephant.image.controller.ticket.process.save.DefaultSaveTicketDataProcess;
import com.calnelor.elephant.image.controller.ticket.process.submit.DefaultSubmitTicketProcess;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;

import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 入口接口_票据相关
 */
@ApiV1Image
public class TicketController extends BaseController implements TicketApi {

    /**
     * Process beans are injected by type. Each one serves a single endpoint below, except
     * reSendTicketProcess, which serves both single and batch resend.
     */
    @Autowired
    private DeletePublicTicketListProcess deletePublicTicketListProcess;

    @Autowired
    private GetTicketDetailProcess getTicketDetailProcess;

    @Autowired
    private GetTicketTypeListProcess getTicketTypeListProcess;

    @Autowired
    private GetTicketDataProcess getTicketDataProcess;

    @Autowired
    private ClearTicketDataProcess clearTicketDataProcess;

    @Autowired
    private GetExceAndWarnInfoProcess getExceAndWarnInfoProcess;

    @Autowired
    private GetClaimTicketListProcess getClaimTicketListProcess;

    @Autowired
    private GetTicketManyProcess getTicketManyProcess;

    @Autowired
    private SelectTicketAttachmentProcess selectTicketAttachmentProcess;

    /**
     * This bean is called with a ReSendTicketRequest from reSendTicket and with a
     * ReSendTicketsRequest from reSendTickets, so execute accepts both request types.
     */
    @Autowired
    private ReSendTicketProcess reSendTicketProcess;

    @Autowired
    private ReCheckTicketProcess reCheckTicketProcess;

    @Autowired
    private SendVerifyFacadeProcess sendVerifyFacadeProcess;

    @Autowired
    private GetInvoiceTypeListProcess getInvoiceTypeListProcess;

    @Autowired
    private GetBaseTicketListProcess getBaseTicketListProcess;

    @Autowired
    private SendPDFVerifyProcess sendPDFVerifyProcess;

    @Autowired
    private PDFVerifyPassProcess pdfVerifyPassProcess;

    @Autowired
    private GetRepeatTicketProcess getRepeatTicketProcess;

    @Autowired
    private OperationDeleteTicketProcess operationDeleteTicketProcess;

    @Autowired
    private GetVerifyTagProcess getVerifyTagProcess;

    @Autowired
    private SubmitCancelProcess submitCancelProcess;

    @Autowired
    private BatchEditTicketProcess batchEditTicketProcess;

    @Override
    public CommonResponse batchEditTickets(@RequestBody BatchEditRequest request) {
        return batchEditTicketProcess.execute(request);
    }

    /**
     * 对外接口，删除用户影像
     *
     * @param request
     * @return
     */
    @Override
    @RedisLockMD5
    public CommonResponse deletePersonTicketList(@RequestBody DeleteTicketListRequest request) {
        // The process is fetched by class through the inherited process helper on every call
        // instead of from a field. The save, submit, label and history-label endpoints follow the
        // same pattern.
        return  process(DefaultDeletePersonTicketListProcess.class).execute(request);
    }

    /**
     * 对外接口，删除公共影像
     *
     * @param request
     * @return
     */
    @Override
    @RedisLockMD5
    public CommonResponse deletePublicTicketList(@RequestBody DeleteTicketListRequest request) {
        // Public deletion uses the injected bean directly, unlike person deletion. Both take a
        // DeleteTicketListRequest and both carry @RedisLockMD5.
        return  deletePublicTicketListProcess.execute(request);
    }

    /**
     * 对外接口，获取扫描详情
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse<JSONObject> getTicketDetail(GetTicketDetailRequest request) {
        // The detail is returned as a CommonResponse typed to JSONObject, while most endpoints
        // here return a raw CommonResponse.
        return getTicketDetailProcess.execute(request);
    }

    /**
     * 获取多张影像
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse getTicketMany(@RequestBody GetTicketManyRequest request) {
        // The whole GetTicketManyRequest goes to the process, which decides which tickets are
        // returned.
        return getTicketManyProcess.execute(request);
    }

    /**
     * 对外接口，获取发票类型
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse<List<TicketTypeConfig>> getTicketTypeList(GetTicketTypeListRequest request) {
        // This endpoint takes the same GetTicketTypeListRequest as getInvoiceTypeList but goes to
        // GetTicketTypeListProcess. NoAuthGetInvoiceTypeListProcess also accepts this request
        // type.
        return getTicketTypeListProcess.execute(request);
    }

    /**
     * 对外接口，获取影像数据
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse<Map<String, Object>> getTicketData(GetTicketDataRequest request) {
        // The ticket data comes back as a String-to-Object map rather than a typed model.
        return getTicketDataProcess.execute(request);
    }

    /**
     * 对外接口，清空影像数据
     *
     * @param request
     * @return
     */
    @Override
    @RedisLockMD5
    public CommonResponse clearTicketData(@RequestBody ClearTicketDataRequest request) {
        // Clearing changes stored ticket data, so it is one of the endpoints annotated with
        // @RedisLockMD5.
        return clearTicketDataProcess.execute(request);
    }

    /**
     * 对外接口，发送校验
     *
     * @param request
     * @return
     */
    @Override
    @RedisLockMD5
    public CommonResponse sendVerify(@RequestBody SendVerifyRequest request) {
        // Verification goes through SendVerifyFacadeProcess. sendPDFVerify takes the same
        // SendVerifyRequest type but goes to a different process.
        return sendVerifyFacadeProcess.execute(request);
    }

    /**
     * 查询异常信息与警告信息
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse<List<String>> getExceAndWarnInfo(GetExceAndWarnInfoRequest request) {
        // The result is a plain list of strings holding exception and warning messages.
        return getExceAndWarnInfoProcess.execute(request);
    }

    /**
     * 认领领取列表
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse<ListResult<JSONObject>> getClaimTicketList(GetClaimTicketListRequest request) {
        // Claimable tickets are returned as a ListResult of JSONObject, so the caller gets a total
        // together with the rows.
        return getClaimTicketListProcess.execute(request);
    }

    /**
     * 保存影像数据
     *
     * @param request
     * @return
     */
    @Override
    @RedisLockMD5
    public CommonResponse saveTicketData(@RequestBody SaveTicketDataRequest request) {
        // Saving resolves DefaultSaveTicketDataProcess by class through the process helper and
        // runs under @RedisLockMD5.
        return process(DefaultSaveTicketDataProcess.class).execute(request);
    }

    /**
     * 保存标签
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse saveTicketLabels(@RequestBody SaveTicketLabelsRequest request) {
        // Ticket labels and scan-detail labels use separate request types and separate processes,
        // and neither label save carries @RedisLockMD5.
        return process(TicketSaveLabelsProcess.class).execute(request);
    }

    /**
     * 扫描详情保存标签
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse saveTicketDetailLabels(@RequestBody SaveTicketDetailLabelsRequest request) {
        // This is the scan-detail counterpart of saveTicketLabels, with DetailSaveLabelsProcess
        // fetched by class.
        return process(DetailSaveLabelsProcess.class).execute(request);
    }

    /**
     * 获取历史标签
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse getHistoryLabels(@Valid GetHistoryLabelsRequest request) {
        // The history-labels request is marked @Valid, and its process is fetched by class like
        // the label saves.
        return process(GetHistoryLabelsProcess.class).execute(request);
    }

    /**
     * 查询影像附件
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse selectTicketAttachment(SelectTicketAttachmentRequest request) {
        // The attachment query goes to its injected process with the request unchanged.
        return selectTicketAttachmentProcess.execute(request);
    }

    /**
     * 提交影像
     *
     * @param request
     * @return
     */
    @Override
    @RedisLockMD5
    public CommonResponse submitTicket(@RequestBody SubmitTicketRequest request) {
        // Submission resolves DefaultSubmitTicketProcess by class and runs under @RedisLockMD5, as
        // saving does.
        return process(DefaultSubmitTicketProcess.class).execute(request);
    }

    /**
     * 重新探查
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse reCheckTicket(@RequestBody ReCheckTicketRequest request) {
        // Re-checking goes to ReCheckTicketProcess without a lock annotation.
        return reCheckTicketProcess.execute(request);
    }

    /**
     * 重新发送
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse reSendTicket(@RequestBody ReSendTicketRequest request) {
        // Single resend shares reSendTicketProcess with the batch endpoint below.
        return reSendTicketProcess.execute(request);
    }

    /**
     * 批量重新下发
     */
    @Override
    public CommonResponse reSendTickets(@RequestBody ReSendTicketsRequest request) {
        // Batch resend takes a ReSendTicketsRequest but calls the same process as single resend.
        return reSendTicketProcess.execute(request);
    }

    /**
     * 查询发票类型列表
     */
    @Override
    public CommonResponse getInvoiceTypeList(@Valid GetTicketTypeListRequest request) {
        // This endpoint takes the same request type as getTicketTypeList but is served by
        // GetInvoiceTypeListProcess, and its request is marked @Valid.
        return getInvoiceTypeListProcess.execute(request);
    }

    @Override
    public CommonResponse getBaseTicketList(@Valid GetBaseTicketListRequest request) {
        return getBaseTicketListProcess.execute(request);
    }
    /**
     * 发送验签
     *
     * @param sendVerifyRequest
     * @return
     */
    @Override
    @RedisLockMD5
    @ApiOperation(value = "发送验签")
    @RequestMapping(value = "/ticket/sendPDFVerify", produces = {"application/json"}, method = RequestMethod.POST)
    public CommonResponse sendPDFVerify(@RequestBody SendVerifyRequest sendVerifyRequest) {
        // This endpoint declares its own JSON-producing POST mapping at /ticket/sendPDFVerify. It
        // reuses SendVerifyRequest and is served by SendPDFVerifyProcess.
        return sendPDFVerifyProcess.execute(sendVerifyRequest);
    }

    /**
     * 批量通过验签
     *
     * @param batchRequest
     * @return
     */
    @Override
    @RedisLockMD5
    @ApiOperation(value = "批量通过验签")
    @RequestMapping(value = "/ticket/pdfVerifyPass", produces = {"application/json"}, method = RequestMethod.POST)
    public CommonResponse pdfVerifyPass(@RequestBody BatchTicketRequest batchRequest) {
        // Passing verification takes a BatchTicketRequest and has its own POST mapping at
        // /ticket/pdfVerifyPass, under @RedisLockMD5.
        return pdfVerifyPassProcess.execute(batchRequest);
    }


    /**
     * 获取重复标记影像
     */
    @Override
    public CommonResponse getRepeatTicket(@PathVariable("ticketId") Long ticketId, BaseRequest request) {
        // The ticket id is bound from the "ticketId" path variable and passed to execute together
        // with the base request.
        return getRepeatTicketProcess.execute(ticketId, request);
    }

    /**
     * 对外接口，操作删除影像
     *
     * @param request
     * @return
     */
    @Override
    @RedisLockMD5
    public CommonResponse operationDeleteTicket(@RequestBody DeleteTicketListRequest request) {
        // This is the third delete endpoint beside person and public deletion. It takes the same
        // DeleteTicketListRequest and is also locked with @RedisLockMD5.
        return  operationDeleteTicketProcess.execute(request);
    }


    /**
     * 查询验签信息
     *
     * @return
     */
    @Override
    public CommonResponse getVerifyTag(Long ticketId) {
        // Only a bare ticket id arrives, so it is wrapped in a GetVerifyTagRequest to fit the
        // process's execute(request) call.
        return getVerifyTagProcess.execute(new GetVerifyTagRequest(ticketId));
    }

    /**
     * 提交取消
     *
     * @param request
     * @return
     */
    @Override
    public CommonResponse submitCancel(@RequestBody SubmitCancelRequest request) {
        // Submit-cancel goes to SubmitCancelProcess without @RedisLockMD5, unlike submitTicket.
        return submitCancelProcess.execute(request);
    }

}
