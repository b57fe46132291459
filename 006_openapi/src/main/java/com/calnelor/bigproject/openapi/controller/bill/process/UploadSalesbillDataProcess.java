/*
 * Accepts an uploaded settlement bill, validates it in check, and in process either voids it
 * (status "0") or creates or replaces the bill, its detail rows and its pre-order links to
 * invoices. The upload path runs inside entityService.transactionalExecute in a fixed order:
 * sellerOrPurchaserObtain fills party fields into the request, judgeCoordinationData links
 * invoices and writes status, cooperate flag and configuration fields back into the request, and
 * only then is the request persisted. The request object is therefore the shared state that
 * carries decisions from one step to the next. Outcome messages go to RabbitMQ through
 * billResultQueue, while follow-up queue messages are collected in lists during the transaction
 * and sent only when it yields a Right result. For an existing coordinated bill, an external
 * platform must accept the change over HTTP before any local row is touched.
 */
package com.calnelor.bigproject.openapi.controller.bill.process;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.apollo.client.http.HttpClientFactory;
import com.calnelor.bigproject.in.core.domain.banks.BanksService;
import com.calnelor.bigproject.in.core.domain.bill.BillService;
import com.calnelor.bigproject.in.core.domain.disorder.DisposeOrderService;
import com.calnelor.bigproject.in.core.domain.invoicemain.InvoiceMainService;
import com.calnelor.bigproject.in.core.domain.preorder.PreOrderService;
import com.calnelor.bigproject.in.core.domain.salesbilldetails.SalesBillDetailsService;
import com.calnelor.bigproject.in.core.domain.supplier.SupplierService;
import com.calnelor.bigproject.in.core.enums.bill.ConfigurationMethodEnum;
import com.calnelor.bigproject.in.core.enums.bill.ConfigurationStatusEnum;
import com.calnelor.bigproject.in.core.enums.bill.ConflictStatusEnum;
import com.calnelor.bigproject.in.core.enums.bill.CooperateFlagEnum;
import com.calnelor.bigproject.in.core.enums.bill.DataSourcesEnum;
import com.calnelor.bigproject.in.core.enums.bill.InvoiceConfigurationStatusEnum;
import com.calnelor.bigproject.in.core.enums.bill.MakeoutStatusEnum;
import com.calnelor.bigproject.in.core.enums.bill.SalesbillTypeEnum;
import com.calnelor.bigproject.in.core.enums.bill.StatusEnum;
import com.calnelor.bigproject.in.core.enums.invoiceMain.PreOrderExistEnum;
import com.calnelor.bigproject.in.core.expand.DeleteBillService;
import com.calnelor.bigproject.in.core.model.domain.DisOrderMsg;
import com.calnelor.bigproject.in.core.model.domain.SettlementResultMsg;
import com.calnelor.bigproject.in.core.model.domain.UploadBillMsg;
import com.calnelor.bigproject.in.core.repository.model.AdjustmentAmountEntity;
import com.calnelor.bigproject.in.core.repository.model.BanksEntity;
import com.calnelor.bigproject.in.core.repository.model.GoodsReceiveEntity;
import com.calnelor.bigproject.in.core.repository.model.InvoiceMainEntity;
import com.calnelor.bigproject.in.core.repository.model.LossTraceEntity;
import com.calnelor.bigproject.in.core.repository.model.PreOrderEntity;
import com.calnelor.bigproject.in.core.repository.model.SalesBillDetailsEntity;
import com.calnelor.bigproject.in.core.repository.model.SalesbillEntity;
import com.calnelor.bigproject.in.core.repository.model.SupplierEntity;
import com.calnelor.bigproject.openapi.client.model.SalesBillDetails;
import com.calnelor.bigproject.openapi.client.model.UploadSalesbillRequest;
import com.calnelor.bigproject.openapi.expand.ObtainPurchaserTools;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;

