/*
 * Prepares bills for serial-number generation and commits their images and tickets. getTicketList
 * works in one of three modes, chosen by request type: print (YES), single-image commit
 * (NUMBER_TWO, handled by singleCommit), or, when no type is given, a batch pre-commit that checks
 * each bill and may generate a serial number through checkBillExceWarn. billDataCommit drops bills
 * that are already locked and runs the batch mode for the codes matching two code patterns. It
 * then stores each serial number and saves covers in the background, and hands the remaining
 * committable bills to wilmar. wilmar updates bill status and calls sendData to update images and
 * tickets and publish a sync message. The private helpers build one shared List<BillTicketBean>
 * result per call, and getTicketList summarises it by message.
 */
package com.calnelor.elephant.wilmar.image.core.expand.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageExceptionStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.enums.BusinessStatusEnum;
import com.calnelor.elephant.wilmar.image.core.expand.BillDataService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.bean.BaseBillCommitRequestBean;
import com.calnelor.elephant.wilmar.image.core.expand.bean.BillTicketBean;
import com.calnelor.elephant.wilmar.image.core.expand.bean.EntityObj;
import com.calnelor.elephant.wilmar.image.core.expand.bean.GetTicketListRequestBean;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.xplat.galaxy.framework.context.ContextKeys;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring service with no mutable state of its own: every field is an injected collaborator or
 * the logger, so calls do not share data through the instance.
 */
@Service
public class BillDataServiceImpl implements BillDataService {


    @Autowired
    private TicketService ticketService;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private ImageService imageService;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    /**
     * Using getClass() makes a subclass log under its own class name rather than this one.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    protected ContextService contextService;

    /**
     * This executor is used only by saveInvoiceListImage, which saves invoice covers outside the
     * calling thread.
     */
    @Autowired
    private ExecutorService imageThreadPool;

