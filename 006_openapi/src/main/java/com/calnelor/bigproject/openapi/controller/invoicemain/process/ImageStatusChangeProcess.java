/*
 * Applies a batch of image-status change requests to stored invoices inside one entity-service
 * transaction. process finds each invoice by number and code and checks the image id. Depending on
 * the request type, it either marks the invoice as not needing return or deletes it; a bill code
 * that fails the AP/BK pattern widens this to every invoice with that bill code. Deletion runs
 * deleteToNoReturn, which calls deleteFlag and then drops the scan record. Any exception makes
 * transactionalExecute return Left, and the batch is answered with a failure.
 */
package com.calnelor.bigproject.openapi.controller.invoicemain.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.bigproject.in.core.domain.bill.BillService;
import com.calnelor.bigproject.in.core.domain.invoicedetails.InvoiceDetailsService;
import com.calnelor.bigproject.in.core.domain.invoicemain.InvoiceMainService;
import com.calnelor.bigproject.in.core.domain.preorder.PreOrderService;
import com.calnelor.bigproject.in.core.domain.scaninvoice.ScanInvoiceService;
import com.calnelor.bigproject.in.core.enums.bill.ConfigurationStatusEnum;
import com.calnelor.bigproject.in.core.enums.bill.EarlyWarningEnum;
import com.calnelor.bigproject.in.core.enums.bill.InvoiceStatusChangeEnum;
import com.calnelor.bigproject.in.core.enums.bill.SystemSourceEnum;
import com.calnelor.bigproject.in.core.enums.invoiceMain.IdentifyStatusEnum;
import com.calnelor.bigproject.in.core.enums.invoiceMain.ImageToExistEnum;
import com.calnelor.bigproject.in.core.enums.invoiceMain.InvoiceStatusTypeEnum;
import com.calnelor.bigproject.in.core.repository.model.InvoiceDetailsEntity;
import com.calnelor.bigproject.in.core.repository.model.InvoiceMainEntity;
import com.calnelor.bigproject.in.core.repository.model.PreOrderEntity;
import com.calnelor.bigproject.in.core.repository.model.SalesbillEntity;
import com.calnelor.bigproject.in.core.repository.model.ScanInvoiceEntity;
import com.calnelor.bigproject.openapi.client.model.ImageStatusChangeRequest;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;

