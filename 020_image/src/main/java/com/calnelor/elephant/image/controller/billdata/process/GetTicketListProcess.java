/*
 * Checks whether bills or a single image may be submitted and returns one result per bill,
 * generating the bill's serial number where the checks allow it. check validates the request by
 * its type. process then takes one of three paths. With type YES it only reads back existing
 * serial numbers and ticket lists. With no type it runs each bill code through commit-status,
 * ticket-count and exception/warning checks in checkBillExceWarn, which may generate a serial
 * number. With type Constants.NUMBER_TWO it passes one image to singleCommit, which either
 * generates a serial number for the whole bill or commits only that image and publishes a RabbitMQ
 * message. Each result is a BillTicketBean whose continueFlag and message tell the caller how to
 * proceed.
 */
package com.calnelor.elephant.image.controller.billdata.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillTicketBean;
import com.calnelor.elephant.image.client.model.GetTicketListRequest;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.common.TicketSupport;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.vavr.Tuple2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取单据下单证列表并生成流水号
 */
@Service
public class GetTicketListProcess extends AbstractProcess<GetTicketListRequest, List<BillTicketBean>> {
    @Autowired
    private TicketService ticketService;
    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private ImageService imageService;
    /**
     * Used only by singleCommit, to announce a committed image on the sync queue.
     */
    @Autowired
    private RabbitmqUtils rabbitmqUtils;
    /**
     * Used only to tell which images are attached sales images when singleCommit counts the bill's
     * outstanding images.
     */
    @Autowired
    private TicketSupport ticketSupport;

    @Override
    protected void check(GetTicketListRequest request) throws ValidationException {
        // An empty type and type YES both need bill codes, because both loop over them. Type
        // Constants.NUMBER_TWO needs an image id instead. Any other type value needs nothing here
        // beyond pageCode.
        if(ValidatorUtil.isEmpty(request.getType())){
            checkEmpty(request.getBillCodes(),"业务单号不能为空!");
        }else if(YesOrNoEnum.YES.getCode().equals(request.getType())){
            checkEmpty(request.getBillCodes(),"业务单号不能为空!");
        }else if(Constants.NUMBER_TWO.equals(request.getType())){
            checkEmpty(request.getImageId(),"影像ID不能为空!");
        }
        // pageCode is required for every type, although only the no-type path in process reads it
        // to choose the SCAN or SCAN_MANAGE checks.
        checkEmpty(request.getPageCode(),"pageCode不能为空!");
    }