    /**
     * Returns (summary, beans); each bean describes one bill, or one image in single-commit mode.
     * The summary is built at the end from the beans' messages, except in print mode, which
     * returns an empty summary early. A non-empty type that is neither YES nor NUMBER_TWO adds no
     * beans and also gives an empty summary.
     */
    @Override
    public Tuple2<String, List<BillTicketBean>> getTicketList(GetTicketListRequestBean request, Long tenantId, Long userId, String userName){
        List<BillTicketBean> list = Lists.newArrayList();
        if(ValidatorUtil.isNotEmpty(request.getType())){
            // Print mode: no state is changed here. Each bill only reports whether it can be
            // printed and, if so, its data and covered tickets.
            if(YesOrNoEnum.YES.getCode().equals(request.getType())){//打印
                for (String billCode : request.getBillCodes()){
                    BillTicketBean billTicketBean = new BillTicketBean();
                    BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
                    // A bill without a serial number cannot be printed: its bean holds only
                    // bill_code, and continueFlag is false.
                    if(ValidatorUtil.isEmpty(baseBillEntity.getSerialNumber())){
                        Map<String,Object> map = Maps.newHashMap();
                        map.put("bill_code", billCode);
                        billTicketBean.setBaseBillDTO(map);
                        billTicketBean.setContinueFlag(false);
                        billTicketBean.setMessage("流水号未生成,请生成后打印");
                        list.add(billTicketBean);
                        continue;
                    }
                    List<Map<String,Object>> billMapList = baseBillService.selectBillByBillCode(tenantId, billCode, baseBillEntity.getBillTypeCode());
                    // The first row of the bill-type-specific query becomes the bill DTO shown to
                    // the caller.
                    Map<String,Object> billMap = billMapList.get(0);
                    billTicketBean.setBaseBillDTO(billMap);
                    billTicketBean.setContinueFlag(true);
                    //获取带封面的单证信息
                    List<Map<String,Object>> mapList = billImageTicketService.selectTicketListByInvoiceCover(tenantId, billCode);
                    billTicketBean.setTicketList(mapList);
                    list.add(billTicketBean);
                }
                // Print mode returns before the message grouping below, so its summary is always
                // the empty string.
                return new Tuple2("", list);
            }//单证提交
            else if(Constants.NUMBER_TWO.equals(request.getType())){
                // singleCommit appends exactly one bean on every path, so after this call the list
                // holds one entry and the summary below describes it.
                singleCommit(tenantId,request.getImageId(),list,userId,userName,request.getBillCodes());
            }
        }else{//提交
            // Batch pre-commit mode: every bill code adds exactly one bean, either at one of the
            // continue points or at the end of the loop body.
            for (String billCode : request.getBillCodes()){
                List<Map<String,Object>> mapList = Lists.newArrayList();
                //初始化返回值和流水号
                Map<String,Object> map = Maps.newHashMap();
                map.put("bill_code", billCode);
                // "-" stays the serial number until checkBillExceWarn replaces it with a generated
                // one.
                map.put("serial_number", "-");
                BillTicketBean billTicketBean = new BillTicketBean();
                // The success message and continueFlag true are defaults; each failed check below
                // overwrites them before the bean is stored.
                billTicketBean.setMessage("生成流水号正常");
                billTicketBean.setContinueFlag(true);
                BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
                //校验单据的单证是否可提交
                if(!billImageTicketService.checkCommitStatus(tenantId, billCode)){
                    billTicketBean.setBaseBillDTO(map);
                    billTicketBean.setContinueFlag(false);
                    billTicketBean.setMessage("单据未拿到识别、异常和预警计算结果，无法生成流水号,不可提交,待结果返回后可正常提交");
                    list.add(billTicketBean);
                    continue;
                }
                //校验单据下是否有单证
                if(Integer.valueOf(0).equals(ticketService.ticketCountByBillCode(tenantId, billCode,""))){
                    billTicketBean.setBaseBillDTO(map);
                    billTicketBean.setMessage("单据下无单证数据，不可提交");
                    billTicketBean.setContinueFlag(false);
                    list.add(billTicketBean);
                    continue;
                }
                //校验单据异常-预警
                //当前页面为批量扫描页面
                if(PageCodeEnum.SCAN.getCode().equals(request.getPageCode())){
                    checkBillExceWarn(tenantId, baseBillEntity, billTicketBean, map,true);
                }
                //当前页面为扫描管理页面
                else if (PageCodeEnum.SCAN_MANAGE.getCode().equals(request.getPageCode())){
                    checkBillExceWarn(tenantId, baseBillEntity, billTicketBean, map, false);
                }
                //已生成流水号时加载单据及单证信息
                if(billTicketBean.isShowTicket()){
                    Map<String, Object> billMap = baseBillService.selectByParentId(baseBillEntity.getBillTypeCode(), baseBillEntity.getId());
                    // checkBillExceWarn has already set the DTO to the map holding the new
                    // serial_number; it is copied into the full bill map so the number is not lost
                    // when the DTO is replaced.
                    billMap.put("serial_number",StringHelp.safeToString(billTicketBean.getBaseBillDTO().get("serial_number")));
                    billTicketBean.setBaseBillDTO(billMap);
                    mapList = billImageTicketService.selectTicketListByInvoiceCover(tenantId, billCode);
                }
                // mapList stays an empty list unless a serial number was generated above.
                billTicketBean.setTicketList(mapList);
                list.add(billTicketBean);
            }
            logger.info("流水号BillTicketBeanList:{}", JSONObject.toJSONString(list));
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Beans are grouped by message text, and each group becomes "count条message;". For example,
        // two beans with message A and one with message B give "2条A;1条B;", with groups in the
        // map's iteration order.
        Map<String, List<BillTicketBean>> groupMap = list.stream().collect(Collectors.groupingBy(BillTicketBean::getMessage));
        groupMap.forEach((k,v)-> stringBuilder.append(v.size()).append("条").append(k).append(";"));
        return new Tuple2(stringBuilder.toString(), list);
    }

    /**
     * Checks one image through a chain of gates; each failing gate appends a bean with its reason
     * and returns. For purchaseBill and bankBill, when at most one uncommitted image remains, a
     * serial number is generated for the bill. Otherwise the image itself is committed and a sync
     * message is published.
     */
    private void singleCommit(Long tenantId, Long imageId, List<BillTicketBean> list,Long userId, String userName, List<String> billCodes) {
        BillTicketBean billTicketBean = new BillTicketBean();
        billTicketBean.setMessage("生成流水号正常");
        // continueFlag starts false and is set true only on the serial-number success path, so the
        // direct-commit path returns a bean with continueFlag false.
        billTicketBean.setContinueFlag(false);
        Map<String,Object> map = Maps.newHashMap();
        if(ValidatorUtil.isNotEmpty(billCodes)){
            // bill_code starts as the first requested code, or "" when none is given. It is
            // replaced by the image's own bill code once the image has been checked.
            map.put("bill_code", billCodes.get(0));
        }else{
            map.put("bill_code", "");
        }
        map.put("serial_number", "-");
        ImageEntity imageEntity = imageService.selectOne(tenantId, imageId);
        if(null == imageEntity){
            billTicketBean.setMessage("影像数据不存在，不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return;
        }
        //单证状态为异常不可提交
        if(ImageExceptionStatusEnum.ERROR.getCode().equals(imageEntity.getExceptionStatus())
                || ImageExceptionStatusEnum.ERROR_AND_WARNING.getCode().equals(imageEntity.getExceptionStatus())){
            billTicketBean.setMessage("单证存在异常，不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return;
        }
        //单证被标记挂起不可提交
        if(YesOrNoEnum.YES.getCode().equals(imageEntity.getIsHang())){
            billTicketBean.setMessage("单证已标记挂起，不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return;
        }
        //校验发票验真失败、购销方关系不存在、形式发票普通发票必填字段为空不可提交
        Integer[] exceWarnNum = billImageTicketService.recheckTicketExceWarn(tenantId, null, imageId);
        if(null != exceWarnNum && exceWarnNum[0]>0){
            billTicketBean.setMessage("单据下存在不可提交的预警单证（验真失败/购销方关系不存在/形式发票普通发票必填字段为空），不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return;
        }
        //校验单据合法性
        if(ValidatorUtil.isEmpty(imageEntity.getBillCode())){
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return;
        }
        map.put("bill_code", imageEntity.getBillCode());
        BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, imageEntity.getBillCode());
        if(null == baseBillEntity){
            billTicketBean.setMessage("单据数据不存在，不可提交");
            billTicketBean.setBaseBillDTO(map);
            list.add(billTicketBean);
            return;
        }

        //采购单/银行单据下未提交的单证不超过1张时生成流水号
        if("purchaseBill".equals(baseBillEntity.getBillTypeCode()) || "bankBill".equals(baseBillEntity.getBillTypeCode())){ //采购单和银行单据
            List<ImageEntity> imageList = imageService.selectImageByBillCode(tenantId, imageEntity.getBillCode());
            if(ValidatorUtil.isNotEmpty(imageList)){
                // A one-element array is used so the forEach lambda below can increment the
                // counter.
                Integer[] num = {0};
                //获取带封面的单证
                List<Long> tempList = imageList.stream().filter(r->ImageTypeEnum.ATTACHMENT.getCode().equals(r.getImageType()) && null !=r.getTicketImageId() && r.getTicketImageId()>0L).map(r->r.getId()).collect(Collectors.toList());
                List<TicketEntity> ticketList = Lists.newArrayList();
                if(ValidatorUtil.isNotEmpty(tempList)){
                    ticketList = ticketService.selectBaseTicketByImageIds(tenantId, tempList);
                }
                Map<Long,String> ticketMap = ticketList.stream().collect(Collectors.toMap(TicketEntity::getImageId,TicketEntity::getTicketCode));
                // Counts the images still open on the bill. An image is skipped if it is the bill
                // image, was returned (BACK), or has reserved2 equal to the YES code as text. Of
                // the rest, it counts those not committed (isCommit null or NO) or hung. For
                // example, a bill image, one uncommitted ticket image (this one) and one committed
                // ticket image give num[0] = 1.
                imageList.stream().filter(r->!ImageTypeEnum.BILL.getCode().equals(r.getImageType()) && !ImageReturnStatusEnum.BACK.getCode().equals(r.getReturnStatus()) && !YesOrNoEnum.YES.getCode().toString().equals(r.getReserved2())).forEach(r->{
                    if(null == r.getIsCommit() || YesOrNoEnum.NO.getCode().equals(r.getIsCommit()) || YesOrNoEnum.YES.getCode().equals(r.getIsHang())){
                        // return inside the lambda skips only this image: attachments whose ticket
                        // code is ticketSalesList are not counted as open.
                        if(null != ticketMap && null != ticketMap.get(r.getId()) && "ticketSalesList".equals(ticketMap.get(r.getId()))){
                            return;
                        }
                        num[0]++;
                    }
                });
                // With at most one open image left, which may be the current one, the bill gets a
                // serial number instead of a direct commit of this image.
                if(num[0]<=1){
                    // generateSerialNumber returns (serialNumber, message). An empty serial number
                    // means generation failed, and _2 then holds the reason reported in the bean.
                    Tuple2<String, String> stringTuple2 = billImageTicketService.generateSerialNumber(tenantId,baseBillEntity.getId(), exceWarnNum);
                    logger.info("billCode:{},bill_id:{},生成流水号提示:{}",baseBillEntity.getBillCode(), baseBillEntity.getId(),stringTuple2._2);
                    if(!StringHelp.safeIsEmpty(stringTuple2._1())){
                        map.put("serial_number", stringTuple2._1());
                        // On success the bean carries the full bill record with its serial number
                        // and covered tickets, plus continueFlag and clearFlag set to true.
                        billTicketBean.setShowTicket(true);
                        Map<String, Object> billMap = baseBillService.selectByParentId(baseBillEntity.getBillTypeCode(), baseBillEntity.getId());
                        billMap.put("serial_number",stringTuple2._1());
                        billTicketBean.setBaseBillDTO(billMap);
                        List<Map<String,Object>> mapList = billImageTicketService.selectTicketListByInvoiceCover(tenantId, imageEntity.getBillCode());
                        billTicketBean.setTicketList(mapList);
                        billTicketBean.setContinueFlag(true);
                        billTicketBean.setClearFlag(true);
                        list.add(billTicketBean);
                        return;
                    }else{
                        billTicketBean.setMessage(stringTuple2._2());
                        billTicketBean.setBaseBillDTO(map);
                        list.add(billTicketBean);
                        return;
                    }
                }
            }
        }
        // Reached when the bill type is not purchaseBill or bankBill, the bill has no images, or
        // more than one open image remains. The current image is then committed on its own.
        billTicketBean.setBaseBillDTO(map);
        list.add(billTicketBean);

        //不生成流水号,直接提交单证
        billTicketBean.setClearFlag(true);
        billTicketBean.setMessage("单证提交成功");
        //修改影像为已提交
        List<Long> sendIds = billImageTicketService.updateImageCommit(imageEntity.getId(), tenantId, userId, userName, DateHelp.getNowDate(), BillCheckStatusEnum.BENN_LOCKED.getCode(),"","");
        billTicketBean.setImageIdList(sendIds);
        //发送影像上传同步消息
        Map<String,Object> sendMq = Maps.newHashMap();
        sendMq.put("tenantId",baseBillEntity.getTenantId());
        sendMq.put("billCode",baseBillEntity.getBillCode());
        sendMq.put("purchaserIds", sendIds);
        sendMq.put("isCover", false);
        sendMq.put("pageCode", PageCodeEnum.SCAN_MANAGE.getCode());
        rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", sendMq);
    }

    /**
     * Fills billTicketBean and map in place and never adds to the result list; the caller does
     * that. The scan page recomputes the bill's exception and warning counts before checking them.
     * The manage page uses the stored counts plus the blocking-warning count. Only bills that pass
     * every check and are purchaseBill or bankBill reach serial-number generation.
     */
    private void checkBillExceWarn(Long tenantId, BaseBillEntity baseBillEntity, BillTicketBean billTicketBean, Map<String,Object> map,boolean isScanPage){
        //校验发票验真失败、购销方关系不存在、形式发票普通发票必填字段为空不可提交
        Integer[] exceWarnNum = billImageTicketService.recheckTicketExceWarn(tenantId, baseBillEntity.getBillCode(), null);
        //批量扫描
        if(isScanPage){
            //重新校验单据异常、预警数量
            JSONObject jsonMap = new JSONObject();
            // recheckBillExceWarnNum fills jsonMap with recomputed columns. Those are saved, and
            // the bill is reloaded when a row changed, so the checks below see the new counts. The
            // reload only replaces this method's local reference.
            billImageTicketService.recheckBillExceWarnNum(baseBillEntity,jsonMap);
            if(null != jsonMap && jsonMap.size()>0){
                int count = baseBillService.updateByBillIdSelective(baseBillEntity.getId(),jsonMap);
                if(count>0){
                    baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, baseBillEntity.getBillCode());
                }
            }
            // An explicit exception flag or any exception count above zero blocks the bill with
            // continueFlag false.
            if(YesOrNoEnum.YES.getCode().equals(baseBillEntity.getIsException()) || (null != baseBillEntity.getExceptionCount() && baseBillEntity.getExceptionCount()>0)){
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("单据或单证存在异常，无法生成流水号");
                billTicketBean.setContinueFlag(false);
                return;
            }
            // Bill codes made of a character from [J|G], 2 or 4 uppercase letters, 10 digits, one
            // character from [T|X] and 10 word characters (for example JAB0000000001TABCDEFGHIJ)
            // keep continueFlag true. They get no serial number yet and wait for the verification
            // step.
            Pattern pattern = Pattern.compile("^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$");
            Matcher matcher = pattern.matcher(baseBillEntity.getBillCode());
            if(matcher.find()){
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("形式发票或普通发票需待校验岗补录后生成流水号");
                billTicketBean.setContinueFlag(true);
                return;
            }
            // Bills with warnings also keep continueFlag true but get no serial number until they
            // are verified.
            if(null != baseBillEntity.getWarningCount() && baseBillEntity.getWarningCount()>0 ){
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("待校验岗校验后生成流水号");
                billTicketBean.setContinueFlag(true);
                return;
            }
        }
        //扫描管理
        else{
            // The manage page does not recompute: it uses the counts already stored on the bill.
            if(YesOrNoEnum.YES.getCode().equals(baseBillEntity.getIsException()) || (null != baseBillEntity.getExceptionCount() && baseBillEntity.getExceptionCount()>0)){
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("单据或单证存在异常，无法生成流水号");
                billTicketBean.setContinueFlag(false);
                return;
            }
            // Unlike the scan branch, blocking warnings (failed verification, missing buyer/seller
            // relation, empty required fields) stop the bill here with continueFlag false.
            if(null !=exceWarnNum && exceWarnNum[0] > 0 ){
                billTicketBean.setBaseBillDTO(map);
                billTicketBean.setMessage("发票验真失败/购销方关系不存在/形式发票货普通发票必填字段为空，不可提交");
                billTicketBean.setContinueFlag(false);
                return;
            }
        }

        // Any other bill type that passes the checks keeps the defaults set by the caller: success
        // message, continueFlag true and no serial number.
        if("purchaseBill".equals(baseBillEntity.getBillTypeCode()) || "bankBill".equals(baseBillEntity.getBillTypeCode())){
            Tuple2<String,String> stringTuple2 = billImageTicketService.generateSerialNumber(tenantId,baseBillEntity.getId(), exceWarnNum);
            logger.info("billCode:{},bill_id:{},生成流水号提示:{}",baseBillEntity.getBillCode(), baseBillEntity.getId(),stringTuple2._2);
            // When a serial number is produced, it goes into map and showTicket is set, which
            // tells getTicketList to load the full bill and its tickets.
            if(!StringHelp.safeIsEmpty(stringTuple2._1())){
                map.put("serial_number", stringTuple2._1());
                billTicketBean.setShowTicket(true);
                billTicketBean.setContinueFlag(true);
            }else{
                billTicketBean.setContinueFlag(false);
                billTicketBean.setMessage(stringTuple2._2());
            }
            billTicketBean.setBaseBillDTO(map);
        }
    }

    /**
     * Commits the selected bills and returns counts. For example, 5 entities where 1 is already
     * locked leave 4 codes. If one of those fails serial preparation, 3 remain; if 2 of them pass
     * checkCommitStatus and wilmar updates both, the result is selected 5, successful 2, failed 3,
     * calculate 1.
     */
    @Override
    public JSONObject billDataCommit(BaseBillCommitRequestBean request, Long tenantId, Long userId, String userName, String tenantCode) {
        String message = "";
        List<String> hasCommitted = new ArrayList<>();
        // billCodes is changed below (codes are removed), so it must stay a mutable list. It is
        // the working set of bills still eligible to be committed.
        List<String> billCodes = request.getEntities().stream().map(EntityObj::getBillCode).collect(Collectors.toList());
        //查询单据提交状态
        baseBillService.selectBillDataByBillCodes(tenantId, billCodes)
                .forEach( bill -> {
                    // A bill whose data status is already BENN_LOCKED counts as already committed.
                    // It is removed from the working set and named in the message.
                    if (BillDataStatusEnum.BENN_LOCKED.getCode().equals(bill.getBillDataStatus())){
                        billCodes.remove(bill.getBillCode());
                        hasCommitted.add(bill.getBillCode());
                    }
                });
        if (hasCommitted.size() > 0) message = message + String.format("其中【%s】已提交，无需重复提交;", StringUtils.join(hasCommitted, ","));
        //判断哪些单据可以生成流水号，然后为流水号生成流程做准备
        List<String> noCoverBillCodes = billCodes.stream().filter( billCode ->  billCode.matches("^(AP|BK)\\d{6}\\d{5}$")
                || billCode.matches("^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$")).collect(Collectors.toList());

        //生成流水号，生成流水号的单据启动单据提交
        if(ValidatorUtil.isNotEmpty(noCoverBillCodes)) {
            //提交准备流程（实际目的是生成流水号）
            GetTicketListRequestBean getTicketListRequest = new GetTicketListRequestBean();
            // No type is set, so getTicketList runs its batch mode, and the SCAN page code makes
            // checkBillExceWarn recompute the exception and warning counts.
            getTicketListRequest.setRid(request.getRid());
            getTicketListRequest.setBillCodes(noCoverBillCodes);
            getTicketListRequest.setPageCode(PageCodeEnum.SCAN.getCode());
            Tuple2<String, List<BillTicketBean>> tuple2 = getTicketList(getTicketListRequest, tenantId, userId, userName);
            tuple2._2.forEach(bean -> {
                Map<String, Object> billDTO = bean.getBaseBillDTO();
                // A continuing bean stores its serial number on the tickets; serial_number is
                // still "-" when none was generated. Its covers are then saved in the background.
                // A blocked bean's bill is removed from the working set, so it is neither
                // committed nor counted in calculateCount.
                if (bean.isContinueFlag()) {
                    billImageTicketService.updateTicketSerialNumber(tenantId, String.valueOf(billDTO.get("bill_code")), String.valueOf(billDTO.get("serial_number")), "扫描岗提交");
                    //保存带封面单据、单证信息
                    saveInvoiceListImage(bean, tenantId, userId, userName, tenantCode);
                } else {
                    billCodes.remove(String.valueOf(billDTO.get("bill_code")));
                }
            });
            // The per-message summary from getTicketList is appended after any already-committed
            // notice.
            message += tuple2._1;
        }
        List<String> commitBillCodes = Lists.newArrayList();
        //校验单据的单证是否可提交
        for(String billCode: billCodes){
            boolean commitStatus = billImageTicketService.checkCommitStatus(tenantId, billCode);
            if(commitStatus){
                commitBillCodes.add(billCode);
            }
        }
        //提交
        int count = wilmar(tenantId, commitBillCodes,request);

        JSONObject result = new JSONObject();
        result.put("selectedCount", request.getEntities().size());
        result.put("successfulCount", count);
        result.put("failedCount",(request.getEntities().size() - count));
        // calculateCount is the number of remaining bills that failed checkCommitStatus, i.e.
        // those still waiting for results.
        result.put("calculateCount",(billCodes.size() - commitBillCodes.size()));
        // The default success text is used only when no earlier step added a message.
        if (ValidatorUtil.isEmpty(message)) message = "提交成功";
        result.put("message",message);
        return result;
    }

    /**
     * Updates the status of each eligible bill and returns the sum of the rows updated. A bill is
     * eligible when it has at least one ticket or is an otherBill. The update affects only bill
     * data that is not in an exception state, plus the special J/G purchase bills. Non-exception
     * bills, and all exceptional bills except otherBill and expensesBill, continue to sendData.
     */
    private int wilmar(Long tenantId, List<String> billCodes, BaseBillCommitRequestBean request) {
        // The single-element array lets the forEach lambda add to the count.
        Integer[] count = {0};
        // Returns 0 without querying when no bill passed the commit checks.
        if(ValidatorUtil.isEmpty(billCodes)){
            return count[0];
        }
        List<BaseBillEntity> list = baseBillService.selectBillDataByBillCodes(tenantId,billCodes);
        // Bills with a null or zero ticketCount are skipped unless their type is otherBill.
        list.stream().filter(r->(null != r.getTicketCount() && r.getTicketCount()>0) || "otherBill".equals(r.getBillTypeCode())).forEach(dataEntity->{
            Pattern pattern = Pattern.compile("^[J|G]([A-Z]{2}|[A-Z]{4})\\d{6}\\d{4}([T|X])(\\w{10})$");
            Matcher matcher = pattern.matcher(dataEntity.getBillCode());
            //采购单
            if("purchaseBill".equals(dataEntity.getBillTypeCode()) && matcher.find()){
                JSONObject jsonMap = new JSONObject();
                jsonMap.put("bill_data_status",BillDataStatusEnum.BENN_LOCKED.getCode());
                long currentTime = System.currentTimeMillis();
                // bill_data_time is stored as epoch milliseconds.
                jsonMap.put("bill_data_time",currentTime);
                jsonMap.put("business_status",BusinessStatusEnum.WAIT_CHECK.getCode());
                int row = baseBillService.updateByBillIdSelective(dataEntity.getId(), jsonMap);
                if(row > 0){
                    //更新单证的可否提交
                    updateTicketToBeCommit(tenantId, dataEntity.getBillCode(), YesOrNoEnum.NO.getCode());
                }
                count[0] = count[0] + row;
                return;
            }
            boolean isSendSap = false;
            //判断数据是否异常
            boolean isExceBill = true;
            // Only an explicit NO exception flag together with a null or zero exception count
            // counts as clean. A null isException is therefore treated as an exception. Only clean
            // bills are locked and counted.
            if(YesOrNoEnum.NO.getCode().equals(dataEntity.getIsException()) && (Integer.valueOf(0).equals(dataEntity.getExceptionCount()) || null == dataEntity.getExceptionCount())){
                isExceBill =false;
                JSONObject jsonMap = new JSONObject();
                jsonMap.put("bill_data_status",BillDataStatusEnum.BENN_LOCKED.getCode());
                // isSendSap is set only for clean bills with no warnings, whose check status is
                // also locked. It selects the full-commit branch of sendData.
                if(Integer.valueOf(0).equals(dataEntity.getWarningCount()) || null == dataEntity.getWarningCount()){
                    jsonMap.put("bill_check_status", BillCheckStatusEnum.BENN_LOCKED.getCode());
                    isSendSap =true;
                }
                long currentTime = System.currentTimeMillis();
                jsonMap.put("bill_data_time",currentTime);
                int row = baseBillService.updateByBillIdSelective(dataEntity.getId(), jsonMap);
                count[0] = count[0] + row;
            }
            // Exceptional otherBill and expensesBill are dropped here. Exceptional bills of other
            // types still reach sendData with isSendSap false.
            if(isExceBill && ("otherBill".equals(dataEntity.getBillTypeCode()) || "expensesBill".equals(dataEntity.getBillTypeCode()))){
                return;
            }
            //发送单据数据
            sendData(dataEntity,isSendSap, PageCodeEnum.SCAN.getCode());

        });
        return count[0];
    }

    /**
     * Does nothing when the bill has no tickets.
     */
    private  void updateTicketToBeCommit(Long tenantId, String billCode, Integer handleStatus){
        List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByBillCode(tenantId, billCode);
        if(ValidatorUtil.isEmpty(ticketEntityList)){
            return ;
        }
        updateTicketToBeCommit(ticketEntityList, handleStatus);
    }

    /**
     * Each ticket is updated on its own, with ticket_check_status TO_BE_SUBMIT and the given
     * handle_status. A failed update here is neither counted nor logged.
     */
    private void updateTicketToBeCommit(List<TicketEntity> ticketEntityList, Integer handleStatus){
        ticketEntityList.forEach(r->{
            Map<String,Object> update = Maps.newHashMap();
            update.put("ticket_check_status", BillCheckStatusEnum.TO_BE_SUBMIT.getCode());
            update.put("handle_status",handleStatus);
            ticketService.updateTicketByParam(r.getId(), "ticket", update);
        });
    }
    /**
     * 提交单据下的影像和单证数据
     */
    public void sendData(BaseBillEntity billEntity, boolean isSendSap, String pageCode){
        List<ImageEntity> imageEntityList = imageService.selectImageByBillCode(billEntity.getTenantId(), billEntity.getBillCode());
        if(ValidatorUtil.isEmpty(imageEntityList)){
            return;
        }
        //isCover 是否需要更新封面
        boolean isCover = false;
        //AP开头的采购单和银行单据不更新封面
        if(("purchaseBill".equals(billEntity.getBillTypeCode()) && billEntity.getBillCode().startsWith("AP")) || "bankBill".equals(billEntity.getBillTypeCode())){

        }else{  // 需更新封面
            isCover =true;
        }

        Map<String,Object> paramMap = Maps.newHashMap();
        Date commitTime = DateHelp.getNowDate();
        // Maps image id to image and is used to copy billCode and billEntityCode onto each ticket
        // update.
        Map<Long,ImageEntity> billCodeMap  = Maps.newHashMap();
        //送SAP
        if(isSendSap){
            List<Long> sapImageIds = Lists.newArrayList();
            imageEntityList.forEach(r->{
                sapImageIds.add(r.getId());
                billCodeMap.put(r.getId(),r);
            });
            // The same id list is put under both sapImageIds and shareponitIds, and the whole map
            // is reused as the sync message body at the end of this branch.
            paramMap.put("handleType",Constants.NUMBER_ZERO);
            paramMap.put("sapImageIds", sapImageIds);
            paramMap.put("shareponitIds", sapImageIds);
            paramMap.put("isCover",isCover);
            paramMap.put("tenantId",billEntity.getTenantId());
            paramMap.put("billCode",billEntity.getBillCode());
            paramMap.put("pageCode", pageCode);
            billImageTicketService.updateImageCommit(paramMap,billEntity.getImageId(),null, null,commitTime );
            //修改单证为已提交
            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageIds(billEntity.getTenantId(), sapImageIds);
            ticketEntityList.forEach(r->{
                Map<String,Object> updateTicket = Maps.newHashMap();
                String billCode = "";
                String billEntityCode = "";
                // If a ticket's image is not in the map, empty bill codes are written.
                if(null != billCodeMap && ValidatorUtil.isNotEmpty(billCodeMap.get(r.getImageId()))){
                    billCode = billCodeMap.get(r.getImageId()).getBillCode();
                    billEntityCode = billCodeMap.get(r.getImageId()).getBillEntityCode();
                }
                // setTicketCommit fills updateTicket with the commit fields. If no row is updated
                // the failure is only logged and processing moves to the next ticket.
                ticketService.setTicketCommit(updateTicket,BillCheckStatusEnum.BENN_LOCKED.getCode(),null, null,commitTime,billCode,billEntityCode);
                int count = ticketService.updateTicketByParam(r.getId(), "ticket",updateTicket);
                if(count == 0){
                    logger.info("扫描岗提交下发更新单证数据失败,单证父ID:{},参数:{}", r.getId(), JSONObject.toJSONString(updateTicket));
                }
            });
            //单据更新为完成
            JSONObject update = new JSONObject();
            update.put("business_status", BusinessStatusEnum.FINISH.getCode());
            baseBillService.updateByBillIdSelective(billEntity.getId(), update);
            rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", paramMap);
        }
        //不送SAP
        else{
            // Not sent: images and tickets are divided by their recorded exception and warning
            // status.
            List<Long> errorTicketList = Lists.newArrayList();
            List<Long> tempList =  Lists.newArrayList();
            List<Long> allImageIds = imageEntityList.stream().map(BaseEntity::getId).collect(Collectors.toList());
            List<TicketEntity> ticketEntityList = Lists.newArrayList();
            if(ValidatorUtil.isNotEmpty(allImageIds)){
                ticketEntityList = ticketService.selectBaseTicketByImageIds(billEntity.getTenantId(), allImageIds);
            }
            // Tickets are grouped by image id, and only the first ticket of each image is checked
            // below.
            Map<Long,List<TicketEntity>> imageTicketMap = ticketEntityList.stream().collect(Collectors.groupingBy(TicketEntity::getImageId));
            imageEntityList.forEach(r ->{
                TicketEntity ticket = null ;
                if(ValidatorUtil.isNotEmpty(imageTicketMap.get(r.getId()))){
                    ticket = imageTicketMap.get(r.getId()).get(0);
                }
                //单证不为正常状态
                if(ImageTypeEnum.TICKET.getCode().equals(r.getImageType()) && ticket != null && ( !YesOrNoEnum.NO.getCode().equals(ticket.getExceptionStatus())  ||  !YesOrNoEnum.NO.getCode().equals(ticket.getWarningStatus()) )  ){
                    errorTicketList.add(r.getId());
                }
                //附件所属单证不为正常状态
                if(ImageTypeEnum.ATTACHMENT.getCode().equals(r.getImageType()) && null != r.getTicketImageId() && r.getTicketImageId() > 0L && errorTicketList.contains(r.getTicketImageId())){
                    tempList.add(r.getId());
                }
                //记录影像对应的单据信息
                billCodeMap.put(r.getId(),r);
            });
            /*
              按单证状态分列表：
               (1)所属单证异常的附件
               (2)异常或预警单证，改为待提交
               (3)正常单证，改为已提交
             */
            List<TicketEntity> toCommitList = Lists.newArrayList();
            List<TicketEntity> commitList = Lists.newArrayList();
            List<TicketEntity> toFjCommitList = Lists.newArrayList();
            ticketEntityList.forEach(r ->{
                //所属单证异常的附件不可提交
                if(null != tempList && tempList.contains(r.getImageId())){
                    toFjCommitList.add(r);
                    return;
                }

                // Here only an explicit YES status marks a ticket as exception or warning; a null
                // status counts as normal.
                if((ValidatorUtil.isNotEmpty(r.getExceptionStatus()) && YesOrNoEnum.YES.getCode().equals(r.getExceptionStatus()))
                        || (ValidatorUtil.isNotEmpty(r.getWarningStatus()) && YesOrNoEnum.YES.getCode().equals(r.getWarningStatus())) ){
                    toCommitList.add(r);
                }else{
                    commitList.add(r);
                }
            });

            //异常或预警单证改为待提交
            if(ValidatorUtil.isNotEmpty(toCommitList)){
                // Exception and warning tickets get handle_status NO, and the bill moves to
                // WAIT_CHECK.
                updateTicketToBeCommit(toCommitList, YesOrNoEnum.NO.getCode());
                //单据状态更新为待校验
                JSONObject update = new JSONObject();
                update.put("business_status", BusinessStatusEnum.WAIT_CHECK.getCode());
                baseBillService.updateByBillIdSelective(billEntity.getId(), update);
            }
            //所属单证异常的附件不可提交
            if(ValidatorUtil.isNotEmpty(toFjCommitList)){
                // Attachment tickets held back because of their ticket image get handle_status
                // YES.
                updateTicketToBeCommit(toFjCommitList, YesOrNoEnum.YES.getCode());
            }
            //正常单证提交
            if(ValidatorUtil.isNotEmpty(commitList)){
                // purchaserIds holds the image ids of the normal tickets; these are the images
                // marked as committed.
                List<Long> purchaserIds = commitList.stream().map(r->r.getImageId()).collect(Collectors.toList());
                paramMap.put("purchaserIds", purchaserIds);
                // The one-element array lets the lambda read the status. When a cover still has to
                // be updated, the tickets stay TO_BE_SUBMIT instead of locked.
                Integer[] ticketCheckStatus ={BillCheckStatusEnum.BENN_LOCKED.getCode()};
                if(isCover){//需更新封面时单证状态为待提交
                    ticketCheckStatus[0] = BillCheckStatusEnum.TO_BE_SUBMIT.getCode();
                }
                //修改影像为已提交
                billImageTicketService.updateImageCommit(paramMap, null,null, null,commitTime );
                //修改其它单证数据成提交
                commitList.forEach(r->{
                    Map<String,Object> updateTicket = Maps.newHashMap();
                    String billCode = "";
                    String billEntityCode = "";
                    if(null != billCodeMap && ValidatorUtil.isNotEmpty(billCodeMap.get(r.getImageId()))){
                        billCode = billCodeMap.get(r.getImageId()).getBillCode();
                        billEntityCode = billCodeMap.get(r.getImageId()).getBillEntityCode();
                    }
                    ticketService.setTicketCommit(updateTicket,ticketCheckStatus[0],null, null,commitTime,billCode,billEntityCode);
                    int count = ticketService.updateTicketByParam(r.getId(), "ticket", updateTicket);
                    if(count == 0){
                        logger.info("扫描岗提交正常发票下发更新单证数据失败,单证父ID:{},参数:{}", r.getId(),JSONObject.toJSONString(updateTicket));
                    }
                });
                // The sync message is sent only when no cover update is needed.
                if(!isCover){//不需更新封面时发送同步消息
                    paramMap.put("tenantId",billEntity.getTenantId());
                    paramMap.put("billCode",billEntity.getBillCode());
                    paramMap.put("pageCode", pageCode);
                    paramMap.put("isCover",isCover);
                    rabbitmqUtils.sendByDirectExchange("syncImageUploadInfoQueue", paramMap);
                }
            }
        }
    }

    /**
     * Converts the bean's bill DTO on the calling thread. The cover is saved on imageThreadPool
     * without waiting, and the future is not kept, so the caller neither waits for nor sees the
     * result of the save.
     */
    public void saveInvoiceListImage(BillTicketBean bean, Long tenantId, Long userId, String userName, String tenantCode){
        BaseBillEntity billEntity = BeanUtils.convertObject(bean.getBaseBillDTO(), BaseBillEntity.class);
        CompletableFuture.runAsync(()-> {
            // The tenant, user id, display name and tenant code are put into the context on the
            // pool thread before saveInvoiceCover runs; tenantId must be non-null for toString.
            contextService.set(ContextKeys.StringKeys.TENANTID_KEY, tenantId.toString());
            contextService.set(ContextKeys.LongKeys.ID,userId);
            contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, userName);
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
            billImageTicketService.saveInvoiceCover(billEntity.getTenantId(), billEntity.getBillCode(), billEntity.getSerialNumber(), billEntity, bean.getTicketList(),"单据提交自动生成");
        }, imageThreadPool);
    }

}