import io.vavr.control.Either;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImageStatusChangeProcess extends AbstractApiProcess<List<ImageStatusChangeRequest>, Boolean> {

    @Autowired
    private EntityService entityService;

    @Autowired
    private InvoiceMainService invoiceMainService;

    @Autowired
    private ScanInvoiceService scanInvoiceService;

    @Autowired
    private InvoiceDetailsService invoiceDetailsService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @Autowired
    private BillService billService;

    @Autowired
    private PreOrderService preOrderService;

    @Override
    protected void check(List<ImageStatusChangeRequest> request) throws ValidationException {
        super.check(request);
    }

    @Override
    protected CommonResponse<Boolean> process(List<ImageStatusChangeRequest> request) throws RuntimeException {

        // Every update and delete for all requests runs inside this one callback, so a failure on
        // a later request also ends the work done for earlier ones in the same batch.
        Either<String, Object> objects = entityService.transactionalExecute(() -> {
            try {
                for (ImageStatusChangeRequest imageStatusChange : request) {
                    InvoiceMainEntity invoiceMain = null;
                    // The lookup runs only when both invoice number and code are present.
                    // Otherwise invoiceMain stays null and the request is passed over without
                    // error.
                    if (ValidatorUtil.isNotEmpty(imageStatusChange.getInvoiceNo()) && ValidatorUtil.isNotEmpty(imageStatusChange.getInvoiceCode())) {
                        invoiceMain = invoiceMainService.selectInvoiceMainByInvoiceNoOnCode(imageStatusChange.getInvoiceNo(), imageStatusChange.getInvoiceCode());
                    }
                    // A request whose invoice cannot be found is skipped silently and does not
                    // fail the batch.
                    if (null != invoiceMain) {
                        // An empty imageId in the request skips this comparison. A non-empty one
                        // must equal the stored image id exactly.
                        if (ValidatorUtil.isNotEmpty(imageStatusChange.getImageId()) && !imageStatusChange.getImageId().equals(invoiceMain.getImageId())){
                            // Throwing ends the batch, so the transaction is not committed and
                            // the Either is Left, and process answers with a failure.
                            throw new RuntimeException("imageId不一致");
                        }
                        // Only NO_NEED_RETURN and DELETE types are acted on, and any other type
                        // code leaves the invoice unchanged.
                        if (InvoiceStatusTypeEnum.NO_NEED_RETURN.getCode().equals(imageStatusChange.getType())) {
                            if (ValidatorUtil.isNotEmpty(invoiceMain.getBillCode())) {
                                // The pattern needs AP or BK followed by exactly eleven digits.
                                // "AP12345612345" matches, so only this invoice is updated. A code
                                // like "X01" does not match and sends every invoice with that bill
                                // code through the update.
                                Pattern patten = Pattern.compile("^(AP|BK)\\d{6}\\d{5}$");
                                Matcher matcher = patten.matcher(invoiceMain.getBillCode());
                                if (!matcher.matches()) {
                                    logger.info("billCode字段有值,billCode: {} 发票代码：{} 号码: {}", invoiceMain.getBillCode(), invoiceMain.getInvoiceCode(), invoiceMain.getInvoiceNo());
                                    // When this list is empty, the continue below still runs, so
                                    // not even the requested invoice is updated.
                                    List<InvoiceMainEntity> invoiceMainEntityList = invoiceMainService.getInvoiceMainBillCode(invoiceMain.getBillCode());
                                    if (ValidatorUtil.isNotEmpty(invoiceMainEntityList)) {
                                        for (InvoiceMainEntity invoiceMainEntity : invoiceMainEntityList) {
                                            logger.info("发票整单处理,更新发票状态为无需退回,发票代码：{} 号码: {}", invoiceMainEntity.getInvoiceCode(), invoiceMainEntity.getInvoiceNo());
                                            updateToNoReturn(invoiceMainEntity);
                                        }
                                    }
                                    // Skips the single-invoice update further down, so the
                                    // whole-bill path does not update the requested invoice a
                                    // second time.
                                    continue;
                                } else {
                                    logger.info("billCode字段有值,billCode为AP/BK发票代码：{} 号码: {}", invoiceMain.getInvoiceCode(), invoiceMain.getInvoiceNo());
                                    updateToNoReturn(invoiceMain);
                                    continue;
                                }
                            }
                            // Reached only when the invoice has no bill code, because both
                            // bill-code branches end in continue.
                            logger.info("billCode字段无值,更新发票状态为无需退回,发票代码：{} 号码: {}", invoiceMain.getInvoiceCode(), invoiceMain.getInvoiceNo());
                            updateToNoReturn(invoiceMain);
                        } else if (InvoiceStatusTypeEnum.DELETE.getCode().equals(imageStatusChange.getType())) {
                            if (ValidatorUtil.isNotEmpty(invoiceMain.getBillCode())) {
                                // Same pattern and same whole-bill versus single-invoice choice as
                                // the no-return branch, but each invoice is deleted instead.
                                Pattern patten = Pattern.compile("^(AP|BK)\\d{6}\\d{5}$");
                                Matcher matcher = patten.matcher(invoiceMain.getBillCode());
                                if (!matcher.matches()) {
                                    logger.info("billCode字段有值,删除发票,billCode: {} 发票代码：{} 号码: {}", invoiceMain.getBillCode(), invoiceMain.getInvoiceCode(), invoiceMain.getInvoiceNo());
                                    List<InvoiceMainEntity> invoiceMainEntityList = invoiceMainService.getInvoiceMainBillCode(invoiceMain.getBillCode());
                                    if (ValidatorUtil.isNotEmpty(invoiceMainEntityList)) {
                                        for (InvoiceMainEntity invoiceMainEntity : invoiceMainEntityList) {
                                            logger.info("发票整单处理,删除发票,发票代码：{} 号码: {}", invoiceMainEntity.getInvoiceCode(), invoiceMainEntity.getInvoiceNo());
                                            deleteToNoReturn(invoiceMainEntity);
                                        }
                                    }
                                    // Prevents the loop from doing anything more for this request
                                    // after the whole-bill deletion.
                                    continue;
                                } else {
                                    logger.info("billCode字段有值,billCode为AP/BK,删除发票,发票代码：{} 号码: {}", invoiceMain.getInvoiceCode(), invoiceMain.getInvoiceNo());
                                    deleteToNoReturn(invoiceMain);
                                }
                            }else{
                                logger.info("billCode字段无值,删除发票,发票代码：{} 号码: {}", invoiceMain.getInvoiceCode(), invoiceMain.getInvoiceNo());
                                deleteToNoReturn(invoiceMain);
                            }
                        }
                    }
                }
            }catch (Exception e){
                // Logs and rethrows so that transactionalExecute still sees the failure and
                // reports it as Left.
                logger.info("影像发票状态变更异常：{}", e.getStackTrace());
                throw e;
            }
            // A null result means success.
            return null;
        });
        // Right means the callback returned normally. Left carries the failure message, which is
        // appended to the response text.
        if (objects.isRight()) {
            return CommonResponse.ok("影像发票状态变更成功.");
        } else {
            return CommonResponse.failed("操作异常："+objects.getLeft());
        }
    }

    /**
     * Removes or blanks a single invoice. It first refuses when the linked sales bill is under
     * review or already matched. It then acts by system source, removes any matching pre-order,
     * writes collected field changes, and notifies queues.
     */
    public void deleteFlag(InvoiceMainEntity invoiceMain) throws Exception {
        SalesbillEntity salesbillEntity = null;
        if (ValidatorUtil.isNotEmpty(invoiceMain.getSalesbillNo())) {
            salesbillEntity = billService.selectSalesbillBySalesbillNo(invoiceMain.getSalesbillNo());
            // When a sales bill number is set but no bill is found, deletion goes ahead. The
            // blocking exception is caught and wrapped by deleteToNoReturn.
            if (ValidatorUtil.isNotEmpty(salesbillEntity) && (salesbillEntity.getConfigurationStatus() == ConfigurationStatusEnum.UNDER_REVIEW.getCode() || salesbillEntity.getConfigurationStatus() == ConfigurationStatusEnum.ALREADY_MATCHING.getCode())) {
                throw new Exception("该单据在审核中或已匹配不允许删除发票.");
            }
        }
        // Collects the field changes to write. For image-sourced invoices it stays empty unless an
        // early warning is added below.
        JSONObject jsonObject = new JSONObject();
        if (invoiceMain.getSystemSource() == SystemSourceEnum.SOURC_IMAGE.getCode()) {
            // Image-sourced invoices are removed outright, together with every detail line that
            // has the same number and code.
            invoiceMainService.deleteInvoiceMainData(invoiceMain.getId());
            List<InvoiceDetailsEntity> invoiceDetailsList = invoiceDetailsService.selectInvoiceDetailsByInvoiceNoOnCode(invoiceMain.getInvoiceNo(), invoiceMain.getInvoiceCode());
            if (ValidatorUtil.isNotEmpty(invoiceDetailsList)) {
                for (InvoiceDetailsEntity invoiceDetails : invoiceDetailsList) {
                    invoiceDetailsService.deleteInvoiceDetailsData(invoiceDetails.getId());
                }
            }
        } else if (invoiceMain.getSystemSource() == SystemSourceEnum.SOURC_TEAMWORK.getCode() || invoiceMain.getSystemSource() == SystemSourceEnum.STATE_TAX.getCode()) {
            // Teamwork and state-tax invoices are kept. Their image, deduction and scan fields are
            // cleared, the image is marked absent, and the status is set to DELETE.
            jsonObject.put("image_url", "");
            jsonObject.put("image_to_exist", ImageToExistEnum.NO_EXISTENT.getCode());
            jsonObject.put("deduction_invoice_url", "");
            jsonObject.put("invoice_status_type", InvoiceStatusTypeEnum.DELETE.getCode());
            jsonObject.put("image_id", "");
            jsonObject.put("scan_user_id", "");
            jsonObject.put("scan_user_name", "");
            jsonObject.put("scan_time", 0);
        }
        // The pre-order with the same number and code is removed whatever the system source.
        PreOrderEntity preOrderEntity = preOrderService.selectPreOrderByInvoiceNoAndCode(invoiceMain.getInvoiceNo(),invoiceMain.getInvoiceCode());
        if (null != preOrderEntity){
            preOrderService.deletePreOrderData(preOrderEntity.getId());
        }
        // Only SUCCESS or DEDUCTION_CONFIRMED identify statuses add an early warning. SUCCESS maps
        // to CHECKED and DEDUCTION_CONFIRMED maps to SIGNED.
        Boolean identifyStatusBoo = ValidatorUtil.isNotEmpty(invoiceMain.getIdentifyStatus()) && (invoiceMain.getIdentifyStatus() == IdentifyStatusEnum.SUCCESS.getCode() || invoiceMain.getIdentifyStatus() == IdentifyStatusEnum.DEDUCTION_CONFIRMED.getCode());
        if (identifyStatusBoo){
            EarlyWarningEnum earlyWarningEnum = invoiceMain.getIdentifyStatus() == IdentifyStatusEnum.SUCCESS.getCode()?EarlyWarningEnum.CHECKED:EarlyWarningEnum.SIGNED;
            jsonObject.put("early_warning",earlyWarningEnum.getCode());
        }
        // The update and the invoice-pool message happen only when some field was collected. An
        // image-sourced invoice with no qualifying identify status triggers neither.
        if (ValidatorUtil.isNotEmpty(jsonObject)) {
            invoiceMainService.updateInvoiceMain(invoiceMain.getId(), jsonObject);
            Map invoicePoolMap = new HashMap();
            invoicePoolMap.put("invoiceNo",invoiceMain.getInvoiceNo());
            invoicePoolMap.put("invoiceCode",invoiceMain.getInvoiceCode());
            // The pool message identifies the invoice only by its number and code.
            rabbitmqUtils.sendByDirectExchange("in.invoicePoolQueue",invoicePoolMap);
        }
        // Teamwork-sourced invoices also get two status-change messages on the same queue, SCAN
        // first and then RETREAT. Each carries the number, code and both tax numbers.
        if (SystemSourceEnum.SOURC_TEAMWORK.getCode().equals(invoiceMain.getSystemSource())){
            Map scanChangeMsg = new HashMap();
            scanChangeMsg.put("invoiceNo",invoiceMain.getInvoiceNo());
            scanChangeMsg.put("invoiceCode",invoiceMain.getInvoiceCode());
            scanChangeMsg.put("type",InvoiceStatusChangeEnum.SCAN.getCode());
            scanChangeMsg.put("sellerTaxNo",invoiceMain.getSellerTaxNo());
            scanChangeMsg.put("purchaserTaxNo",invoiceMain.getPurchaserTaxNo());
            logger.info("INVOICE_STATUS_CHANGE 删除影像推送协同：{} 号码: {}",invoiceMain.getInvoiceCode(),invoiceMain.getInvoiceNo());
            rabbitmqUtils.sendByDirectExchange("in.invoiceStatusChangeQueue",scanChangeMsg);
            Map retreatChangeMsg = new HashMap();
            retreatChangeMsg.put("invoiceNo",invoiceMain.getInvoiceNo());
            retreatChangeMsg.put("invoiceCode",invoiceMain.getInvoiceCode());
            retreatChangeMsg.put("type",InvoiceStatusChangeEnum.RETREAT.getCode());
            retreatChangeMsg.put("sellerTaxNo",invoiceMain.getSellerTaxNo());
            retreatChangeMsg.put("purchaserTaxNo",invoiceMain.getPurchaserTaxNo());
            logger.info("INVOICE_STATUS_CHANGE 发票退回推送协同：{} 号码: {}",invoiceMain.getInvoiceCode(),invoiceMain.getInvoiceNo());
            rabbitmqUtils.sendByDirectExchange("in.invoiceStatusChangeQueue",retreatChangeMsg);
        }

    }

    /**
     * Writes just the NO_NEED_RETURN status and marks the image as existing. It sends no queue
     * messages and removes nothing.
     */
    public void updateToNoReturn(InvoiceMainEntity invoiceMain) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("invoice_status_type", InvoiceStatusTypeEnum.NO_NEED_RETURN.getCode());
        jsonObject.put("image_to_exist", ImageToExistEnum.EXISTENT.getCode());
        invoiceMainService.updateInvoiceMain(invoiceMain.getId(), jsonObject);
        logger.info("更新发票状态为无需退回成功,发票代码：{} 号码: {}", invoiceMain.getInvoiceCode(), invoiceMain.getInvoiceNo());
    }

    /**
     * Failures in deleteFlag, such as a blocked sales bill, are logged and rethrown. The scan
     * record is then not deleted, and the batch is not committed.
     */
    public void deleteToNoReturn(InvoiceMainEntity invoiceMain) {
        try {
            deleteFlag(invoiceMain);
        } catch (Exception e) {
            logger.error("deleteToNoReturn",e);
            throw new RuntimeException(e.getMessage(), e);
        }
        // Runs only after deleteFlag has finished without throwing. A missing scan record is
        // ignored.
        ScanInvoiceEntity scanInvoice = scanInvoiceService.selectScanInvoiceByInvoiceNoOnCode(invoiceMain.getInvoiceNo(), invoiceMain.getInvoiceCode());
        if (null != scanInvoice) {
            scanInvoiceService.deleteScanInvoiceData(scanInvoice.getId());
        }
        logger.info("删除发票成功,发票代码：{} 号码: {}", invoiceMain.getInvoiceCode(), invoiceMain.getInvoiceNo());
    }
}