    @Override
    protected CommonResponse<List<BillTicketBean>> process(GetTicketListRequest request) throws RuntimeException {
        // The logged-in user supplies the tenant id that scopes every lookup below, and the user
        // id and name recorded when an image is committed.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null==authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        List<BillTicketBean> list = Lists.newArrayList();
        // A non-empty type that is neither YES nor Constants.NUMBER_TWO matches no branch, so the
        // list stays empty and the summary string is empty.
        if(ValidatorUtil.isNotEmpty(request.getType())){
            // Read-only path: no checks run and no serial number is generated. It returns directly
            // with an empty message, so it skips the per-message summary at the end.
            if (YesOrNoEnum.YES.getCode().equals(request.getType())) {
                //可以根据业务单号查询所有的流水号
                for (String billCode : request.getBillCodes()) {
                    BillTicketBean billTicketBean = new BillTicketBean();
                    BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), billCode);
                    // A bill with no serial number yet gets only its bill_code and continueFlag
                    // false, so the caller is told to generate the number before printing.
                    if (ValidatorUtil.isEmpty(baseBillEntity.getSerialNumber())) {
                        Map<String, Object> map = Maps.newHashMap();
                        map.put("bill_code", billCode);
                        billTicketBean.setBaseBillDTO(map);
                        billTicketBean.setContinueFlag(false);
                        billTicketBean.setMessage("流水号未生成,请生成后打印");
                        list.add(billTicketBean);
                        continue;
                    }
                    // The bill type code chooses which bill detail is read. Only the first
                    // returned row is used as the bean's bill data.
                    List<Map<String, Object>> billMapList = baseBillService.selectBillByBillCode(authorizedUser.getTenantId(), billCode, baseBillEntity.getBillTypeCode());
                    Map<String, Object> billMap = billMapList.get(0);
                    billTicketBean.setBaseBillDTO(billMap);
                    billTicketBean.setContinueFlag(true);
                    List<Map<String, Object>> mapList = billImageTicketService.selectTicketListByInvoiceCover(authorizedUser.getTenantId(), billCode);
                    billTicketBean.setTicketList(mapList);
                    list.add(billTicketBean);
                }
                return CommonResponse.ok("", list);
            } else if (Constants.NUMBER_TWO.equals(request.getType())) {
                //根据影像id单张提交
                singleCommit(authorizedUser.getTenantId(),authorizedUser.getTenantCode(), request.getImageId(), list, authorizedUser, request.getBillCodes());
            }
        } else {
            // Default path, used when the request has no type. Each bill starts with the message
            // "生成流水号正常" and continueFlag true. The checks below may overwrite both, and each
            // failing check adds the bean and moves on to the next bill.
            for (String billCode : request.getBillCodes()) {
                List<Map<String, Object>> mapList = Lists.newArrayList();
                Map<String, Object> map = Maps.newHashMap();
                map.put("bill_code", billCode);
                // serial_number starts as an empty string. checkBillExceWarn overwrites it only
                // when it actually generates a number.
                map.put("serial_number", "");
                BillTicketBean billTicketBean = new BillTicketBean();
                billTicketBean.setMessage("生成流水号正常");
                billTicketBean.setContinueFlag(true);
                BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), billCode);
                // 检查单据是否拿到识别、异常和预警计算结果，NO拿到要做判断
                if (!billImageTicketService.checkCommitStatus(authorizedUser.getTenantId(), billCode)) {
                    // 单据未拿到识别、异常和预警计算结果，无法生成流水号，不可提交，待结果返回后可正常提交
                    billTicketBean.setBaseBillDTO(map);
                    billTicketBean.setContinueFlag(false);
                    billTicketBean.setMessage("单据未拿到识别、异常和预警计算结果，无法生成流水号,不可提交,待结果返回后可正常提交");
                    list.add(billTicketBean);
                    continue;
                }
                // The empty string passed as the third argument is forwarded to
                // ticketCountByBillCode unchanged. A count of exactly 0 stops the bill here.
                if (Integer.valueOf(0).equals(ticketService.ticketCountByBillCode(authorizedUser.getTenantId(), billCode, ""))) {
                    billTicketBean.setBaseBillDTO(map);
                    billTicketBean.setMessage("单据下无单证数据，不可提交");
                    billTicketBean.setContinueFlag(false);
                    list.add(billTicketBean);
                    continue;
                }
                // The page decides which rule set checkBillExceWarn applies. Any other page code
                // skips it, so the bean keeps its defaults and no bill data is set.
                if (PageCodeEnum.SCAN.getCode().equals(request.getPageCode())) {
                    checkBillExceWarn(authorizedUser.getTenantId(), baseBillEntity, billTicketBean, map, true);
                } else if (PageCodeEnum.SCAN_MANAGE.getCode().equals(request.getPageCode())) {
                    checkBillExceWarn(authorizedUser.getTenantId(), baseBillEntity, billTicketBean, map, false);
                }
                // showTicket is set only in checkBillExceWarn, after a serial number is generated.
                // Otherwise mapList stays the empty list created above.
                if (billTicketBean.isShowTicket()) {
                    Map<String, Object> billMap = baseBillService.selectByParentId(baseBillEntity.getBillTypeCode(), baseBillEntity.getId());
                    // The full bill map from selectByParentId has no serial number of its own. The
                    // one just generated is copied over from the small map that checkBillExceWarn
                    // stored as the bean's bill data.
                    billMap.put("serial_number", StringHelp.safeToString(billTicketBean.getBaseBillDTO().get("serial_number")));
                    billTicketBean.setBaseBillDTO(billMap);
                    //返回单证相关数据
                    mapList = billImageTicketService.selectTicketListByInvoiceCover(authorizedUser.getTenantId(), billCode);
                }
                billTicketBean.setTicketList(mapList);
                list.add(billTicketBean);
            }
            logger.info("流水号BillTicketBeanList:{}", JSONObject.toJSONString(list));
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Beans are grouped by message text and each group adds "<count>条<message>;". For example,
        // two normal beans and one with no tickets give "2条生成流水号正常;1条单据下无单证数据，不可提交;". The order of
        // the parts follows the grouping map, not the input order.
        Map<String, List<BillTicketBean>> groupMap = list.stream().collect(Collectors.groupingBy(billTicketBean1 -> billTicketBean1.getMessage()));
        groupMap.forEach((k, v) -> {
            stringBuilder.append(v.size()).append("条").append(k).append(";");
        });
        return CommonResponse.ok(stringBuilder.toString(),list);
    }

    /**
     * Applies the exception and warning rules for one bill and, for purchaseBill and bankBill
     * bills that pass, generates the serial number. It reports only through billTicketBean, and
     * map becomes the bean's bill data on every outcome that sets it. isScanPage selects the SCAN
     * rules (true) or the SCAN_MANAGE rules (false).
     */
    private void checkBillExceWarn(Long tenantId, BaseBillEntity baseBillEntity, BillTicketBean billTicketBean, Map<String, Object> map, boolean isScanPage) {
        BaseBillEntity newBaseBillEntity = baseBillEntity;
        if (isScanPage) {
            // A bill code that starts with J, then 2 or 4 uppercase letters, then 10 digits, then
            // one character from the class [T|X], then exactly 10 word characters, skips all
            // checks. It keeps continueFlag true but gets no serial number.
            Pattern pattern = Pattern.compile("^J([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$");
            Matcher matcher = pattern.matcher(newBaseBillEntity.getBillCode());
            if (matcher.find()) {
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("单据下单证需校验岗补充发票详细信息后生成流水号");
                billTicketBean.setContinueFlag(true);
                return;
            }
        }
        // The result is read in two places: element 0 is tested on the non-scan path, and the
        // whole array is passed to generateSerialNumber on both paths.
        Integer[] exceWarnNum = billImageTicketService.recheckTicketExceWarn(tenantId, newBaseBillEntity.getBillCode(), null);
        if (isScanPage) {
            // 重新计算单据异常预警数，有变化则更新单据
            JSONObject jsonMap = new JSONObject();
            // recheckBillExceWarnNum fills jsonMap with the bill fields whose recomputed counts
            // changed. The bill is updated only when something changed.
            billImageTicketService.recheckBillExceWarnNum(newBaseBillEntity, jsonMap);
            if (null != jsonMap && jsonMap.size() > 0) {
                int count = baseBillService.updateByBillIdSelective(newBaseBillEntity.getId(), jsonMap);
                // When the update touched a row, the bill is reloaded so the exception and warning
                // checks below see the new counts rather than the stale entity.
                if (count > 0) {
                    newBaseBillEntity = baseBillService.selectBaseBillByCode(tenantId, newBaseBillEntity.getBillCode());
                }
            }
            // 判断单据是否存在异常
            if (YesOrNoEnum.YES.getCode().equals(newBaseBillEntity.getIsException()) || (null != newBaseBillEntity.getExceptionCount() && newBaseBillEntity.getExceptionCount() > 0)) {
                // 单据存在异常，无法提交
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("单据或单证存在异常，无法生成流水号");
                billTicketBean.setContinueFlag(false);
                return;
            } else if (null != newBaseBillEntity.getWarningCount() && newBaseBillEntity.getWarningCount() > 0) {
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("单据预警不生成流水号,待校验岗提交后生成");
                billTicketBean.setContinueFlag(true);
                return;
            }
        } else {
            if (YesOrNoEnum.YES.getCode().equals(newBaseBillEntity.getIsException()) || (null != newBaseBillEntity.getExceptionCount() && newBaseBillEntity.getExceptionCount() > 0)) {
                // 单据存在异常，无法提交
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("单据或单证存在异常，无法生成流水号");
                billTicketBean.setContinueFlag(false);
                return;
            }

            // On the manage page, the bill-level warning count is not checked. Only element 0 of
            // the recomputed ticket result blocks, when it is above 0.
            if (null != exceWarnNum) {
                if (exceWarnNum[0] > 0) {
                    // 单据存在不可生成流水号单证，无法提交
                    billTicketBean.setBaseBillDTO(map);
                    billTicketBean.setMessage("单据下存在不可提交的预警单证（验真失败/购销方关系不存在/形式发票普通发票必填字段为空），无法生成流水号");
                    billTicketBean.setContinueFlag(false);
                    return;
                }
            }
        }
        // Bills of any other type code that reach here leave the bean unchanged, so it keeps the
        // caller's defaults and no serial number.
        if ("purchaseBill".equals(newBaseBillEntity.getBillTypeCode()) || "bankBill".equals(newBaseBillEntity.getBillTypeCode())) {
            //可生成流水号
            Tuple2<String, String> stringTuple2 = billImageTicketService.generateSerialNumber(tenantId, newBaseBillEntity.getId(), exceWarnNum);
            logger.info("billCode:{},bill_id:{},生成流水号提示:{}", newBaseBillEntity.getBillCode(), newBaseBillEntity.getId(), stringTuple2._2);
            if (!StringHelp.safeIsEmpty(stringTuple2._1())) {
                map.put("serial_number", stringTuple2._1());
                billTicketBean.setShowTicket(true);
                billTicketBean.setContinueFlag(true);
            } else {
                billTicketBean.setContinueFlag(false);
                billTicketBean.setMessage(stringTuple2._2());
            }
            // Set on both outcomes, so the bean's bill data is this small map with bill_code and
            // the possibly updated serial_number.
            billTicketBean.setBaseBillDTO(map);
        }
    }

    /**
     * 单张影像提交并获取流水号
     *
     * @param tenantId 租户id
     * @param tenantCode 租户编码
     * @param imageId  影像id
     * @param list  结果列表
     * @param authorizedUser  用户信息
     * @param billCodes 业务单号
     */
    private void singleCommit(Long tenantId,String tenantCode, Long imageId, List<BillTicketBean> list, IAuthorizedUser authorizedUser, List<String> billCodes) {
        // Unlike the bill loop, the bean starts with continueFlag false. Only a successful serial
        // number generation sets it to true.
        BillTicketBean billTicketBean = new BillTicketBean();
        billTicketBean.setMessage("生成流水号正常");
        billTicketBean.setContinueFlag(false);
        Map<String,Object> map = Maps.newHashMap();
        // Until the image's own bill code is known, bill_code shows the first requested bill code,
        // or an empty string when none was sent.
        if(ValidatorUtil.isNotEmpty(billCodes)){
            map.put("bill_code", billCodes.get(0));
        }else {
            map.put("bill_code", "");
        }
        map.put("serial_number", "");
        ImageEntity imageEntity = imageService.selectOne(tenantId,imageId);
        if (null == imageEntity) {
            billTicketBean.setMessage("影像数据不存在，不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return;
        }
        if (ImageExceptionStatusEnum.ERROR.getCode().equals(imageEntity.getExceptionStatus())) {
            billTicketBean.setMessage("单证存在异常，不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return;
        }
        // A hung image may not be submitted alone. It does, however, count toward the bill's
        // outstanding images in the loop below.
        if (YesOrNoEnum.YES.getCode().equals(imageEntity.getIsHang())) {
            billTicketBean.setMessage("单证已标记挂起，不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return;
        }
        // The ticket result is computed for this image alone, with the bill code passed as null,
        // and a value above 0 in element 0 blocks the submit.
        Integer[] exceWarnNum = billImageTicketService.recheckTicketExceWarn(tenantId, null, imageId);
        if (null != exceWarnNum) {
            if (exceWarnNum[0] > 0) {
                // 单据存在不可生成流水号单证，无法提交
                billTicketBean.setMessage("单据下存在不可提交的预警单证（验真失败/购销方关系不存在/形式发票普通发票必填字段为空），不可提交");
                billTicketBean.setBaseBillDTO(map);
                list.add(billTicketBean);
                return;
            }
        }
        // An image not yet tied to a bill is added with the default message and continueFlag
        // false. It is neither committed nor sent on the queue.
        if (ValidatorUtil.isEmpty(imageEntity.getBillCode())) {
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return;
        }
        map.put("bill_code", imageEntity.getBillCode());
        // From here on bill_code holds the image's own bill code rather than the one from the
        // request.
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), imageEntity.getBillCode());
        if (null == baseBillEntity) {
            billTicketBean.setMessage("单据数据不存在，不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return;
        }
        if ("purchaseBill".equals(baseBillEntity.getBillTypeCode()) || "bankBill".equals(baseBillEntity.getBillTypeCode())) {
            List<ImageEntity> imageList = imageService.selectImageByBillCode(tenantId, imageEntity.getBillCode());
            if (ValidatorUtil.isNotEmpty(imageList)) {
                // A one-element array lets the forEach lambda below increment the count, since a
                // lambda cannot reassign a local variable.
                Integer[] num = {0};
                // 判断是否是销方影像id
                List<Long> tempList = imageList
                        .stream()
                        .filter(r -> ticketSupport.isAttachSalesImage(r.getImageType()) && null != r.getTicketImageId() && r.getTicketImageId() > 0)
                        .map(BaseEntity::getId).collect(Collectors.toList());
                List<TicketEntity> ticketList = Lists.newArrayList();
                //判断子单证是否有关联销方, 有则不需要在这里判断是否统计
                if (ValidatorUtil.isNotEmpty(tempList)) {
                    ticketList = ticketService.selectBaseTicketByImageIds(tenantId, tempList);
                }
                // Maps image id to ticket code for attached sales images. Collectors.toMap throws
                // IllegalStateException if two tickets share an image id.
                Map<Long, String> ticketMap = ticketList.stream().collect(Collectors.toMap(TicketEntity::getImageId, TicketEntity::getTicketCode));
                // Counts the bill's images that still block whole-bill generation. Images of type
                // BILL, images with return status BACK and images whose reserved2 equals the YES
                // code are left out. Of the rest, an image counts if it is uncommitted (isCommit
                // null or NO) or hung, unless its sales ticket code is "ticketSalesList".
                imageList.stream().filter(r ->!(ImageTypeEnum.BILL.getCode().equals(r.getImageType()) || ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus()) || YesOrNoEnum.YES.getCode().toString().equals(r.getReserved2()))).forEach(r -> {
                    if (null == r.getIsCommit() || YesOrNoEnum.NO.getCode().equals(r.getIsCommit()) || YesOrNoEnum.YES.getCode().equals(r.getIsHang())) {
                        if (null != ticketMap && null != ticketMap.get(r.getId()) && "ticketSalesList".equals(ticketMap.get(r.getId()))) {
                            return;
                        }
                        num[0]++;
                    }
                });
                //判断除了自己的影像
                if (num[0] <= 1) {
                    Tuple2<String, String> stringTuple2 = billImageTicketService.generateSerialNumber(tenantId, baseBillEntity.getId(), exceWarnNum);
                    logger.info("billCode:{},bill_id:{},生成流水号提示:{}", baseBillEntity.getBillCode(), baseBillEntity.getId(), stringTuple2._2);
                    if (!StringHelp.safeIsEmpty(stringTuple2._1())) {
                        map.put("serial_number", stringTuple2._1());
                        billTicketBean.setShowTicket(true);
                        Map<String, Object> billMap = baseBillService.selectByParentId(baseBillEntity.getBillTypeCode(), baseBillEntity.getId());
                        billMap.put("serial_number", stringTuple2._1());
                        billTicketBean.setBaseBillDTO(billMap);
                        List<Map<String, Object>> mapList = billImageTicketService.selectTicketListByInvoiceCover(authorizedUser.getTenantId(), imageEntity.getBillCode());
                        billTicketBean.setTicketList(mapList);
                        billTicketBean.setContinueFlag(true);
                        // clearFlag is set on both successful outcomes: whole-bill generation here
                        // and single-image commit below.
                        billTicketBean.setClearFlag(true);
                        list.add(billTicketBean);
                        return;
                    } else {
                        billTicketBean.setMessage(stringTuple2._2());
                        billTicketBean.setBaseBillDTO(map);
                        list.add(billTicketBean);
                        return;
                    }
                }

            }
        }
        // Reached when the bill is not purchaseBill or bankBill, has no images, or still has other
        // outstanding images. Only this image is committed. The bean is added before its flags are
        // set, which still works because the list holds the same object.
        billTicketBean.setBaseBillDTO(map);
        list.add(billTicketBean);
        billTicketBean.setClearFlag(true);
        billTicketBean.setMessage("单证提交成功");
        // The returned ids become both the bean's imageIdList and the purchaserIds in the queue
        // message.
        List<Long> sendIds = billImageTicketService.updateImageCommit(imageEntity.getId(), authorizedUser.getTenantId(), authorizedUser.getId(), authorizedUser.getUsername(), DateHelp.getNowDate(), BillCheckStatusEnum.BENN_LOCKED.getCode());
        billTicketBean.setImageIdList(sendIds);
        Map<String, Object> sendMq = Maps.newHashMap();
        sendMq.put("tenantId", baseBillEntity.getTenantId());
        sendMq.put("billCode", baseBillEntity.getBillCode());
        sendMq.put("purchaserIds", sendIds);
        sendMq.put("isCover", false);
        // The message always carries SCAN_MANAGE as its page code and isCover false, whatever page
        // the request came from.
        sendMq.put("pageCode", PageCodeEnum.SCAN_MANAGE.getCode());
		Map<String, Object> headers = new HashMap<>();
		headers.put("tenantCode", tenantCode);
        // The tenant code goes in a message header rather than the body, which carries the tenant
        // id.
        rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", sendMq,headers);
    }

}
