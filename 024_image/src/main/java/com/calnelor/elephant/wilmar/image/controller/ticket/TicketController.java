/*
 * Implements the ticket endpoints of TicketApi by passing each request to one process object and
 * returning its CommonResponse unchanged. Most processes are injected as fields. Two, the
 * person-ticket delete and the ticket save, are instead resolved by class through BaseController's
 * process method, using their Default implementations. Eight endpoints carry @RedisLockMD5: both
 * deletes, reCheck, clearTicketData, sendVerify, saveTicketData, batchCheckPurchaseSales and
 * batchSendVerify. The others, including batchReupload and downloadSourceFile, do not. The
 * controller keeps no request state, so all behaviour and validation sit in the processes.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.wilmar.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.wilmar.image.client.api.TicketApi;
import com.calnelor.elephant.wilmar.image.client.model.BatchSendVerifyRequest;
import com.calnelor.elephant.wilmar.image.client.model.ClearTicketDataRequest;
import com.calnelor.elephant.wilmar.image.client.model.DeleteTicketListRequest;
import com.calnelor.elephant.wilmar.image.client.model.DownloadSourceFileRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetClaimTicketListRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetExceAndWarnInfoRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetSalesbillInfoRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetTicketDataRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetTicketDetailRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetTicketManyRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetTicketTypeListRequest;
import com.calnelor.elephant.wilmar.image.client.model.ReCheckTicketRequest;
import com.calnelor.elephant.wilmar.image.client.model.SaveTicketDataRequest;
import com.calnelor.elephant.wilmar.image.client.model.SelectTicketAttachmentRequest;
import com.calnelor.elephant.wilmar.image.client.model.SendVerifyRequest;
import com.calnelor.elephant.wilmar.image.client.model.TicketBatchReuploadRequest;
import com.calnelor.elephant.wilmar.image.controller.BaseController;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.BatchCheckPurchaseSalesProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.BatchSendVerifyProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.ClearTicketDataProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.DeletePublicTicketListProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.DownloadSourceFileProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.GetClaimTicketListProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.GetExceAndWarnInfoProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.GetSalesbillInfoProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.GetTicketDataProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.GetTicketDetailProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.GetTicketManyProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.GetTicketTypeListProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.ReCheckProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.SelectTicketAttachmentProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.SendVerifyProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.TicketBatchReuploadProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.deletePerson.DefaultDeletePersonTicketListProcess;
import com.calnelor.elephant.wilmar.image.controller.ticket.process.save.DefaultSaveTicketDataProcess;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

@ApiV1Image
public class TicketController extends BaseController implements TicketApi {

    /**
     * Public-ticket deletion is injected directly, while person-ticket deletion below is looked up
     * by class.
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
    private SendVerifyProcess sendVerifyProcess;

    @Autowired
    private GetExceAndWarnInfoProcess getExceAndWarnInfoProcess;

    @Autowired
    private GetClaimTicketListProcess getClaimTicketListProcess;

    @Autowired
    private GetTicketManyProcess getTicketManyProcess;

    @Autowired
    private SelectTicketAttachmentProcess selectTicketAttachmentProcess;

    @Autowired
    private ReCheckProcess reCheckProcess;

    @Autowired
    private BatchSendVerifyProcess batchSendVerifyProcess;

    @Autowired
    private GetSalesbillInfoProcess getSalesbillInfoProcess;

    @Autowired
    private BatchCheckPurchaseSalesProcess batchCheckPurchaseSalesProcess;

    @Autowired
    private TicketBatchReuploadProcess ticketBatchReuploadProcess;

    @Autowired
    private DownloadSourceFileProcess downloadSourceFileProcess;

    /**
     * The annotation's behaviour is defined outside this class; keep it when moving or renaming
     * the endpoint, as on the other annotated methods.
     */
    @RedisLockMD5
    @Override
    public CommonResponse deletePersonTicketList(@RequestBody DeleteTicketListRequest request) {
        // Goes through process(Class) rather than a field, so the Default class is the one
        // resolved here.
        return process(DefaultDeletePersonTicketListProcess.class).execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse deletePublicTicketList(@RequestBody DeleteTicketListRequest request) {
        return deletePublicTicketListProcess.execute(request);
    }

    /**
     * The response carries a fastjson JSONObject, so the detail's shape is set by the process, not
     * by a typed model.
     */
    @Override
    public CommonResponse<JSONObject> getTicketDetail(GetTicketDetailRequest request) {
        return getTicketDetailProcess.execute(request);
    }

    @Override
    public CommonResponse getTicketMany(GetTicketManyRequest request) {
        return getTicketManyProcess.execute(request);
    }

    /**
     * Returns the ticket type list as UltPageBoItem entries from the oqsengine SDK.
     */
    @Override
    public CommonResponse<List<UltPageBoItem>> getTicketTypeList(GetTicketTypeListRequest request) {
        return getTicketTypeListProcess.execute(request);
    }

    /**
     * reCheck carries the same annotation as the delete endpoints.
     */
    @RedisLockMD5
    @Override
    public CommonResponse reCheck(@RequestBody ReCheckTicketRequest request) {
        return reCheckProcess.execute(request);
    }

    /**
     * The result is a free-form map of ticket data built by the process.
     */
    @Override
    public CommonResponse<Map<String, Object>> getTicketData(GetTicketDataRequest request) {
        return getTicketDataProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse clearTicketData(@RequestBody ClearTicketDataRequest request) {
        return clearTicketDataProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse sendVerify(@RequestBody SendVerifyRequest request) {
        return sendVerifyProcess.execute(request);
    }

    @Override
    public CommonResponse<List<String>> getExceAndWarnInfo(GetExceAndWarnInfoRequest request) {
        return getExceAndWarnInfoProcess.execute(request);
    }

    @Override
    public CommonResponse getSalesbillinfo(@Valid GetSalesbillInfoRequest request) {
        return getSalesbillInfoProcess.execute(request);
    }

    @Override
    public CommonResponse<ListResult<JSONObject>> getClaimTicketList(GetClaimTicketListRequest request) {
        return getClaimTicketListProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse saveTicketData(@RequestBody SaveTicketDataRequest request) {
        // Like deletePersonTicketList, the save process is resolved by class, here
        // DefaultSaveTicketDataProcess, instead of being injected.
        return process(DefaultSaveTicketDataProcess.class).execute(request);
    }

    @Override
    public CommonResponse selectTicketAttachment(SelectTicketAttachmentRequest request) {
        return selectTicketAttachmentProcess.execute(request);
    }


    @RedisLockMD5
    @Override
    public CommonResponse batchCheckPurchaseSales(@RequestBody BatchRequest request) {
        // Takes the shared BatchRequest type rather than a ticket-specific model.
        return batchCheckPurchaseSalesProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse batchSendVerify(@RequestBody BatchSendVerifyRequest request) {
        return batchSendVerifyProcess.execute(request);
    }

    @Override
    public CommonResponse batchReupload(@RequestBody TicketBatchReuploadRequest request) {
        // Unlike the other batch endpoints, batch reupload carries no @RedisLockMD5.
        return ticketBatchReuploadProcess.execute(request);
    }

    @Override
    public CommonResponse downloadSourceFile(@RequestBody DownloadSourceFileRequest request) {
        // The download goes through CommonResponse like the other endpoints, not a byte-array
        // ResponseEntity.
        return downloadSourceFileProcess.execute(request);
    }
}
