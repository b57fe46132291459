/*
 * Declares the ticket routes under /ticket as Spring mappings, all producing application/json and
 * all mapped to GET or POST. getTicketMany, despite its get prefix, is a POST on
 * /ticket/ticketMany. Several payloads use loose types, JSONObject or a Map of String to Object,
 * so their keys are not checked at compile time, while getTicketTypeList declares a list of
 * UltPageBoItem.
 */
package com.calnelor.elephant.wilmar.image.client.api;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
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
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;
import java.util.List;
import java.util.Map;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Routes of TicketController (under ApiV1Image.PATH).
 */
public interface TicketApi {

    /**
     * deletePersonTicketList and deletePublicTicketList take the same DeleteTicketListRequest;
     * only the path chooses which handler runs.
     */
    @RequestMapping(value = "/ticket/deletePersonTicketList",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse deletePersonTicketList(DeleteTicketListRequest request);

    @RequestMapping(value = "/ticket/deletePublicTicketList",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse deletePublicTicketList(DeleteTicketListRequest request);

    /**
     * Returns the detail as a JSONObject, so callers read fields by key rather than through a
     * typed model.
     */
    @RequestMapping(value = "/ticket/getTicketDetail",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse<JSONObject> getTicketDetail(GetTicketDetailRequest request);

    /**
     * Mapped to POST despite the get prefix, and the path drops that prefix, so a client must send
     * POST /ticket/ticketMany.
     */
    @RequestMapping(value = "/ticket/ticketMany",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse getTicketMany(GetTicketManyRequest request);

    @RequestMapping(value = "/ticket/getTicketTypeList",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse<List<UltPageBoItem>> getTicketTypeList(GetTicketTypeListRequest request);

    /**
     * Distinct from BaseBillApi.reCheck: this one has no path variable and takes everything in
     * ReCheckTicketRequest.
     */
    @RequestMapping(value = "/ticket/reCheck", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse reCheck(ReCheckTicketRequest request);

    /**
     * The payload is an untyped Map from String keys to Object values.
     */
    @RequestMapping(value = "/ticket/getTicketData",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse<Map<String, Object>> getTicketData(GetTicketDataRequest request);

    @RequestMapping(value = "/ticket/clearTicketData",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse clearTicketData(ClearTicketDataRequest request);

    /**
     * Takes one SendVerifyRequest, while batchSendVerify further down takes BatchSendVerifyRequest
     * for the batch form.
     */
    @RequestMapping(value = "/ticket/sendVerify",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse sendVerify(SendVerifyRequest request);

    @RequestMapping(value = "/ticket/getExceAndWarnInfo",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse<List<String>> getExceAndWarnInfo(GetExceAndWarnInfoRequest request);

    /**
     * The path spells getSalesbillinfo with a lowercase i, unlike the request type
     * GetSalesbillInfoRequest; path matching is case-sensitive, so clients must use this exact
     * spelling.
     */
    @RequestMapping(value = "/ticket/getSalesbillinfo", produces = {"application/json"}, method = {RequestMethod.GET})
    CommonResponse getSalesbillinfo(GetSalesbillInfoRequest request);

    /**
     * Wraps its rows in ListResult, the same container ImageApi.getImageList uses, but each row is
     * an untyped JSONObject.
     */
    @RequestMapping(value = "/ticket/getClaimTicketList",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse<ListResult<JSONObject>> getClaimTicketList(GetClaimTicketListRequest request);

    @RequestMapping(value = "/ticket/saveTicketData",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse saveTicketData(SaveTicketDataRequest request);

    @RequestMapping(value = "/ticket/selectTicketAttachment",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse selectTicketAttachment(SelectTicketAttachmentRequest request);

    /**
     * Takes the shared BatchRequest from the base package, the same type ImageApi.deleteBatchNo
     * takes.
     */
    @RequestMapping(value = "/ticket/batchCheckPurchaseSales", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse batchCheckPurchaseSales(BatchRequest request);

    @RequestMapping(value = "/ticket/batchSendVerify", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse batchSendVerify(BatchSendVerifyRequest request);

    @RequestMapping(value = "/ticket/batchReupload", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse batchReupload(TicketBatchReuploadRequest request);

    /**
     * Declared as producing JSON under POST, unlike ImageApi's file routes, which produce
     * application/octet-stream.
     */
    @RequestMapping(value = "/ticket/downloadSourceFile", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse downloadSourceFile(DownloadSourceFileRequest request);
}
