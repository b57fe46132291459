/*
 * Exposes the ticket-comparison API by passing each request to a matching process object and
 * returning that object's CommonResponse unchanged. The controller keeps no state and no logic of
 * its own. Most operations call a process bean injected into a field. Deleting a person's tickets,
 * saving ticket data and submitting a ticket instead look up their process by class through the
 * inherited process(...) helper. Six operations carry @RedisLockMD5: both deletes, clear, send
 * verify, save and submit. The lookups and the recheck, resend and match calls do not.
 */
package com.calnelor.elephant.image.controller.compare.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.compare.CompareTicketApi;
import com.calnelor.elephant.image.client.model.ClearTicketDataRequest;
import com.calnelor.elephant.image.client.model.DeleteTicketListRequest;
import com.calnelor.elephant.image.client.model.GetBaseTicketListRequest;
import com.calnelor.elephant.image.client.model.GetClaimTicketListRequest;
import com.calnelor.elephant.image.client.model.GetExceAndWarnInfoRequest;
import com.calnelor.elephant.image.client.model.GetTicketDataRequest;
import com.calnelor.elephant.image.client.model.GetTicketDetailRequest;
import com.calnelor.elephant.image.client.model.GetTicketManyRequest;
import com.calnelor.elephant.image.client.model.GetTicketTypeListRequest;
import com.calnelor.elephant.image.client.model.ReCheckTicketRequest;
import com.calnelor.elephant.image.client.model.ReSendTicketRequest;
import com.calnelor.elephant.image.client.model.ReVerifyRequest;
import com.calnelor.elephant.image.client.model.SaveTicketDataRequest;
import com.calnelor.elephant.image.client.model.SelectTicketAttachmentRequest;
import com.calnelor.elephant.image.client.model.SendVerifyRequest;
import com.calnelor.elephant.image.client.model.SubmitTicketRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareClearTicketDataProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareDeletePublicTicketListProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareGetBaseTicketListProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareGetClaimTicketListProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareGetExceAndWarnInfoProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareGetInvoiceTypeListProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareGetTicketDataProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareGetTicketDetailProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareGetTicketManyProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareGetTicketTypeListProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareReCheckTicketProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareReSendTicketProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareReVerifyProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareSelectTicketAttachmentProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareSendVerifyFacadeProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.CompareSendVerifyProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.MatchBillProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.deleteperson.DefaultCompareDeletePersonTicketListProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.save.DefaultCompareSaveTicketDataProcess;
import com.calnelor.elephant.image.controller.compare.ticket.process.submit.DefaultCompareSubmitTicketProcess;
import com.calnelor.elephant.image.core.business.application.collect.ticket.domain.TicketTypeConfig;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * The handlers declare no mappings of their own. Each one overrides a CompareTicketApi method and
 * only forwards the request, so validation and business rules live in the process classes.
 */
@ApiV1Image
public class CompareTicketController extends BaseController implements CompareTicketApi {

    /**
     * Injected process beans, one for each endpoint that calls a field. The person delete, save
     * and submit endpoints resolve their process by class at call time instead.
     */
    @Autowired
    private CompareDeletePublicTicketListProcess deletePublicTicketListProcess;

    @Autowired
    private CompareGetTicketDetailProcess getTicketDetailProcess;

    @Autowired
    private CompareGetTicketTypeListProcess getTicketTypeListProcess;

    @Autowired
    private CompareGetTicketDataProcess getTicketDataProcess;

    @Autowired
    private CompareClearTicketDataProcess clearTicketDataProcess;

    @Autowired
    private CompareSendVerifyProcess sendVerifyProcess;

    @Autowired
    private CompareGetExceAndWarnInfoProcess getExceAndWarnInfoProcess;

    @Autowired
    private CompareGetClaimTicketListProcess getClaimTicketListProcess;

    @Autowired
    private CompareGetTicketManyProcess getTicketManyProcess;

    @Autowired
    private CompareSelectTicketAttachmentProcess selectTicketAttachmentProcess;

    @Autowired
    private CompareReSendTicketProcess reSendTicketProcess;

    @Autowired
    private CompareReCheckTicketProcess reCheckTicketProcess;

    @Autowired
    private CompareSendVerifyFacadeProcess sendVerifyFacadeProcess;

