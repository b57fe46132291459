/*
 * Forwards save, search, remove and batch-remove requests for special invoices to the Ultraman
 * client, always marking the source as "image". Each method logs its input, checks required
 * arguments except in the batch case, calls the client and logs the result. A failed check or any
 * exception produces a response with code "-1" and a message instead of throwing, so callers must
 * inspect the code rather than catch exceptions.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceBatchIdRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.UltramanSpecialInvoiceResponse;
import com.calnelor.elephant.image.core.business.infrastructure.feign.UltramanClient;
import com.calnelor.elephant.image.core.business.infrastructure.port.SpecialInvoiceService;
import com.calnelor.general.utils.json.JsonUtil;

import feign.FeignException;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SpecialInvoiceServiceImpl implements SpecialInvoiceService {
    private static final Logger log = LoggerFactory.getLogger(SpecialInvoiceServiceImpl.class);
    private final UltramanClient ultramanClient;

    @Override
    public UltramanSpecialInvoiceResponse saveSpecialInvoice(UltramanSpecialInvoiceRequest request) {
        log.info("saveSpecialInvoice请求入参request:{}",request);
        // Starts as an empty response that carries the failure code and message; on success it is
        // replaced by the client's reply, which is returned as is, null included.
        UltramanSpecialInvoiceResponse ultramanSpecialInvoiceRespone = new UltramanSpecialInvoiceResponse<>();
        try {
            // Both a non-blank invoiceId and non-empty specialAdditionContent are required;
            // otherwise code "-1" with "参数校验失败" is returned before any remote call.
            if(StringUtils.isBlank(request.getInvoiceId()) || CollectionUtils.isEmpty(request.getSpecialAdditionContent())){
                log.error("saveSpecialInvoice参数[invoiceId/specialAdditionContent]不能为空发票[{}],号码：[{}]",
                        request.getInvoiceId(),request.getInvoiceNo());
                ultramanSpecialInvoiceRespone.setCode("-1");
                ultramanSpecialInvoiceRespone.setMessage("参数校验失败");
                return ultramanSpecialInvoiceRespone;
            }
            // Sets the source on the caller's own request object before it is sent.
            request.setSource("image");
            ultramanSpecialInvoiceRespone = ultramanClient.upsertSpecialInvoice(request);
        } catch (FeignException e) {
            log.error("saveSpecialInvoice请求异常 发票[{}]",request.getInvoiceNo(),e);
            ultramanSpecialInvoiceRespone.setCode("-1");
            ultramanSpecialInvoiceRespone.setMessage(e.getMessage());
        } catch(Exception e){
            log.error("saveSpecialInvoice请求异常 发票[{}]",request.getInvoiceNo(),e);
            ultramanSpecialInvoiceRespone.setCode("-1");
            ultramanSpecialInvoiceRespone.setMessage(e.getMessage());
        }
        // The final log line runs for client replies and caught failures alike; the early
        // validation return skips it.
        log.info("saveSpecialInvoice invoiceId:{} invoiceNo:{} 返回结果:{}",request.getInvoiceId(),
                request.getInvoiceNo(),ultramanSpecialInvoiceRespone);
        return ultramanSpecialInvoiceRespone;
    }

    @Override
    public UltramanSpecialInvoiceResponse<UltramanSpecialInvoiceDTO> searchSpecialInvoice(String invoiceId) {
        log.info("searchSpecialInvoice请求入参id:{}",invoiceId);
        UltramanSpecialInvoiceResponse ultramanSpecialInvoiceRespone = new UltramanSpecialInvoiceResponse<>();
        try {
            // A blank id returns code "-1" without calling the client.
            if(StringUtils.isBlank(invoiceId)){
                log.error("searchSpecialInvoice参数[invoiceId]不能为空发票[{}]]",invoiceId);
                ultramanSpecialInvoiceRespone.setCode("-1");
                ultramanSpecialInvoiceRespone.setMessage("参数校验失败");
                return ultramanSpecialInvoiceRespone;
            }
            // The source "image" is passed as a plain argument here rather than set on a request
            // object.
            ultramanSpecialInvoiceRespone = ultramanClient.searchSpecialInvoice("image",invoiceId);
        } catch (FeignException e) {
            log.error("searchSpecialInvoice请求异常 发票ID[{}]",invoiceId,e);
            ultramanSpecialInvoiceRespone.setCode("-1");
            ultramanSpecialInvoiceRespone.setMessage(e.getMessage());
        } catch(Exception e){
            log.error("searchSpecialInvoice请求异常 发票ID[{}]",invoiceId,e);
            ultramanSpecialInvoiceRespone.setCode("-1");
            ultramanSpecialInvoiceRespone.setMessage(e.getMessage());
        }
        log.info("searchSpecialInvoice返回结果:{}",ultramanSpecialInvoiceRespone);
        return ultramanSpecialInvoiceRespone;
    }

    @Override
    public UltramanSpecialInvoiceResponse removeSpecialInvoice(String invoiceId) {
        log.info("removeSpecialInvoice请求入参id:{}",invoiceId);
        UltramanSpecialInvoiceResponse ultramanSpecialInvoiceRespone = new UltramanSpecialInvoiceResponse<>();
        try {
            // Same blank-id check as the search, returning code "-1" before any remote call.
            if(StringUtils.isBlank(invoiceId)){
                log.error("removeSpecialInvoice参数[invoiceId不能为空,发票[{}]]",invoiceId);
                ultramanSpecialInvoiceRespone.setCode("-1");
                ultramanSpecialInvoiceRespone.setMessage("参数校验失败");
                return ultramanSpecialInvoiceRespone;
            }
            // Removal is scoped to the "image" source together with the given invoiceId.
            ultramanSpecialInvoiceRespone = ultramanClient.removeSpecialInvoice("image",invoiceId);
        } catch (FeignException e) {
            log.error("removeSpecialInvoice请求异常 发票ID[{}]",invoiceId,e);
            ultramanSpecialInvoiceRespone.setCode("-1");
            ultramanSpecialInvoiceRespone.setMessage(e.getMessage());
        } catch(Exception e){
            log.error("removeSpecialInvoice请求异常 发票ID[{}]",invoiceId,e);
            ultramanSpecialInvoiceRespone.setCode("-1");
            ultramanSpecialInvoiceRespone.setMessage(e.getMessage());
        }
        log.info("removeSpecialInvoice返回结果:{}",ultramanSpecialInvoiceRespone);
        return ultramanSpecialInvoiceRespone;
    }

    @Override
    public UltramanSpecialInvoiceResponse batchRemoveSpecialInvoice(List<String> invoiceIds) {
        UltramanSpecialInvoiceBatchIdRequest request = new UltramanSpecialInvoiceBatchIdRequest();
        request.setSource("image");
        request.setIds(invoiceIds);
        log.info("batchRemoveSpecialInvoice请求入参request:{}",request);
        UltramanSpecialInvoiceResponse ultramanSpecialInvoiceRespone = new UltramanSpecialInvoiceResponse<>();
        try {
            ultramanSpecialInvoiceRespone = ultramanClient.batchRemoveSpecialInvoice(request);
        } catch (FeignException e) {
            log.error("batchRemoveSpecialInvoice请求异常 发票ID集合[{}]",
                    JsonUtil.toJsonString(invoiceIds),e);
            ultramanSpecialInvoiceRespone.setCode("-1");
            ultramanSpecialInvoiceRespone.setMessage(e.getMessage());
        } catch(Exception e){
            log.error("batchRemoveSpecialInvoice请求异常 发票ID集合[{}]",
                    JsonUtil.toJsonString(invoiceIds),e);
            ultramanSpecialInvoiceRespone.setCode("-1");
            ultramanSpecialInvoiceRespone.setMessage(e.getMessage());
        }
        log.info("batchRemoveSpecialInvoice返回结果:{}",ultramanSpecialInvoiceRespone);
        return ultramanSpecialInvoiceRespone;
    }

    /**
     * The client arrives only through this constructor and is stored in a final field.
     */
    public SpecialInvoiceServiceImpl(UltramanClient ultramanClient) {
        this.ultramanClient = ultramanClient;
    }
}