import io.vavr.control.Either;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UploadSalesbillDataProcess extends
    AbstractApiProcess<UploadSalesbillRequest, Boolean> {

  @Autowired
  private EntityService entityService;

  @Autowired
  private BillService billService;

  @Autowired
  private PreOrderService preOrderService;

  @Autowired
  private RabbitmqUtils rabbitmqUtils;

  @Autowired
  private SupplierService supplierService;

  @Autowired
  private SalesBillDetailsService salesBillDetailsService;

  @Autowired
  private DeleteBillService deleteBillService;

  @Autowired
  private BanksService banksService;

  @Autowired
  private ObtainPurchaserTools obtainPurchaserTools;

  @Autowired
  private InvoiceMainService invoiceMainService;

  @Autowired
  private DisposeOrderService disposeOrderService;

  /**
   * Each default after the colon is empty, so a missing property gives an empty string instead of
   * a startup failure. These four values are used only by noticeStatementUpdateApi, as the URL,
   * header values and post argument; groupFlag becomes the tenant-id header.
   */
  @Value("${xforce.janus.groupFlag:}")
  private String groupFlag;
  @Value("${xforce.janus.updateBill-action:}")
  private String action;
  @Value("${xforce.janus.authentication:}")
  private String authentication;
  @Value("${xforce.janus.postUrl:}")
  private String postUrl;

  /**
   * Runs the inherited checks, then requires the main object, bill number and status on every
   * request. The longer list of required fields and the amount check apply only when status is
   * "1", so a void request (status "0") passes with just a number and a status.
   */
  @Override
  protected void check(UploadSalesbillRequest request) throws ValidationException {
    super.check(request);
    // The getters below dereference getSalesBillMain(), so this presence check has to come first.
    checkEmpty(request.getSalesBillMain(), "单据对象【salesBillMain】不能为空");
    if (ValidatorUtil.isEmpty(request.getSalesBillMain().getSalesbillNo())) {
      throw new ValidationException("单据编号【salesbillNo】不能为空");
    }
    if (ValidatorUtil.isEmpty(request.getSalesBillMain().getStatus())) {
      throw new ValidationException("状态【status】不能为空");
    }
    if ("1".equals(request.getSalesBillMain().getStatus())) {
      if (ValidatorUtil.isEmpty(request.getSalesBillMain().getSalesbillType())) {
        throw new ValidationException("业务单类型【salesbillType】不能为空");
      }
      if (ValidatorUtil.isEmpty(request.getSalesBillMain().getPurchaserNo())) {
        throw new ValidationException("购方编号【purchaserNo】不能为空");
      }
      if (ValidatorUtil.isEmpty(request.getSalesBillMain().getSellerNo())) {
        throw new ValidationException("销方编号【sellerNo】不能为空");
      }
      if (ValidatorUtil.isEmpty(request.getSalesBillMain().getAmountWithTax())) {
        throw new ValidationException("含税金额【amountWithTax】不能为空");
      }
      if (ValidatorUtil.isEmpty(request.getSalesBillMain().getTaxAmount())) {
        throw new ValidationException("税额【taxAmount】不能为空");
      }
      if (ValidatorUtil.isEmpty(request.getSalesBillMain().getCreateUser())) {
        throw new ValidationException("结算单创建人域账号【createUser】不能为空");
      }
      if (ValidatorUtil.isEmpty(request.getSalesBillMain().getFarmerCooperative())) {
        throw new ValidationException("农民专业合作社标记【farmerCooperative】不能为空");
      }
      if (ValidatorUtil.isEmpty(request.getSalesBillMain().getNoCertification())) {
        throw new ValidationException("增票不认证标记【noCertification】不能为空");
      }
      // 协同单据才需要校验主单金额和明细金额是否一致
      amountVerification(request);
    }
  }

  /**
   * Status "0" goes to invalid, and every other status is handled as an upload. The two local
   * lists are filled inside the transactional lambda, which itself returns null, and are read
   * afterwards to decide which queue messages to send. Nothing is queued for follow-up work unless
   * the transaction result is Right.
   */
  @Override
  @Transactional
  protected CommonResponse<Boolean> process(UploadSalesbillRequest request)
      throws RuntimeException {
    logger.info("上传结算单:" + JSON.toJSONString(request).toString());
    if ("0".equals(request.getSalesBillMain().getStatus())) {
      return invalid(request);
    } else {
      // Each list gets at most one entry per call. preMatchedBillNos gets the current bill number
      // only for a non-coordinated bill with a kept invoice link, and coopUploadBillMsgs gets one
      // message only for a coordinated bill, so at most one of them is non-empty afterwards.
      List<String> preMatchedBillNos = new ArrayList<>();
      List<UploadBillMsg>  coopUploadBillMsgs = new ArrayList<>();
      // The failure branch at the end appends getLeft() to its response message; a Right result
      // leads to the post-commit queue work.
      Either<String, String> objects = entityService.transactionalExecute(() -> {

        try {
          // Set only when a new bill is inserted. On the update paths it stays null, and the
          // pre-matching step later falls back to existingBill.getId().
          Long id = null;
          Boolean nonCoordinatedSeller = false;
          // Starts true, meaning no kept link. The non-coordinated update path and the insert path
          // replace it with judgeCoordinationData's result. The coordinated update path returns
          // before this value is read.
          Boolean noPreOrderLink = true;
          SalesbillEntity existingBill = billService
              .selectSalesbillBySalesbillNo(request.getSalesBillMain().getSalesbillNo());
          // A matching bill number means an update. The original's stored cooperate flag, not the
          // request's, decides which guards and steps apply.
          if (null != existingBill) {
            // 结算单号存在,进行修改动作
            logger.info("结算单上传单据已存在,重复处理:" + existingBill.getSalesbillNo());
            // A coordinated original may be changed only while its configuration status is neither
            // ALREADY_MATCHING nor UNDER_REVIEW. Otherwise the else branch publishes an error
            // result and throws.
            if (CooperateFlagEnum.COORDINATION.getCode() == existingBill.getCooperateFlag()) {
              // 原单是协同单,先判断原单的配单状态
              if (ConfigurationStatusEnum.ALREADY_MATCHING.getCode() != existingBill
                  .getConfigurationStatus()
                  && ConfigurationStatusEnum.UNDER_REVIEW.getCode() != existingBill
                  .getConfigurationStatus()) {
                // 原单是协同单,且不为已匹配或者审核中，需要判断该单号在进项上是否已经存在已经保存发票的数据
                List<InvoiceMainEntity> invoiceMainList = invoiceMainService
                    .getInvoiceMainList(existingBill.getSalesbillNo(),
                        InvoiceConfigurationStatusEnum.ALREADY_MATCHING.getCode());
                // Any invoice already saved as matched to this bill number blocks the update. The
                // error result is published before the throw, so the integration side hears of the
                // rejection even though the lambda fails.
                if (ValidatorUtil.isNotEmpty(invoiceMainList)) {
                  billResultQueue(request, "E", "更新失败", "1");
                  throw new ValidationException("更新失败,单据已存在已保存发票数据");
                }

                // 分别获取结算单上的购销方公司相关信息
                String resultStr = sellerOrPurchaserObtain(request);
                // A non-empty string names the missing seller or purchaser master data. Unlike the
                // insert path, this branch throws without publishing an error result.
                if (ValidatorUtil.isNotEmpty(resultStr)) {
                  throw new ValidationException(resultStr);
                }

                // The platform must answer with code "1" before any local row is touched. A false
                // result, including one caused by an IOException inside the call, ends in the
                // update-failed exception and sends no result message.
                Boolean platformUpdated = noticeStatementUpdateApi(request);
                if (platformUpdated) {
                  // 清除其关联关系,并将发票下的状态重置
                  List<PreOrderEntity> deletePrePrder = clearRelationship(
                      existingBill.getSalesbillNo());

                  // 协同单据:判断是否有配单关系,填充主表状态,判断是否需要修改进项状态
                  noPreOrderLink = judgeCoordinationData(request, nonCoordinatedSeller, deletePrePrder);
                  // 修改单据主表数据
                  updateBillData(request, existingBill);
                  // Returning here ends the lambda for coordinated originals.
                  // judgeCoordinationData's result is discarded and neither list is filled, so
                  // after commit process answers success and sends neither a result message nor a
                  // re-upload message.
                  return null;
                } else {
                  throw new ValidationException("更新失败");
                }

              } else {
                // Reached when the coordinated original is ALREADY_MATCHING or UNDER_REVIEW.
                billResultQueue(request, "E", "更新失败", "1");
                throw new ValidationException("更新失败,单据已在审核中,已匹配中");
              }
            } else {
              // A non-coordinated original gets the same matched or under-review guard, but no
              // platform call follows. After the checks, bill-sourced pre-orders are cleared,
              // invoices are relinked and the bill is rewritten straight away.
              if (ConfigurationStatusEnum.ALREADY_MATCHING.getCode() == existingBill
                  .getConfigurationStatus() || ConfigurationStatusEnum.UNDER_REVIEW.getCode() == existingBill
                  .getConfigurationStatus()) {
                billResultQueue(request, "E", "更新失败", "1");
                throw new ValidationException("更新失败,单据已在审核中,已匹配中");
              }
              // 原单是非协同单,且不为已匹配或者审核中，需要判断该单号在进项上是否已经存在已经保存发票的数据
              List<InvoiceMainEntity> invoiceMainList = invoiceMainService
                  .getInvoiceMainList(existingBill.getSalesbillNo(),
                      InvoiceConfigurationStatusEnum.ALREADY_MATCHING.getCode());
              if (ValidatorUtil.isNotEmpty(invoiceMainList)) {
                billResultQueue(request, "E", "更新失败", "1");
                throw new ValidationException("更新失败,单据已存在已保存发票数据");
              }

              // 分别获取结算单上的购销方公司相关信息
              String resultStr = sellerOrPurchaserObtain(request);
              if (ValidatorUtil.isNotEmpty(resultStr)) {
                throw new ValidationException(resultStr);
              }

              // 清除其关联关系,并将发票下的状态重置
              List<PreOrderEntity> deletePrePrder = clearRelationship(
                  existingBill.getSalesbillNo());

              // 协同单据:判断是否有配单关系,填充主表状态,判断是否需要修改进项状态
              noPreOrderLink = judgeCoordinationData(request, nonCoordinatedSeller, deletePrePrder);
              // 修改单据主表数据
              updateBillData(request, existingBill);
            }
          } else {
            // 结算单号不存在,进行新增动作
            logger.info("结算单上传新单据,开始新增单据:" + request.getSalesBillMain().getSalesbillNo());
            // 分别获取结算单上的购销方公司相关信息
            String resultStr = sellerOrPurchaserObtain(request);
            // On the insert path, a missing seller or purchaser is reported to the result queue
            // before the throw.
            if (ValidatorUtil.isNotEmpty(resultStr)) {
              billResultQueue(request, "E", resultStr, "1");
              throw new ValidationException(resultStr);
            }

            // 原单号不存在,直接进入协同单据判断步骤
            // 协同单据:判断是否有配单关系,填充主表状态,判断是否需要修改进项状态
            noPreOrderLink = judgeCoordinationData(request, nonCoordinatedSeller, null);

            // This comes after judgeCoordinationData on purpose. That call writes status,
            // cooperate flag and configuration method and status into the request, and convertJSON
            // must see those values when it builds the new row.
            JSONObject obj = BeanUtils.convertJSON((request.getSalesBillMain()));
            obj.put("create_user_sap", request.getSalesBillMain().getCreateUser());
            // Only a new bill gets makeout_status here; updateBillData does not add it.
            obj.put("makeout_status", MakeoutStatusEnum.NO_ISSUE.getCode());
            // 单据币种处理
            currencyKeyHandle(obj, request);
            // The returned id is kept for the pre-matching update after the branch.
            id = billService.insertSalesbillData(obj);
            logger.info("UploadSalesbillDataProcess.process()--新增结算单主信息成功:" + id);
            // 保存明细信息
            saveBillDetailsData(request);
          }

          // 再进行动作处理
          // 协同单据新增推送到结算单保存动作，非协同单据新增推送到异常数据清洗动作
          if (CooperateFlagEnum.NO_COORDINATION.getCode() == request.getSalesBillMain()
              .getCooperateFlag()) {
            // 判断结算单是否需要改成预匹配状态
            if (!noPreOrderLink) {
              // 存在预配单关系时修改结算单状态为预匹配
              if (null != id || null != existingBill.getId()) {
                // Reached on the non-coordinated branch when at least one invoice link was kept.
                // The request's cooperate flag tested above was rewritten by judgeCoordinationData
                // from the seller's master record. It therefore equals NO_COORDINATION exactly
                // when the seller is stored as non-coordinated. The new row's id is preferred; on
                // updates the existing row's id is used.
                JSONObject jsonObj1 = new JSONObject();
                jsonObj1.put("configuration_method", ConfigurationMethodEnum.AUTO.getCode());
                jsonObj1.put("configuration_status",
                    ConfigurationStatusEnum.PRE_MATCHING.getCode());
                if (null != id) {
                  billService.updateSalesbillData(id, jsonObj1);
                  logger.info(
                      "UploadSalesbillDataProcess.process()--存在预配单,改结算单数据状态应为预配单:" + id);
                } else {
                  billService.updateSalesbillData(existingBill.getId(), jsonObj1);
                  logger.info(
                      "UploadSalesbillDataProcess.process()--存在预配单,改结算单数据状态应为预配单1:" + existingBill
                          .getId());
                }

              }
              // Marks the bill for post-commit work: conflict handling, the invoice recheck and
              // the two follow-up queues.
              preMatchedBillNos.add(request.getSalesBillMain().getSalesbillNo());

            }

            // 返回MQ队列信息给到集成
            billResultQueue(request, "S", "处理成功", "1");
          } else {
            // 协同单据:将数据进行重新封装成更新单据推送到集成重新上传一次
            request.getSalesBillMain().setStatus(StatusEnum.TO_BE_INVOICED.getCode().toString());
            // judgeCoordinationData had set TO_BE_CONFIRMED, and that value is what was stored.
            // The outgoing message carries TO_BE_INVOICED instead, and setStatus below parses that
            // code back to an Integer.
            JSONObject salesBillMainJson = JSONObject
                .parseObject(JSONObject.toJSONString(request.getSalesBillMain()));
            // ext2 carries the creator account, the same field name noticeStatementUpdateApi uses
            // for it.
            salesBillMainJson.put("ext2", request.getSalesBillMain().getCreateUser());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("salesBillMain", JSON.toJSON(salesBillMainJson));
            jsonObject.put("salesBillDetails", JSON.toJSON(request.getSalesBillDetails()));
            UploadBillMsg uploadBillMsg = new UploadBillMsg();
            uploadBillMsg.setSalesbillNo(request.getSalesBillMain().getSalesbillNo());
            uploadBillMsg.setStatus(Integer.valueOf(request.getSalesBillMain().getStatus()));
            uploadBillMsg.setSalesbillType(request.getSalesBillMain().getSalesbillType());
            uploadBillMsg.setSellerTaxNo(request.getSalesBillMain().getSellerTaxNo());
            // Item numbers are rewritten only in this message JSON. The detail rows were already
            // saved from the request before this point.
            dealForCoopBillDetailsItemNo(jsonObject);
            uploadBillMsg.setJson(jsonObject.toJSONString());
            // Sent to in.uploadBillQueue only after the transaction result is Right.
            coopUploadBillMsgs.add(uploadBillMsg);
          }
        } catch (Exception e) {
          // Rethrowing lets transactionalExecute see the failure. The validation exceptions thrown
          // above reach it the same way.
          logger.error("结算单上传异常", e);
          throw e;
        }
        return null;
      });
      // Pre-matched non-coordinated bills get conflict handling, the invoice recheck and two queue
      // messages. Coordinated bills get the re-upload message. Any other successful run just
      // returns success.
      if (objects.isRight()) {
        logger.info("=====结算单上传事务处理结果====");
        if (ValidatorUtil.isNotEmpty(preMatchedBillNos)) {
          // judgeCoordinationData sets conflictBillNo when a listed invoice's pre-order belonged
          // to another bill. That other bill moves to manual handling if it no longer has any
          // pre-orders.
          if (ValidatorUtil.isNotEmpty(request.getSalesBillMain().getConflictBillNo())) {
            // 存在预配单关系冲突,判断被冲突单据是否无预配单
            updateConflictdata(request.getSalesBillMain().getConflictBillNo());
          }

          // 修改其推荐方式为自动配单
          List<PreOrderEntity> preOrderList = preOrderService
              .selectPreOrdersBySalesbillNo(request.getSalesBillMain().getSalesbillNo(),
                  new Integer[]{1});
          // Status 1 is the value judgeCoordinationData writes on every pre-order it saves. When
          // any are found, updateBilldata sets the bill to AUTO and PRE_MATCHING before the
          // invoices are rechecked.
          if (ValidatorUtil.isNotEmpty(preOrderList)) {
            // 单据状态改为预配单
            updateBilldata(request.getSalesBillMain().getSalesbillNo());

            // Rechecks each linked invoice the way judgeCoordinationData does, with two
            // differences. pre_order_exist is always EXISTENT here, never CONFLICT. The bill
            // passed to checkInvoice also keeps the request's configuration status instead of
            // being forced to PRE_MATCHING.
            for (PreOrderEntity preOrder : preOrderList) {
              InvoiceMainEntity invoiceMain = invoiceMainService
                  .selectInvoiceMainByInvoiceNoOnCode(preOrder.getInvoiceNo(),
                      preOrder.getInvoiceCode());
              if (null != invoiceMain) {
                // 判断发票是否是已完成配单状态,并且关联单据号是否等于当前单据号
                if (InvoiceConfigurationStatusEnum.ALREADY_MATCHING.getCode() == invoiceMain
                    .getInvoiceAllocationStatus() && ValidatorUtil.isNotEmpty(
                    invoiceMain.getSalesbillNo()) && !invoiceMain.getSalesbillNo()
                    .equals(request.getSalesBillMain().getSalesbillNo())) {
                  // An invoice already matched to a different bill is left untouched.
                  logger.info(
                      "UploadSalesbillDataProcess.process()--该发票已完成配单,并且关联单据号不等于空,关联单据号不等于当前结算单号, 发票关联单号:{}, 结算单号:{}, 发票号码:{}, 发票代码:{}",
                      invoiceMain.getSalesbillNo(), request.getSalesBillMain().getSalesbillNo(),
                      invoiceMain.getInvoiceNo(), invoiceMain.getInvoiceCode());
                } else {
                  // 调用发票修改接口
                  JSONObject jsonObj = new JSONObject();
                  jsonObj.put("pre_order_exist", PreOrderExistEnum.EXISTENT.getCode());

                  // The request's main bill goes through convertJSON and back into an entity, so
                  // checkInvoice receives the same type as a stored bill. Only the first detail
                  // row is checked, or null when there are none.
                  SalesbillEntity salesbillEntity = JSONObject
                      .parseObject(BeanUtils.convertJSON(request.getSalesBillMain()).toJSONString(),
                          SalesbillEntity.class);
                  JSONArray salesBillDetailsArray = JSONArray
                      .parseArray(JSON.toJSONString(request.getSalesBillDetails()));
                  List<SalesBillDetailsEntity> salesBillDetailsList = JSONObject
                      .parseArray(salesBillDetailsArray.toJSONString(),
                          SalesBillDetailsEntity.class);
                  logger.info("UploadSalesbillDataProcess()---校验单据与发票购销方信息是否一致");
                  String checkInvoice = disposeOrderService.checkInvoice(salesbillEntity, invoiceMain,
                      ValidatorUtil.isNotEmpty(salesBillDetailsList) ? salesBillDetailsList.get(0) : null);
                  logger.info("UploadSalesbillDataProcess()---校验单据与发票购销方信息是否一致结果:{}",checkInvoice);
                  // 校验结果不为空则解除关联并记录异常原因
                  if (ValidatorUtil.isNotEmpty(checkInvoice)) {
                    // A mismatch detaches the invoice: its bill number is blanked, its allocation
                    // goes back to STAY_MATCHING and the reason is stored.
                    jsonObj.put("salesbill_no", "");
                    jsonObj.put("invoice_allocation_status", InvoiceConfigurationStatusEnum.STAY_MATCHING.getCode());
                    logger.info("单据带有的发票信息中校验发票与道具购销方异常:"+checkInvoice);
                    jsonObj.put("invoice_abnormal_reason", checkInvoice);
                  }else{
                    // A match clears any old reason and links the invoice to this bill. Allocation
                    // is promoted to ALREADY_MATCHING only when an image exists; otherwise the
                    // stored allocation status stays as it is.
                    jsonObj.put("invoice_abnormal_reason", "");
                    jsonObj.put("salesbill_no", request.getSalesBillMain().getSalesbillNo());
                    // 判断发票影像是否存在,如果存在则修改其状态为已完成配单
                    if (ValidatorUtil.isNotEmpty(invoiceMain.getImageToExist())) {
                      jsonObj.put("invoice_allocation_status", InvoiceConfigurationStatusEnum.ALREADY_MATCHING.getCode());
                    }
                  }
                  invoiceMainService.updateInvoiceMain(invoiceMain.getId(), jsonObj);
                  logger.info("UploadSalesbillDataProcess()---更新发票信息成功: id:{},参数:{}", invoiceMain.getId(), jsonObj.toString());
                }
              }
            }
          }


          // Only the first entry is read, because the list never holds more than one.
          logger.info("非协同单据存在配单关系,开始推送到更新已匹配/预匹配金额队列,更新金额队列,发起自动配单队列:" + preMatchedBillNos.get(0).toString());
          // Both messages carry this bill number: the first queue gets it as a string, and the
          // second gets it wrapped in a DisOrderMsg.
          rabbitmqUtils.sendByDirectExchange("in.updateMatchingAmountQueue",
              preMatchedBillNos.get(0).toString());
          //异常判断数据
          DisOrderMsg disOrderMsg = new DisOrderMsg();
          disOrderMsg.setSalesBillNo(preMatchedBillNos.get(0).toString());
          rabbitmqUtils.sendByDirectExchange("in.disOrderQueue",disOrderMsg);
        } else if (ValidatorUtil.isNotEmpty(coopUploadBillMsgs)) {
          logger.info("协同单据,开始抛送队列上传到平台:" + coopUploadBillMsgs.get(0));
          rabbitmqUtils.sendByDirectExchange("in.uploadBillQueue",coopUploadBillMsgs.get(0));
        }
        // Returned for every Right result, including coordinated updates that queued nothing.
        return CommonResponse.ok("上传成功");
      } else {
        return CommonResponse.failed("上传失败：" + objects.getLeft());
      }
    }
  }

  /**
   * 调用上传接口时，调用清洗接口之前对协同单的items做转换;
   */
  private void dealForCoopBillDetailsItemNo(JSONObject json) {
    // Reshapes detail item numbers for a coordinated message. Example: a detail with
    // purchasingDocumentNumber PO1 and salesbillItemNo 10 becomes purchasingDocumentItemNumber 10
    // and salesbillItemNo PO1-10. A child adjustment, goods-receive or loss-trace row with
    // salesbillItemNo 10 loses that key and gets purchasingDocumentItemNumber 10, without the
    // prefix. A missing purchasingDocumentNumber gives the prefix "null" through Java string
    // concatenation. A message without a salesBillDetails array is left unchanged.
    JSONArray salesBillDetails = json.getJSONArray("salesBillDetails");
    if(null != salesBillDetails){
      for (int i = 0; i < salesBillDetails.size(); i++) {
        JSONObject salesBill = salesBillDetails.getJSONObject(i);
        if(null != salesBill){
          String salesbillItemNo = salesBill.getString("salesbillItemNo");
          String purchasingDocumentNumber = salesBill.getString("purchasingDocumentNumber");
          salesBill.put("purchasingDocumentItemNumber", salesbillItemNo);
          salesBill.put("salesbillItemNo", purchasingDocumentNumber+"-"+ salesbillItemNo);
        }
        //调整金额
        JSONArray adjustmentAmount = salesBill.getJSONArray("adjustmentAmount");
        if(null != adjustmentAmount){
          for (int j = 0; j < adjustmentAmount.size(); j++) {
            JSONObject row = adjustmentAmount.getJSONObject(j);
            String salesbillItemNo = row.getString("salesbillItemNo");
            row.remove("salesbillItemNo");
            row.put("purchasingDocumentItemNumber", salesbillItemNo);
          }
        }
        //入库期间
        JSONArray goodsReceive = salesBill.getJSONArray("goodsReceive");
        if(null != goodsReceive){
          for (int j = 0; j < goodsReceive.size(); j++) {
            JSONObject row = goodsReceive.getJSONObject(j);
            String salesbillItemNo = row.getString("salesbillItemNo");
            row.remove("salesbillItemNo");
            row.put("purchasingDocumentItemNumber", salesbillItemNo);
          }
        }
        //损耗追溯
        JSONArray lossTrace = salesBill.getJSONArray("lossTrace");
        if(null != lossTrace){
          for (int j = 0; j < lossTrace.size(); j++) {
            JSONObject row = lossTrace.getJSONObject(j);
            String salesbillItemNo = row.getString("salesbillItemNo");
            row.remove("salesbillItemNo");
            row.put("purchasingDocumentItemNumber", salesbillItemNo);
          }
        }
      }
    }
  }

  /**
   * Overwrites the stored main row from the request, which judgeCoordinationData has already
   * rewritten. It then replaces the detail rows: the existing ones are deleted by bill number
   * before the request's details and their child rows are inserted again.
   */
  private void updateBillData(UploadSalesbillRequest request, SalesbillEntity salesbillEntity) {
    JSONObject obj = BeanUtils.convertJSON((request.getSalesBillMain()));
    obj.put("create_user_sap", request.getSalesBillMain().getCreateUser());
    // 单据币种处理
    currencyKeyHandle(obj, request);
    billService.updateSalesbillData(salesbillEntity.getId(), obj);
    logger.info("UploadSalesbillDataProcess.updateBillData()--更新结算单主信息成功:" + salesbillEntity.getId());

    // 删除明细数据
    deleteBillService.deleteSalesBillDetailsData(salesbillEntity.getSalesbillNo());
    // 保存明细信息
    saveBillDetailsData(request);
  }

  /**
   * 保存单据明细数据
   */
  private void saveBillDetailsData(UploadSalesbillRequest request) {
    // Inserts each detail and uses its new id as the parent key for that detail's adjustment,
    // goods-receive and loss-trace rows. Every detail in the request whose
    // purchasingDocumentNumber and salesbillItemNo both equal a child row's values counts as a
    // match. A missing item code or name is filled from the first match, and currency (plus tax
    // rate for goods-receive and loss-trace rows) is copied from the last. An unmatched child row
    // keeps its own values but still gets the parent id. An empty detail list inserts nothing.
    if (ValidatorUtil.isNotEmpty(request.getSalesBillDetails())) {
      for (SalesBillDetails salesBillDetails : request.getSalesBillDetails()) {
        // The JSON round trip maps the client model onto the entity by property name.
        JSONObject salesBillDetailObject = JSONObject
            .parseObject(JSON.toJSONString(salesBillDetails));
        SalesBillDetailsEntity salesBillDetailsEntity = JSONObject
            .parseObject(salesBillDetailObject.toJSONString(), SalesBillDetailsEntity.class);
        Long salesBillDetailsId = billService
            .insertSalesBillDetails(BeanUtils.convertJSON((salesBillDetailsEntity)));
        // 添加新增动作
        if (ValidatorUtil.isNotEmpty(salesBillDetails.getAdjustmentAmount())) {
          JSONArray adjustmentAmount = JSONArray
              .parseArray(JSON.toJSONString(salesBillDetails.getAdjustmentAmount()));
          List<AdjustmentAmountEntity> adjustmentAmountList = JSONObject
              .parseArray(adjustmentAmount.toJSONString(), AdjustmentAmountEntity.class);
          adjustmentAmountList.forEach(adjustmentAmountEntity -> {
            adjustmentAmountEntity.setSalesbillDetailsId(salesBillDetailsId.toString());
            for (SalesBillDetails salesBillDetailsAdj : request.getSalesBillDetails()) {
              if (salesBillDetailsAdj.getPurchasingDocumentNumber()
                  .equals(adjustmentAmountEntity.getPurchasingDocumentNumber()) && salesBillDetailsAdj
                  .getSalesbillItemNo().equals(adjustmentAmountEntity.getSalesbillItemNo())) {
                if (ValidatorUtil.isEmpty(adjustmentAmountEntity.getItemCode())) {
                  adjustmentAmountEntity.setItemCode(salesBillDetailsAdj.getItemCode());
                }
                if (ValidatorUtil.isEmpty(adjustmentAmountEntity.getItemName())) {
                  adjustmentAmountEntity.setItemName(salesBillDetailsAdj.getItemName());
                }
                adjustmentAmountEntity.setCurrencyKey(salesBillDetailsAdj.getCurrencyKey());

              }
            }
          });
          billService.insertAdjustmentAmountData(adjustmentAmountList);
        }
        if (ValidatorUtil.isNotEmpty(salesBillDetails.getGoodsReceive())) {
          JSONArray goodsReceive = JSONArray
              .parseArray(JSON.toJSONString(salesBillDetails.getGoodsReceive()));
          List<GoodsReceiveEntity> goodsReceiveList = JSONObject
              .parseArray(goodsReceive.toJSONString(),
                  GoodsReceiveEntity.class);
          goodsReceiveList.forEach(goodsReceiveEntity -> {
            goodsReceiveEntity.setSalesbillDetailsId(salesBillDetailsId.toString());
            for (SalesBillDetails salesBillDetailsAdj : request.getSalesBillDetails()) {
              if (salesBillDetailsAdj.getPurchasingDocumentNumber()
                  .equals(goodsReceiveEntity.getPurchasingDocumentNumber()) && salesBillDetailsAdj
                  .getSalesbillItemNo().equals(goodsReceiveEntity.getSalesbillItemNo())) {
                if (ValidatorUtil.isEmpty(goodsReceiveEntity.getItemCode())) {
                  goodsReceiveEntity.setItemCode(salesBillDetailsAdj.getItemCode());
                }
                if (ValidatorUtil.isEmpty(goodsReceiveEntity.getItemName())) {
                  goodsReceiveEntity.setItemName(salesBillDetailsAdj.getItemName());
                }
                goodsReceiveEntity.setTaxRate(salesBillDetailsAdj.getTaxRate());
                goodsReceiveEntity.setCurrencyKey(salesBillDetailsAdj.getCurrencyKey());

              }
            }
          });
          billService.insertGoodsReceiveData(goodsReceiveList);
        }
        // 判断是否有损耗追溯数据
        if (ValidatorUtil.isNotEmpty(salesBillDetails.getLossTrace())) {
          JSONArray lossTrace = JSONArray
              .parseArray(JSON.toJSONString(salesBillDetails.getLossTrace()));
          List<LossTraceEntity> lossTraceList = JSONObject
              .parseArray(lossTrace.toJSONString(), LossTraceEntity.class);
          lossTraceList.forEach(lossTraceEntity -> {
            lossTraceEntity.setSalesbillDetailsId(salesBillDetailsId.toString());
            for (SalesBillDetails salesBillDetailsAdj : request.getSalesBillDetails()) {
              if (salesBillDetailsAdj.getPurchasingDocumentNumber()
                  .equals(lossTraceEntity.getPurchasingDocumentNumber())
                  && salesBillDetailsAdj.getSalesbillItemNo().equals(lossTraceEntity.getSalesbillItemNo())) {
                if (ValidatorUtil.isEmpty(lossTraceEntity.getItemName())) {
                  lossTraceEntity.setItemName(salesBillDetailsAdj.getItemName());
                }
                if (ValidatorUtil.isEmpty(lossTraceEntity.getItemCode())) {
                  lossTraceEntity.setItemCode(salesBillDetailsAdj.getItemCode());
                }
                lossTraceEntity.setTaxRate(salesBillDetailsAdj.getTaxRate());
                lossTraceEntity.setCurrencyKey(salesBillDetailsAdj.getCurrencyKey());
              }
            }
          });
          billService.insertLossTraceData(lossTraceList);
        }
      }

    }
  }

  /**
   * Creates or updates pre-order links from the invoices listed on the bill, updates those
   * invoices, and then writes status, cooperate flag and configuration fields into the request.
   * Returns false when at least one invoice link was kept. The nonCoordinatedSeller argument is only a
   * starting value; the caller never sees the change.
   */
  private Boolean judgeCoordinationData(UploadSalesbillRequest request, Boolean nonCoordinatedSeller,
      List<PreOrderEntity> deletePrePrder) {
    logger.info("UploadSalesbillDataProcess.judgeCoordinationData()--预配单判断---");
    // Set when a listed invoice is already matched to another bill. It only changes the
    // configuration fields chosen at the end of this method.
    Boolean noPreOrderLink = true;
    Boolean matchedElsewhere = false;
    // 判断发票关联关系
    // 判断获知是否为非协同单据
    SupplierEntity supplierEntity = supplierService
        .selectSupplierByIdentifierNo(request.getSalesBillMain().getSellerNo());
    // A seller missing from master data is treated as coordinated, because the flag then keeps the
    // false value the caller passes in.
    if (null != supplierEntity
        && CooperateFlagEnum.NO_COORDINATION.getCode() == supplierEntity.getCooperateFlag()) {
      nonCoordinatedSeller = true;
    }
    if (ValidatorUtil.isNotEmpty(request.getSalesBillMain().getInvoiceInformation())) {
      JSONArray invoiceListArray = JSONArray
          .parseArray(JSON.toJSONString(request.getSalesBillMain().getInvoiceInformation()));
      if (null != invoiceListArray && invoiceListArray.size() > 0) {
        for (int i = 0; invoiceListArray.size() > i; i++) {
          JSONObject invoiceObj = JSON.parseObject(invoiceListArray.get(i).toString());
          String invoiceNo = invoiceObj.getString("invoiceNo");
          String invoiceCode = invoiceObj.getString("invoiceCode");
          String salesbillNo = invoiceObj.getString("salesbillNo");

          // 判断发票号码、代码和单据号不为空
          if (ValidatorUtil.isNotEmpty(invoiceNo) && ValidatorUtil.isNotEmpty(invoiceCode)
              && ValidatorUtil.isNotEmpty(salesbillNo)) {
            PreOrderEntity preOrderEntity = new PreOrderEntity();
            preOrderEntity.setInvoiceNo(invoiceNo);
            preOrderEntity.setInvoiceCode(invoiceCode);
            // The pre-order's bill number comes from the invoice entry, not from the request's
            // main bill.
            preOrderEntity.setSalesbillNo(salesbillNo);
            // Status 1 is the value the status-1 queries elsewhere in this class select.
            preOrderEntity.setStatus(1);
            preOrderEntity.setDataSources(DataSourcesEnum.BILL.getCode());
            Long id = null;
            // When this invoice was among the pre-orders clearRelationship just deleted, that old
            // id is used in the lookup below. If several deleted entries match, the last id wins.
            if (ValidatorUtil.isNotEmpty(deletePrePrder)) {
              for (PreOrderEntity preOrder : deletePrePrder) {
                if (preOrder.getInvoiceNo().equals(invoiceNo) && preOrder.getInvoiceCode()
                    .equals(invoiceCode)) {
                  id = preOrder.getId();
                  logger.info("删除预配单关系id: {}", id);
                }
              }
            }
            // 判断是删除关系的发票还是之前存在的关系
            PreOrderEntity preOrder = null;
            if (null != id) {
              logger.info("根据发票号码,代码,id查询非单据关联关系条件,号码: {}, 代码: {} ,id: {}", invoiceNo, invoiceCode,
                  id);
              preOrder = preOrderService
                  .selectPreOrderByInvoiceNoAndCodeAndId(invoiceNo, invoiceCode, id);
              logger.info("根据发票号码,代码,id查询非单据关联关系结果:" + JSONObject.toJSONString(preOrder));
            } else {
              logger.info("根据发票号码,代码查询非单据关联关系条件,号码: {}, 代码: {}", invoiceNo, invoiceCode);
              // 查询老关联关系是否存在
              preOrder = preOrderService
                  .selectPreOrderByInvoiceNoAndCode(invoiceNo, invoiceCode);
              logger.info("根据发票号码,代码查询非单据关联关系结果:" + JSONObject.toJSONString(preOrder));
            }

            // 对发票进行处理
            Boolean conflictSignBool = false;
            // An existing pre-order is overwritten with this bill's values. checkConflictSign then
            // compares the bill number the pre-order held before the update with the request's
            // bill number.
            if (null != preOrder) {
              // 判断存在预配单关系
              preOrderService.updatePreOrderData(preOrder.getId(),
                  BeanUtils.convertJSON((preOrderEntity)));
              logger.info(
                  "UploadSalesbillDataProcess.judgeCoordinationData()--更新预配单关系成功:" + preOrder.getId());
              // 对预配单关系冲突的打上标记
              conflictSignBool = checkConflictSign(request, preOrder, invoiceNo, invoiceCode);
              // The conflict is recorded on the request. With several conflicting invoices, the
              // last one's bill number remains, and process reads it after commit to reconsider
              // that bill.
              if (conflictSignBool) {
                request.getSalesBillMain().setConflictBillNo(preOrder.getSalesbillNo());
                request.getSalesBillMain().setConflictStatus(ConflictStatusEnum.CONFLICT.getCode());
              }

            } else {
              // 不存在预配单关系添加预配单关系
              Long idPre = preOrderService.insertPreOrderData(preOrderEntity);
              logger.info(
                  "UploadSalesbillDataProcess.judgeCoordinationData()--新增预配单关系成功:" + idPre);
            }

            // 进项发票修改动作
            InvoiceMainEntity invoiceMainEntity = invoiceMainService
                .selectInvoiceMainByInvoiceNoOnCode(invoiceNo, invoiceCode);
            // An invoice with no stored row is not updated, yet its link still counts: the flag
            // after this block is cleared for it too.
            if (null != invoiceMainEntity) {
              // 判断发票是否是已完成配单状态,并且关联单据号是否等于当前单据号
              if (InvoiceConfigurationStatusEnum.ALREADY_MATCHING.getCode() == invoiceMainEntity
                  .getInvoiceAllocationStatus() && ValidatorUtil.isNotEmpty(
                  invoiceMainEntity.getSalesbillNo()) && !invoiceMainEntity.getSalesbillNo()
                  .equals(request.getSalesBillMain().getSalesbillNo())) {
                logger.info(
                    "UploadSalesbillDataProcess.judgeCoordinationData()--该发票已完成配单,并且关联单据号不等于空,关联单据号不等于当前结算单号, 发票关联单号:{}, 结算单号:{}, 发票号码:{}, 发票代码:{}",
                    invoiceMainEntity.getSalesbillNo(), request.getSalesBillMain().getSalesbillNo(),
                    invoiceMainEntity.getInvoiceNo(), invoiceMainEntity.getInvoiceCode());
                // An invoice already matched to another bill sets matchedElsewhere. The continue skips
                // noPreOrderLink = false, so this invoice alone does not count as a kept link.
                matchedElsewhere = true;
                continue;
              } else {
                JSONObject jsonObj = new JSONObject();
                if (conflictSignBool) {
                  jsonObj.put("pre_order_exist", PreOrderExistEnum.CONFLICT.getCode());
                } else {
                  jsonObj.put("pre_order_exist", PreOrderExistEnum.EXISTENT.getCode());
                }

                SalesbillEntity salesbillEntity = JSONObject
                    .parseObject(BeanUtils.convertJSON(request.getSalesBillMain()).toJSONString(),
                        SalesbillEntity.class);
                // The copy handed to checkInvoice is marked PRE_MATCHING, while the request itself
                // still carries its incoming configuration status at this point.
                salesbillEntity.setConfigurationStatus(ConfigurationStatusEnum.PRE_MATCHING.getCode());
                JSONArray salesBillDetailsArray = JSONArray
                    .parseArray(JSON.toJSONString(request.getSalesBillDetails()));
                List<SalesBillDetailsEntity> salesBillDetailsList = JSONObject
                    .parseArray(salesBillDetailsArray.toJSONString(),
                        SalesBillDetailsEntity.class);
                logger.info("UploadSalesbillDataProcess.judgeCoordinationData()---校验单据与发票购销方信息是否一致");
                // checkInvoice compares the bill with the invoice using only the first detail row,
                // or null when there are none. A non-empty result is the reason for a mismatch.
                String checkInvoice = disposeOrderService.checkInvoice(salesbillEntity, invoiceMainEntity,
                    ValidatorUtil.isNotEmpty(salesBillDetailsList) ? salesBillDetailsList.get(0) : null);
                // 校验结果不为空则解除关联并记录异常原因
                if (ValidatorUtil.isNotEmpty(checkInvoice)) {
                  logger.info("UploadSalesbillDataProcess.judgeCoordinationData()---单据带有的发票信息中校验发票与道具购销方异常:"+checkInvoice);
                  jsonObj.put("invoice_abnormal_reason", checkInvoice);
                  // Same outcome as the post-commit recheck: the link is blanked, allocation
                  // returns to STAY_MATCHING and the reason is stored.
                  jsonObj.put("salesbill_no", "");
                  jsonObj.put("invoice_allocation_status", InvoiceConfigurationStatusEnum.STAY_MATCHING.getCode());
                }else{
                  jsonObj.put("invoice_abnormal_reason", "");
                  jsonObj.put("salesbill_no", request.getSalesBillMain().getSalesbillNo());
                  // 判断发票影像是否存在,如果存在则修改其状态为已完成配单
                  if (ValidatorUtil.isNotEmpty(invoiceMainEntity.getImageToExist())) {
                    jsonObj.put("invoice_allocation_status", InvoiceConfigurationStatusEnum.ALREADY_MATCHING.getCode());
                  }
                }
                invoiceMainService.updateInvoiceMain(invoiceMainEntity.getId(), jsonObj);
                logger.info(
                    "UploadSalesbillDataProcess.judgeCoordinationData()---更新发票信息成功: id:{},参数:{}",
                    invoiceMainEntity.getId(), jsonObj.toString());
              }
            }
            // 存在预配单关系
            noPreOrderLink = false;
          }
        }
      }
    }

    // 根据实际情况决定发票的状态和主单的状态
    if (nonCoordinatedSeller) {
      // 非协同单据
      request.getSalesBillMain().setStatus(StatusEnum.NORMAL.getCode().toString());
      // 协同非协同单据标记
      request.getSalesBillMain().setCooperateFlag(CooperateFlagEnum.NO_COORDINATION.getCode());
      // For a non-coordinated seller, status is always NORMAL and the flag is NO_COORDINATION.
      // Configuration starts as AUTO with PRE_MATCHING and is replaced only when no link was kept:
      // MANUAL with STAY_HANDLE if some invoice was matched elsewhere, otherwise MANUAL with
      // STAY_MATCHING.
      request.getSalesBillMain().setConfigurationMethod(ConfigurationMethodEnum.AUTO.getCode());
      request.getSalesBillMain().setConfigurationStatus(ConfigurationStatusEnum.PRE_MATCHING.getCode());
      // 不存在预配单关系时标记为手工配单
      if (noPreOrderLink) {
        // 判断是否存在已被其他单据配单的发票
        if (matchedElsewhere) {
          // 存在冲突需要标记其手工配单
          request.getSalesBillMain().setConfigurationMethod(ConfigurationMethodEnum.MANUAL.getCode());
          request.getSalesBillMain()
              .setConfigurationStatus(ConfigurationStatusEnum.STAY_HANDLE.getCode());
        } else {
          // 不存在冲突标记为手工待匹配
          request.getSalesBillMain().setConfigurationMethod(ConfigurationMethodEnum.MANUAL.getCode());
          request.getSalesBillMain()
              .setConfigurationStatus(ConfigurationStatusEnum.STAY_MATCHING.getCode());
        }
      }
    } else {
      // For a coordinated seller, status is always TO_BE_CONFIRMED and the flag is COORDINATION.
      // With a kept link, an invoice matched elsewhere gives MANUAL with STAY_HANDLE; without one,
      // AUTO with PRE_MATCHING.
      if (!noPreOrderLink) {
        // 存在预配单关系,判断预配单关系是否存在冲突
        if (matchedElsewhere) {
          // 存在冲突
          request.getSalesBillMain().setStatus(StatusEnum.TO_BE_CONFIRMED.getCode().toString());
          // 协同非协同单据标记
          request.getSalesBillMain()
              .setCooperateFlag(CooperateFlagEnum.COORDINATION.getCode());
          request.getSalesBillMain()
              .setConfigurationMethod(ConfigurationMethodEnum.MANUAL.getCode());
          request.getSalesBillMain()
              .setConfigurationStatus(ConfigurationStatusEnum.STAY_HANDLE.getCode());
        } else {
          // 不存在冲突需要标记为自动配单且为预配单
          request.getSalesBillMain().setStatus(StatusEnum.TO_BE_CONFIRMED.getCode().toString());
          // 协同非协同单据标记
          request.getSalesBillMain()
              .setCooperateFlag(CooperateFlagEnum.COORDINATION.getCode());
          request.getSalesBillMain().setConfigurationMethod(ConfigurationMethodEnum.AUTO.getCode());
          request.getSalesBillMain()
              .setConfigurationStatus(ConfigurationStatusEnum.PRE_MATCHING.getCode());
        }
      } else {
        // 协同单据需要将状态标记为 待确认
        request.getSalesBillMain().setStatus(StatusEnum.TO_BE_CONFIRMED.getCode().toString());
        // 协同非协同单据标记
        request.getSalesBillMain()
            .setCooperateFlag(CooperateFlagEnum.COORDINATION.getCode());
        // With no kept link the result is AUTO with STAY_MATCHING, whatever matchedElsewhere says.
        // Example: a single invoice matched to another bill gives AUTO with STAY_MATCHING here,
        // but MANUAL with STAY_HANDLE for a non-coordinated seller.
        request.getSalesBillMain().setConfigurationMethod(ConfigurationMethodEnum.AUTO.getCode());
        request.getSalesBillMain()
            .setConfigurationStatus(ConfigurationStatusEnum.STAY_MATCHING.getCode());
      }
    }
    return noPreOrderLink;
  }



  /**
   * Voids a bill. An unknown number is reported as a successful void and nothing changes. A void
   * is refused when invoices are saved as matched to the bill, when it is already voided, or when
   * it is non-coordinated and under review or matched. On success the bill becomes ALREADY_VOIDED,
   * its pre-orders and invoice links are released and a success result is published. For a
   * coordinated bill, the stored bill and details are also re-sent to in.uploadBillQueue.
   */
  protected CommonResponse<Boolean> invalid(UploadSalesbillRequest request) {
    logger.info("开始执行上传作废单据:" + request.getSalesBillMain().getSalesbillNo());
    SalesbillEntity salesbillEntity = billService
        .selectSalesbillBySalesbillNo(request.getSalesBillMain().getSalesbillNo());
    if (ValidatorUtil.isEmpty(salesbillEntity)) {
      billResultQueue(request, "S", "单据作废成功", "0");
      return CommonResponse.ok("单据作废成功");
    } else {
      // This check runs outside the transactional lambda, so its rejection returns a failure
      // response directly.
      List<InvoiceMainEntity> invoiceMainList = invoiceMainService
          .getInvoiceMainList(salesbillEntity.getSalesbillNo(), InvoiceConfigurationStatusEnum.ALREADY_MATCHING.getCode());
      if (ValidatorUtil.isNotEmpty(invoiceMainList)) {
        // 存在已保存的发票不可作废
        billResultQueue(request, "E", "作废失败,单据下存在已保存的发票数据", "1");
        return CommonResponse.failed("作废失败:单据下存在已保存的发票数据");
      }
      Either<String, String> objects = entityService.transactionalExecute(() -> {
        if (StatusEnum.ALREADY_VOIDED.getCode() == salesbillEntity.getStatus()) {
          billResultQueue(request, "E", "该单据已经作废过了无法再次作废", "0");
          throw new ValidationException("该单据已经作废过了无法再次作废");
        }
        // Coordinated bills are not blocked by their configuration status here.
        if (CooperateFlagEnum.NO_COORDINATION.getCode() == salesbillEntity.getCooperateFlag()
            && (ConfigurationStatusEnum.UNDER_REVIEW.getCode() == salesbillEntity.getConfigurationStatus()
            || ConfigurationStatusEnum.ALREADY_MATCHING.getCode() == salesbillEntity
            .getConfigurationStatus())) {
          billResultQueue(request, "E", "该单据存在配单无法作废", "0");
          throw new ValidationException("该单据存在配单无法作废");
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", StatusEnum.ALREADY_VOIDED.getCode());
        // 修改其主单信息为作废
        billService.updateSalesbillData(salesbillEntity.getId(), jsonObject);
        // 改变其配单的数据
        releaseInvoice(salesbillEntity.getSalesbillNo());
        billResultQueue(request, "S", "单据作废成功", "0");

        // 判断是否为协同单据
        if (CooperateFlagEnum.COORDINATION.getCode() == salesbillEntity.getCooperateFlag()) {
          // 调用前遍历下赋值字段转换一下
          List<SalesBillDetailsEntity> salesBillDetailsEntityList = salesBillDetailsService
              .getSalesBillDetailsToSalesBillNo(salesbillEntity.getSalesbillNo());
          JSONObject jsonObject1 = new JSONObject();
          // Unlike the upload path, this message is built from the stored bill and its stored
          // details, not from the request.
          jsonObject1.put("salesBillMain", JSON.toJSON(salesbillEntity));
          jsonObject1.put("salesBillDetails", JSON.toJSON(salesBillDetailsEntityList));
          UploadBillMsg uploadBillMsg = new UploadBillMsg();
          uploadBillMsg.setSalesbillNo(salesbillEntity.getSalesbillNo());
          // Only the status comes from the request. process calls invalid only when status is "0",
          // so the message status is 0.
          uploadBillMsg.setStatus(Integer.valueOf(request.getSalesBillMain().getStatus()));
          uploadBillMsg.setSalesbillType(salesbillEntity.getSalesbillType());
          dealForCoopBillDetailsItemNo(jsonObject1);
          uploadBillMsg.setJson(jsonObject1.toJSONString());
          rabbitmqUtils.sendByDirectExchange("in.uploadBillQueue", uploadBillMsg);
        }
        return null;
      });

      if (objects.isRight()) {
        return CommonResponse.ok("单据作废成功");
      } else {
        return CommonResponse.failed("作废失败：" + objects.getLeft());
      }
    }
  }

  /**
   * 分别获取结算单上的购销方公司相关信息
   */
  private String sellerOrPurchaserObtain(UploadSalesbillRequest request) {
    // Fills seller fields from the supplier record and its first bank entry. Purchaser fields come
    // from the map returned by obtainPurchaserTools, and each value is copied only when it is
    // non-empty. Returns null when every given number resolves and a message otherwise; when both
    // parties are missing, the purchaser message replaces the seller one. An empty seller or
    // purchaser number is skipped without error.
    String resultStr = null;
    // 销方信息
    if (ValidatorUtil.isNotEmpty(request.getSalesBillMain().getSellerNo())) {
      SupplierEntity supplierEntity = supplierService
          .selectSupplierByIdentifierNo(request.getSalesBillMain().getSellerNo());
      if (null != supplierEntity) {
        request.getSalesBillMain().setSellerTaxNo(supplierEntity.getTaxNo());
        request.getSalesBillMain().setSellerName(supplierEntity.getEnterpriseName());
        request.getSalesBillMain().setSellerTel(supplierEntity.getSupplierTelephone());
        request.getSalesBillMain().setSellerAddress(supplierEntity.getSupplierAddress());
        List<BanksEntity> banksList = banksService
            .selectByIdentifierNo(request.getSalesBillMain().getSellerNo());
        if (ValidatorUtil.isNotEmpty(banksList)) {
          request.getSalesBillMain().setSellerBankAccount(banksList.get(0).getBankAccount());
          request.getSalesBillMain().setSellerBankName(banksList.get(0).getBankName());
        }
      } else {
        resultStr = "销方公司信息未维护";
      }
    }
    // 购方信息
    if (ValidatorUtil.isNotEmpty(request.getSalesBillMain().getPurchaserNo())) {
      Map map = obtainPurchaserTools
          .gainPurchaserCompany(request.getSalesBillMain().getPurchaserNo());
      if (ValidatorUtil.isNotEmpty(map)) {
        if (ValidatorUtil.isNotEmpty(map.get("purchaserTaxNo").toString())) {
          request.getSalesBillMain().setPurchaserTaxNo(map.get("purchaserTaxNo").toString());
        }
        if (ValidatorUtil.isNotEmpty(map.get("purchaserName").toString())) {
          request.getSalesBillMain().setPurchaserName(map.get("purchaserName").toString());
        }
        if (ValidatorUtil.isNotEmpty(map.get("purchaserTel").toString())) {
          request.getSalesBillMain().setPurchaserTel(map.get("purchaserTel").toString());
        }
        if (ValidatorUtil.isNotEmpty(map.get("purchaserAddress").toString())) {
          request.getSalesBillMain().setPurchaserAddress(map.get("purchaserAddress").toString());
        }
        if (ValidatorUtil.isNotEmpty(map.get("purchaserBankAccount").toString())) {
          request.getSalesBillMain().setPurchaserBankAccount(map.get("purchaserBankAccount").toString());
        }
        if (ValidatorUtil.isNotEmpty(map.get("purchaserBankName").toString())) {
          request.getSalesBillMain().setPurchaserBankName(map.get("purchaserBankName").toString());
        }
        if (ValidatorUtil.isNotEmpty(map.get("purchaserId").toString())) {
          request.getSalesBillMain().setPurchaserId(map.get("purchaserId").toString());
        }
        if (ValidatorUtil.isNotEmpty(map.get("orgId").toString())) {
          request.getSalesBillMain().setOrgId(map.get("orgId").toString());
        }
      } else {
        resultStr = "购方公司信息未维护";
      }
    }
    return resultStr;
  }

  /**
   * 返回mq信息给到集成
   */
  private void billResultQueue(UploadSalesbillRequest request, String rtype, String rmsg, String status){
    // Publishes one outcome message to in.settlementResultSapQueue. rtype is "S" or "E" as the
    // caller passes it, rmsg is the text, and status is the fourth argument, which callers pass as
    // "1" or "0".
    SettlementResultMsg settlementResultMsg = new SettlementResultMsg();
    settlementResultMsg.setSalesbillNo(request.getSalesBillMain().getSalesbillNo());
    settlementResultMsg.setSalesbillType(request.getSalesBillMain().getSalesbillType());
    settlementResultMsg.setStatus(status);
    settlementResultMsg.setRtype(rtype);
    settlementResultMsg.setRmsg(rmsg);
    // 返回MQ队列信息给到集成
    rabbitmqUtils.sendByDirectExchange("in.settlementResultSapQueue",settlementResultMsg);
  }


  /**
   * 协同单据时判断主单和明细总金额是否一致,销方未维护时校验失败
   */
  private void amountVerification(UploadSalesbillRequest request) {
    // Checks coordinated sellers only. The header amountWithTax must equal the sum over all
    // details of amountWithTax plus innerDiscountWithTax, with empty values counting as zero.
    // Example: a header of 100.00 with details 60.00 (discount -5.00) and 45 sums to 100.00 and
    // passes, because compareTo ignores scale. With no details the sum is 0. A non-coordinated
    // seller skips the check, and an unknown seller fails with an error result.
    SupplierEntity supplierEntity = supplierService
        .selectSupplierByIdentifierNo(request.getSalesBillMain().getSellerNo());
    if (null != supplierEntity) {
      if (CooperateFlagEnum.COORDINATION.getCode() == supplierEntity.getCooperateFlag()) {
        //主单的总金额
        BigDecimal amountWithTax = new BigDecimal(request.getSalesBillMain().getAmountWithTax());
        //计算明细总金额
        BigDecimal detailsAmount = new BigDecimal("0");
        if (ValidatorUtil.isNotEmpty(request.getSalesBillDetails())) {
          for (SalesBillDetails salesBillDetails : request.getSalesBillDetails()) {
            BigDecimal detailsAmountWith = new BigDecimal(0);
            BigDecimal innerDiscountWithTax = new BigDecimal(0);
            if (ValidatorUtil.isNotEmpty(salesBillDetails.getAmountWithTax())) {
              detailsAmountWith = new BigDecimal(salesBillDetails.getAmountWithTax());
            }
            // 进项折扣
            if (ValidatorUtil.isNotEmpty(salesBillDetails.getInnerDiscountWithTax())) {
              innerDiscountWithTax = new BigDecimal(salesBillDetails.getInnerDiscountWithTax());
            }
            //含税金额+进项折扣
            detailsAmountWith = detailsAmountWith.add(innerDiscountWithTax);

            detailsAmount = detailsAmount.add(detailsAmountWith);
          }
        }
        if (0 != amountWithTax.compareTo(detailsAmount)) {
          billResultQueue(request,"E","总金额与明细总金额不一致", "1");
          throw new ValidationException("总金额与明细总金额不一致");
        }
      }
    } else {
      billResultQueue(request, "E", "销方公司信息未维护", "1");
      throw new ValidationException("销方公司信息未维护");
    }
  }

  /**
   * 清除结算单上的预配单关系
   */
  private List<PreOrderEntity> clearRelationship(String salesbillNo){

    // Deletes only status-1 pre-orders whose data source is BILL and leaves other sources in
    // place. It returns the pre-orders actually deleted; a zero delete count leaves one out. It
    // returns null, not an empty list, when the bill has no status-1 pre-orders, and
    // judgeCoordinationData treats both cases alike.
    List<PreOrderEntity> deletePrePrder = new ArrayList<>();
    List<PreOrderEntity> preOrderList = preOrderService
        .selectPreOrdersBySalesbillNo(salesbillNo, new Integer[]{1});
    if (ValidatorUtil.isNotEmpty(preOrderList)) {
      for (PreOrderEntity preOrder : preOrderList) {
        if (DataSourcesEnum.BILL.getCode() == preOrder.getDataSources()) {
          // 删除关联关系
          int deletedCount = preOrderService.deletePreOrderData(preOrder.getId());
          if (0 != deletedCount) {
            deletePrePrder.add(preOrder);
            logger.info("清除单据预配单关系,单据号: {} ,id: {}", preOrder.getSalesbillNo(),
                preOrder.getId());
          }
        }
      }
      return deletePrePrder;
    } else {
      return null;
    }
  }

  /**
   * 释放配单发票信息
   */
  private void releaseInvoice(String salesbillNo) {
    // 根据单据编号调用进项接口释放其关联的发票信息
    List<PreOrderEntity> preOrderList = preOrderService
        .selectPreOrdersBySalesbillNo(salesbillNo, new Integer[]{1});
    // Unlike clearRelationship, this deletes every status-1 pre-order of the bill, whatever its
    // data source.
    if (ValidatorUtil.isNotEmpty(preOrderList)) {
      // 删除其实际配单关系
      for (PreOrderEntity preOrder : preOrderList) {
        preOrderService.deletePreOrderData(preOrder.getId());
      }
    }
    // 查询其进项发票
    List<InvoiceMainEntity> invoiceMainList = invoiceMainService.getInvoiceMainList(salesbillNo);
    // The single-argument lookup passes no allocation status. Each invoice it returns is reset:
    // the link is blanked, pre_order_exist becomes NO_EXISTENT and allocation becomes
    // STAY_MATCHING.
    if (ValidatorUtil.isNotEmpty(invoiceMainList)) {
      for (InvoiceMainEntity invoiceMain : invoiceMainList) {
        // 修改其所有关系关联单据删除/订单异常状态和未完成配单状态
        InvoiceMainEntity invoiceMainUpdate = new InvoiceMainEntity();
        //关联单据
        invoiceMainUpdate.setSalesbillNo("");
        // 订单异常状态
        invoiceMainUpdate.setPreOrderExist(PreOrderExistEnum.NO_EXISTENT.getCode());
        // 未完成配单状态
        invoiceMainUpdate.setInvoiceAllocationStatus(
            InvoiceConfigurationStatusEnum.STAY_MATCHING.getCode());
        invoiceMainService
            .updateInvoiceMain(invoiceMain.getId(), BeanUtils.convertJSON((invoiceMainUpdate)));
      }
    }
  }

  /**
   * 对预配单关系冲突的打上标记
   */
  private boolean checkConflictSign(UploadSalesbillRequest request, PreOrderEntity preOrder,
      String invoiceNo, String invoiceCode) {
    // A conflict means the pre-order belonged to another bill. That bill gets conflict_status
    // CONFLICT and the invoice gets pre_order_exist CONFLICT, each only if its row exists. True is
    // returned even when neither row is found. A pre-order already on this bill returns false and
    // writes nothing.
    if (!preOrder.getSalesbillNo().equals(request.getSalesBillMain().getSalesbillNo())) {
      // 标记其冲突单据冲突标识
      SalesbillEntity salesbill = billService.selectSalesbillBySalesbillNo(preOrder.getSalesbillNo());
      if (null != salesbill) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("conflict_status", ConflictStatusEnum.CONFLICT.getCode());
        billService.updateSalesbillData(salesbill.getId(), jsonObject);
        logger.info("UploadSalesbillDataProcess.checkConflictSign()--更新单据状态为预配单关系冲突单据:" + salesbill.getId());
      }
      // 标记发票冲突状态
      InvoiceMainEntity invoiceMain = invoiceMainService
          .selectInvoiceMainByInvoiceNoOnCode(invoiceNo, invoiceCode);
      if (null != invoiceMain) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pre_order_exist", PreOrderExistEnum.CONFLICT.getCode());
        invoiceMainService.updateInvoiceMain(invoiceMain.getId(), jsonObject);
        logger.info("UploadSalesbillDataProcess.checkConflictSign()--更新发票状态为预配单关系冲突发票:" + invoiceMain.getId());
      }
      // 返回存在冲突
      return true;
    }
    // 返回不存在冲突
    return false;
  }

  /**
   * Sets the bill found by number to AUTO and PRE_MATCHING; an unknown number does nothing.
   */
  private void updateBilldata(String salesbillNo) {
    SalesbillEntity salesbill = billService.selectSalesbillBySalesbillNo(salesbillNo);
    if (null != salesbill) {
      JSONObject jsonObj = new JSONObject();
      jsonObj.put("configuration_method", ConfigurationMethodEnum.AUTO.getCode());
      jsonObj.put("configuration_status", ConfigurationStatusEnum.PRE_MATCHING.getCode());
      billService.updateSalesbillData(salesbill.getId(), jsonObj);
      logger.info("UploadSalesbillDataProcess.updateBilldata()--存在预配单,修改结算单数据状态应为预配单:" + salesbill.getId());
    }
  }

  /**
   * 修改预配单关联结算单为手工配单
   */
  private void updateConflictdata(String salesbillNo) {
    // Takes the conflicting bill's number. If that bill has no status-1 pre-orders left, it moves
    // to MANUAL and STAY_HANDLE unless it is UNDER_REVIEW or ALREADY_MATCHING. A bill that still
    // has pre-orders is left alone.
    List<PreOrderEntity> preOrderList = preOrderService
        .selectPreOrdersBySalesbillNo(salesbillNo, new Integer[]{1});
    if (ValidatorUtil.isEmpty(preOrderList)) {
      // 不存在预配单需要将其单据修改为手工配单
      SalesbillEntity salesbill = billService.selectSalesbillBySalesbillNo(salesbillNo);
      if (null != salesbill) {
        JSONObject jsonObject = new JSONObject();
        // 判断其配单状态，如果为审核中和已匹配跳过不做处理
        if (ConfigurationStatusEnum.UNDER_REVIEW.getCode() != salesbill.getConfigurationStatus()
            && ConfigurationStatusEnum.ALREADY_MATCHING.getCode() != salesbill
            .getConfigurationStatus()) {
          jsonObject.put("configuration_method", ConfigurationMethodEnum.MANUAL.getCode());
          jsonObject.put("configuration_status", ConfigurationStatusEnum.STAY_HANDLE.getCode());
          billService.updateSalesbillData(salesbill.getId(), jsonObject);
        }
      }
    }
  }

  /**
   * 单据币种处理
   */
  private void currencyKeyHandle(JSONObject obj, UploadSalesbillRequest request) {
    // Copies a currency from the details into the main-row JSON: settlement_currency for
    // ALREADY_INVOICED bills, currency_key for every other type. Each non-empty value overwrites
    // the previous one, so the last detail with a value wins; for example, details with A, empty
    // and B give B. No details, or no values, leave obj unchanged.
    if (ValidatorUtil.isNotEmpty(request.getSalesBillDetails())) {
      for (SalesBillDetails salesBillDetails : request.getSalesBillDetails()) {
        // 已开票
        if (SalesbillTypeEnum.ALREADY_INVOICED.getCode().equals(request.getSalesBillMain().getSalesbillType())) {
          if (ValidatorUtil.isNotEmpty(salesBillDetails.getSettlementCurrency())) {
            obj.put("settlement_currency", salesBillDetails.getSettlementCurrency());
          }
        } else {
          if (ValidatorUtil.isNotEmpty(salesBillDetails.getCurrencyKey())) {
            obj.put("currency_key", salesBillDetails.getCurrencyKey());
          }
        }
      }
    }
  }


  /**
   * 通知集成平台调用更新接口更新其单据
   */
  private Boolean noticeStatementUpdateApi(UploadSalesbillRequest request) {
    // Notifies the platform of the update and returns true only when the JSON response's code is
    // "1". The payload holds one additionalExtend entry per invoice entry (ext1 bill number, ext2
    // invoice code, ext3 invoice number, fixed typeCode), or one blank entry when the bill lists
    // no invoices. It also carries the creator, both tax numbers and the bill number. An
    // IOException yields false; other exceptions propagate to the caller.
    try {
      JSONObject json = new JSONObject();
      JSONArray additionalExtend = new JSONArray();
      if (ValidatorUtil.isNotEmpty(request.getSalesBillMain().getInvoiceInformation())) {
        JSONArray invoiceListArray = JSONArray
            .parseArray(JSON.toJSONString(request.getSalesBillMain().getInvoiceInformation()));
        if (null != invoiceListArray && invoiceListArray.size() > 0) {
          for (int i = 0; invoiceListArray.size() > i; i++) {
            JSONObject invoiceObj = JSON.parseObject(invoiceListArray.get(i).toString());
            String invoiceNo = invoiceObj.getString("invoiceNo");
            String invoiceCode = invoiceObj.getString("invoiceCode");
            String salesbillNo = invoiceObj.getString("salesbillNo");
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("ext1", salesbillNo);
            jsonObj.put("ext2", invoiceCode);
            jsonObj.put("ext3", invoiceNo);
            jsonObj.put("typeCode", "JSDFP");
            additionalExtend.add(jsonObj);
          }
        }
      } else {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("ext1", "");
        jsonObj.put("ext2", "");
        jsonObj.put("ext3", "");
        jsonObj.put("typeCode", "JSDFP");
        additionalExtend.add(jsonObj);
      }
      json.put("additionalExtend", additionalExtend);
      json.put("ext2", request.getSalesBillMain().getCreateUser());
      json.put("purchaserTaxNo", request.getSalesBillMain().getPurchaserTaxNo());
      json.put("salesbillNo", request.getSalesBillMain().getSalesbillNo());
      json.put("sellerTaxNo", request.getSalesBillMain().getSellerTaxNo());

      // postUrl and authentication come from configuration, and action is used both as the post
      // argument and as a header.
      HttpClientFactory httpClientFactory = HttpClientFactory.getHttpClientFactory(postUrl, authentication);
      //请求头
      Map<String, String> headerMap = new HashMap<>();
      headerMap.put("Content-Type", "application/json;charset=UTF-8");
      headerMap.put("rpcType", "http");
      headerMap.put("Authentication", authentication);
      headerMap.put("action", action);
      headerMap.put("Accept-Encoding", "deflate");
      headerMap.put("tenant-id", groupFlag);

      String jsonObj = JSONObject.toJSONString(json);
      logger.info(
          "UploadSalesbillDataProcess.noticeStatementUpdateApi()-调用协同接口通知结算单更新,入参：{}",
          JSON.toJSONString(json));
      String resp = httpClientFactory.post(action, headerMap, jsonObj, "");
      logger.info("UploadSalesbillDataProcess.noticeStatementUpdateApi()-调用协同接口通知结算单更新，返回结果：{}", resp);
      // A missing code becomes the text "null" through String.valueOf and therefore counts as a
      // failure.
      Map respMap = JSON.parseObject(resp, Map.class);
      String code = String.valueOf(respMap.get("code"));
      if("1".equals(code)){
        logger.info("调用协同接口通知结算单更新接口调用成功:{}", resp);
        return true;
      }else{
        logger.info("调用协同接口通知结算单更新接口调用失败:{}", resp);
        return false;
      }
    } catch (IOException e) {
      logger.info("调用协同接口通知结算单更新接口异常:{}", e.getMessage());
      return false;
    }
  }
}