    @Autowired
    private CompareReVerifyProcess reVerifyProcess;

    @Autowired
    private CompareGetInvoiceTypeListProcess getInvoiceTypeListProcess;

    @Autowired
    private CompareGetBaseTicketListProcess getBaseTicketListProcess;

    @Autowired
    private MatchBillProcess matchBillProcess;

    @RedisLockMD5
    @Override
    public CommonResponse deletePersonTicketList(@RequestBody DeleteTicketListRequest request) {
        // Uses the inherited process(Class) lookup with the Default-prefixed process type instead
        // of an injected field; saveTicketData and submitTicket do the same.
        return process(DefaultCompareDeletePersonTicketListProcess.class).execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse deletePublicTicketList(@RequestBody DeleteTicketListRequest request) {
        // Takes the same DeleteTicketListRequest as deletePersonTicketList, but calls the injected
        // public-list process.
        return deletePublicTicketListProcess.execute(request);
    }

    @Override
    public CommonResponse<JSONObject> getTicketDetail(GetTicketDetailRequest request) {
        return getTicketDetailProcess.execute(request);
    }

    @Override
    public CommonResponse getTicketMany(@RequestBody GetTicketManyRequest request) {
        return getTicketManyProcess.execute(request);
    }

    /**
     * Its process rejects a request without pageCode, then loads ticket types for the current
     * user's tenant.
     */
    @Override
    public CommonResponse<List<TicketTypeConfig>> getTicketTypeList(GetTicketTypeListRequest request) {
        return getTicketTypeListProcess.execute(request);
    }

    @Override
    public CommonResponse<Map<String, Object>> getTicketData(GetTicketDataRequest request) {
        return getTicketDataProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse clearTicketData(@RequestBody ClearTicketDataRequest request) {
        return clearTicketDataProcess.execute(request);
    }

    /**
     * Routed to sendVerifyFacadeProcess. That process requires ticketId, refuses a ticket already
     * in checking status and starts the verify task within this call.
     */
    @RedisLockMD5
    @Override
    public CommonResponse sendVerify(@RequestBody SendVerifyRequest request) {
        //同步发送验真
        return sendVerifyFacadeProcess.execute(request);
    }

    @Override
    public CommonResponse<List<String>> getExceAndWarnInfo(GetExceAndWarnInfoRequest request) {
        return getExceAndWarnInfoProcess.execute(request);
    }

    /**
     * Its process requires isPublic and a logged-in user, then answers with an empty page whose
     * total is 0.
     */
    @Override
    public CommonResponse<ListResult<JSONObject>> getClaimTicketList(GetClaimTicketListRequest request) {
        return getClaimTicketListProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse saveTicketData(@RequestBody SaveTicketDataRequest request) {
        return process(DefaultCompareSaveTicketDataProcess.class).execute(request);
    }

    @Override
    public CommonResponse selectTicketAttachment(SelectTicketAttachmentRequest request) {
        return selectTicketAttachmentProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse submitTicket(@RequestBody SubmitTicketRequest request) {
        return process(DefaultCompareSubmitTicketProcess.class).execute(request);
    }

    @Override
    public CommonResponse reCheckTicket(@RequestBody ReCheckTicketRequest request) {
        return reCheckTicketProcess.execute(request);
    }

    @Override
    public CommonResponse reSendTicket(@RequestBody ReSendTicketRequest request) {
        return reSendTicketProcess.execute(request);
    }

    @Override
    public CommonResponse reVerify(@Valid ReVerifyRequest request) {

        return reVerifyProcess.execute(request);
    }

    /**
     * Shares GetTicketTypeListRequest with getTicketTypeList. Its process falls back to the
     * scan-detail page code when pageCode is empty instead of rejecting the request.
     */
    @Override
    public CommonResponse getInvoiceTypeList(@Valid GetTicketTypeListRequest request) {
        return getInvoiceTypeListProcess.execute(request);
    }

    @Override
    public CommonResponse getBaseTicketList(@Valid GetBaseTicketListRequest request) {
        return getBaseTicketListProcess.execute(request);
    }

    /**
     * Takes the generic BatchRequest rather than a dedicated model, and carries no lock
     * annotation.
     */
    @Override
    public CommonResponse matchBill(@RequestBody BatchRequest request) {
        return matchBillProcess.execute(request);
    }



}
