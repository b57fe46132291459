/*
 * Commits a batch of bills by code for one tenant, bill by bill, and returns counts plus a
 * newline-separated message listing each rejected bill. commitBill loads each bill, checks its
 * status against the tenant's BillCommitConfig, then runs checkCommitCond and checkCommitExce,
 * which each stop at the first failed condition and return a (passed, message) pair. A bill that
 * passes goes through updateCommitStatus, which writes the bill, the compare bill, sub-images and
 * sub-tickets, writes business logs and may send RabbitMQ sync messages. After that, commitBill
 * publishes a BillDataStatusChangeEvent for the bill.
 */
package com.calnelor.elephant.image.core.facade.application.calculate.commit;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.image.ImageReturnStatusEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.event.BillDataStatusChangeEvent;
import com.calnelor.elephant.image.core.business.application.collect.bill.service.BillService;
import com.calnelor.elephant.image.core.business.application.collect.image.service.ImageService;
import com.calnelor.elephant.image.core.business.application.collect.ticket.service.TicketService;
import com.calnelor.elephant.image.core.business.application.config.common.domain.BillCommitConfig;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.image.core.business.config.queue.MQUtils;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.imagefile.ImageFileService;
import com.calnelor.elephant.image.core.facade.dto.commit.BillCommitDto;
import com.calnelor.elephant.image.core.facade.dto.commit.BillCommitResponseDto;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.util.BusinessLogMqUtils;
import com.calnelor.general.utils.lang.SystemClock;
import com.calnelor.imagesaas.dict.BackStatus;
import com.calnelor.imagesaas.dict.BillDataStatus;
import com.calnelor.imagesaas.dict.CalculateStatus;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.entity.Ticket;
import com.calnelor.imagesaas.metadata.EntityMeta;

import io.vavr.Tuple2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class BillCommitFacadeImpl implements BillCommitFacade {

    private static final Logger log = LoggerFactory.getLogger(com.calnelor.elephant.image.core.facade.application.calculate.commit.BillCommitFacadeImpl.class);

    /**
     * Supplies the per-tenant BillCommitConfig, which commitBill reads once and then passes to
     * every check and update for the whole batch.
     */
    private final DictionaryService dictionaryService;

    protected final ImageService imageService;

    protected final TicketService ticketService;

    protected final BillService billService;

    /**
     * Sends the "syncBillTicket" and "syncTicket" direct-exchange messages once a commit is
     * written, if the config enables them.
     */
    protected final MQUtils rabbitmqUtils;

    protected final ImageFileService imageFileService;

    /**
     * Generic update by entity code and id, used here to write bills, compare bills and images.
     */
    private final PlainEntityServiceWrapper plainEntityServiceWrapper;

    /**
     * Writes bill and ticket status-change logs, recording the status before the commit and the
     * status after it.
     */
    private final BusinessLogMqUtils businessLogMqUtils;

    private final ConfigSettingsService configSettingsService;

    private final CompareBaseBillService compareBaseBillService;

    /**
     * Publishes the Spring event that tells listeners a committed bill's data status has changed.
     */
    private final ApplicationEventPublisher eventPublisher;

    @Override
    public BillCommitResponseDto commitBill(BillCommitDto commitDto) {
        //基础参数校验
        if (ValidatorUtil.isEmpty(commitDto.getBillCodeList())) {
            // An empty code list returns a response with no fields set, without reading the
            // config.
            return BillCommitResponseDto.builder().build();
        }
        //待提交校验、待提交不满足条件信息维护、满足条件更新状态
        StringBuffer message = new StringBuffer();
        // The config is read once, before the loop, so every bill in the batch is judged against
        // the same settings.
        BillCommitConfig commitConfig = dictionaryService.getBillCommitConfig(commitDto.getTenantId());
        //选中数、校验未通过数、成功数
        Integer[] count = new Integer[]{commitDto.getBillCodeList().size(),0,0};
        // Each bill is handled on its own, and return only skips to the next code. A rejection
        // therefore never stops the rest of the batch, and bills committed earlier stay committed.
        commitDto.getBillCodeList().forEach(billCode -> {
            //根据单据号获取单据信息
            Map<String, Object> billMap = billService.selectBillMapByCode(commitDto.getTenantId(), billCode, commitDto.getBillEntityCode());
            // A code that matches no bill is reported and counted as a validation failure.
            if (ValidatorUtil.isEmpty(billMap)) {
                message.append("未查询到该单据号:").append(billCode).append("\n");
                count[1]++;
                return;
            }
            BaseBill baseBill= BaseBill.fromOQSMap(billMap);
            //判断当前单据状态是否允许提交
            if (!commitConfig.getCanStatus().contains(baseBill.getBillDataStatus())) {
                String remark=commitConfig.getCanStatusRemark().stream().collect(Collectors.joining("、"));
                message.append(billCode).append("非").append(remark).append("状态不可提交").append("\n");
                count[1]++;
                return;
            }
            //校验计算完成、文件不能再转换、下属影像未计算完成、空提交、单证未计算完成
            Tuple2<Boolean,String> checkMessage = checkCommitCond(commitDto, billCode, baseBill, commitConfig);
            // A failed commit condition adds the returned message and increments count[1].
            if(!checkMessage._1){
                message.append(checkMessage._2).append("\n");
                count[1]++;
                return;
            }
            //校验异常与预警
            checkMessage =checkCommitExce(billCode,baseBill,commitConfig);
            // Exception and warning rejections add a message but do not increment count[1]. They
            // still count toward failedCount, because that value is selected minus successful.
            if(!checkMessage._1){
                message.append(checkMessage._2).append("\n");
                return;
            }
            //更新单据及依赖数据状态
            count[2]++;
            // The bill passed in still holds the status read before this commit.
            // updateCommitStatus relies on that old value to decide whether to skip the status
            // write and whether to reset images.
            updateCommitStatus(baseBill,commitConfig,commitDto);

            // 触发单据数据状态变更事件
            billMap.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), commitConfig.getBillCommitStatus());
            eventPublisher
                    .publishEvent(BillDataStatusChangeEvent.builder().bill(billMap).userId(commitDto.getUserId()).userName(commitDto.getUserName()).build());
        });
        // Worked example: 5 codes with 1 not found, 1 blocked by a warning and 3 committed give
        // selectedCount 5, calculateCount 1, successfulCount 3 and failedCount 2.
        return BillCommitResponseDto.builder()
                .selectedCount(count[0])
                .calculateCount(count[1])
                .successfulCount(count[2])
                .failedCount(count[0]-count[2])
                .message(message.toString()).build();
    }

    /**
     * Checks run in a fixed order: bill calculation finished, no files still being converted, no
     * sub-images still being recognized, the empty-commit rule, then no sub-tickets still being
     * calculated. The first check that fails returns false with a message naming the bill, and if
     * all pass it returns true with an empty message.
     */
    @Override
    public Tuple2<Boolean,String> checkCommitCond(BillCommitDto commitDto, String billCode, BaseBill baseBill,
                                                    BillCommitConfig commitConfig) {
        // The bill must have the CalculateStatus._1 code. Any other value, including null, fails.
        if(!CalculateStatus._1.getCode().equals(baseBill.getCalculateStatus())){
            log.info("billCode:{}未完成计算", billCode);
            return new Tuple2<>(false,billCode+ "未完成计算");
        }
        Integer noFinishTransformCount=imageFileService.noFinishTransformCount(commitDto.getTenantId(),billCode);
        if(noFinishTransformCount>0){
            log.info("billCode:{}下的影像文件未完成转换",billCode);
            return new Tuple2<>(false,billCode+ "单据下文件正在转换中，暂时无法进行单据状态的变更，请稍后再操作");
        }
        Integer noFinishRecCount=imageService.noFinishRecImageCount(commitDto.getTenantId(),billCode,commitDto.getImageEntityCode());
        if(noFinishRecCount>0){
            log.info("billCode:{}下的影像未完成计算",billCode);
            return new Tuple2<>(false,billCode+ "下的影像未完成计算");
        }
        //空提交校验
        if(Integer.valueOf(YesNo._0.getCode()).equals(commitConfig.getEmptyCommitEnable())&&baseBill.getTicketCount()<=0){
            log.info("billCode:{}下无单证数据",billCode);
            return new Tuple2<>(false,billCode+ "下无单证数据");
        }
        Integer noFinishCalculateTicket = ticketService.noFinishCalculateTicket(commitDto.getTenantId(),billCode,commitDto.getTicketEntityCode());
        if(noFinishCalculateTicket>0){
            log.info("billCode:{}下的单证未完成计算",billCode);
            return new Tuple2<>(false,billCode+ "下的单证未完成计算");
        }
        return new Tuple2<>(true,"");
    }

    /**
     * Decides whether exceptions or warnings on the bill block the commit. Each kind is checked
     * only when its config setting equals the YesNo._0 code.
     */
    @Override
    public Tuple2<Boolean,String> checkCommitExce(String billCode, BaseBill baseBill,
                                                    BillCommitConfig commitConfig) {
        //异常
        if(Integer.valueOf(YesNo._0.getCode()).equals(commitConfig.getExceCommitEnable())
                &&(YesNo._1.getCode().equals(baseBill.getIsException())
                ||(ValidatorUtil.isNotEmpty(baseBill.getExceptionCount()) && baseBill.getExceptionCount()>0))){
            // A bill with an exception passes only if both repeatCommitEnable equals the YesNo._1
            // code and the bill's ticket exception is exactly "repeat_check". Otherwise it fails
            // with the same message.
            if(!Integer.valueOf(YesNo._1.getCode()).equals(commitConfig.getRepeatCommitEnable())){
                log.info("billCode:{}存在异常",billCode);
                return new Tuple2<>(false,billCode+ "存在异常");
            }
            if(!"repeat_check".equals(baseBill.getTicketException())){
                log.info("billCode:{}存在异常",billCode);
                return new Tuple2<>(false,billCode+ "存在异常");
            }

        }
        //预警
        if(Integer.valueOf(YesNo._0.getCode()).equals(commitConfig.getWarnCommitEnable())
                &&(ValidatorUtil.isNotEmpty(baseBill.getWarningCount()) && baseBill.getWarningCount()>0)){
            log.info("billCode:{}存在预警",billCode);
            return new Tuple2<>(false,billCode+ "存在预警");
        }
        return new Tuple2<>(true,"");
    }

    /**
     * Writes everything a commit changes, in this order: bill status, log and compare bill, then
     * the commit remark, image return reset, ticket reset and logs, and finally the sync messages.
     */
    private void updateCommitStatus(BaseBill baseBill, BillCommitConfig commitConfig,BillCommitDto commitDto) {
        // A bill already at the BillDataStatus._6 code keeps its status and gets no bill log or
        // compare-bill update. The remark, image, ticket and message steps below still run.
        if(!BillDataStatus._6.getCode().equals(baseBill.getBillDataStatus())){
            //1、更新单据状态
            updateBill(commitDto, baseBill.getId(), commitConfig.getBillCommitStatus());
            // The old status is logged as an Integer only when it is non-empty and parses as an
            // integer, and otherwise as null. Type 1 logs the action as "无需退回" and any other type
            // as "提交".
            businessLogMqUtils.addBillLog(commitDto.getTenantId(),baseBill.getId(),
                    baseBill.getBillCode(),
                    ValidatorUtil.isNotEmpty(baseBill.getBillDataStatus())&&ValidatorUtil.isInteger(baseBill.getBillDataStatus())?
                            Integer.parseInt(baseBill.getBillDataStatus()):null,
                    commitConfig.getBillCommitStatus(),
                    (commitDto.getType()!=null&&commitDto.getType()==1)?"无需退回":"提交",commitDto.getBackRemark());
            //2、更新比对单据
            updateCompareBill(commitDto.getTenantId(),baseBill.getBillCode(),commitConfig.getBillCommitStatus());
        }
        //3、更新单据
        JSONObject updateBill=new JSONObject();
        // A blank commit remark is not written, so an existing remark stays as it is.
        if (StringUtils.isNotBlank(commitDto.getCommitRemark())){
            updateBill.put(EntityMeta.BaseBill.COMMIT_REMARK.code(),commitDto.getCommitRemark());
        }
        if(!updateBill.isEmpty()){
            plainEntityServiceWrapper.updateById(commitDto.getBillEntityCode(),baseBill.getId(),updateBill);
        }
        //4、更新下级影像状态
        updateBackImage(baseBill.getTenantId(),baseBill, commitDto.getImageEntityCode());
        //5、更新下级单证状态
        List<Ticket> ticketList = ticketService.selectBaseTicketByBillCode(baseBill.getTenantId(), baseBill.getBillCode(),commitDto.getTicketEntityCode());
        if(ValidatorUtil.isNotEmpty(ticketList)){
            // One shared map is applied to every ticket. It sets the ext status, clears all back
            // fields to zero or empty, and sets the commit status only when the config defines
            // one.
            Map<String,Object> ticketUpdate= Maps.newHashMap();
            ticketUpdate.put(EntityMeta.Ticket.TICKET_STATUS.code(),commitConfig.getExtStatus());
            ticketUpdate.put(EntityMeta.Ticket.BACK_STATUS.code(), BackStatus._0.getCode());
            ticketUpdate.put(EntityMeta.Ticket.BACK_REASON.code(), 0);
            ticketUpdate.put(EntityMeta.Ticket.BACK_TYPE.code(), 0);
            ticketUpdate.put(EntityMeta.Ticket.BACK_REMARK.code(), "");
            ticketUpdate.put(EntityMeta.Ticket.BACK_TIME.code(), 0L);
            if(ValidatorUtil.isNotEmpty(commitConfig.getTicketCommitStatus())){
                ticketUpdate.put(EntityMeta.Ticket.COMMIT_STATUS.code(),commitConfig.getTicketCommitStatus());
            }
            ticketList.forEach(item->{
                ticketService.updateTicketByParam(item.getId(), commitDto.getTicketEntityCode(),ticketUpdate);
                if(ValidatorUtil.isNotEmpty(commitConfig.getTicketCommitStatus())) {
                    // Tickets are logged by their image id, with the old commit status taken from
                    // the list loaded before the update.
                    businessLogMqUtils.addTicketLog(baseBill.getTenantId(),item.getImageId(),
                            item.getBackStatus(),
                            ValidatorUtil.isNotEmpty(item.getCommitStatus())&&ValidatorUtil.isInteger(item.getCommitStatus())?
                                    Integer.parseInt(item.getCommitStatus()):null,
                            commitConfig.getTicketCommitStatus(),
                            (commitDto.getType()!=null&&commitDto.getType()==1)?"无需退回":"提交",commitDto.getBackRemark());
                }
            });
        }
        //6、发送消息
        if(Integer.valueOf(YesNo._1.getCode()).equals(commitConfig.getSendEnable())){
            // The bill sync message carries the tenant, bill code and bill type, and the tenant
            // code goes in a header rather than in the body.
            Map<String,Object> pushMap=Maps.newHashMap();
            pushMap.put("source", "单据提交");
            pushMap.put("tenantId", baseBill.getTenantId());
            pushMap.put("billCode",baseBill.getBillCode());
            pushMap.put("billTypeCode", baseBill.getBillTypeCode());
            Map<String, Object> headers=new HashMap<>();
            headers.put("tenantCode",baseBill.getTenantCode());
            rabbitmqUtils.sendByDirectExchange("syncBillTicket",pushMap,headers);
        }
        // One "syncTicket" message is sent per ticket, and only if tickets exist and
        // sendTicketEnable equals the YesNo._1 code.
        if(Integer.valueOf(YesNo._1.getCode()).equals(commitConfig.getSendTicketEnable())&& ValidatorUtil.isNotEmpty(ticketList)){
            ticketList.forEach(item->{
                Map<String,Object> objectMap=Maps.newHashMap();
                objectMap.put("tenantId",item.getTenantId());
                objectMap.put("imageId",item.getImageId());
                Map<String, Object> headers=new HashMap<>();
                headers.put("tenantCode",item.getTenantCode());
                rabbitmqUtils.sendByDirectExchange("syncTicket",objectMap,headers);
            });

        }
    }

    /**
     * Sets the new data status and clears the back type, reason and remark. The same timestamp is
     * written to both the data-status time and the commit time.
     */
    private void updateBill(BillCommitDto commitDto,Long billId, Integer billDataStatus) {
        JSONObject updateBill=new JSONObject();
        Long current = SystemClock.now();
        updateBill.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(),billDataStatus);
        updateBill.put(EntityMeta.BaseBill.BILL_DATA_TIME.code(),current);
        updateBill.put(EntityMeta.BaseBill.BACK_TYPE.code(),0);
        updateBill.put(EntityMeta.BaseBill.BACK_REASON.code(),0);
        updateBill.put(EntityMeta.BaseBill.BACK_REMARK.code(),"");
        updateBill.put(EntityMeta.BaseBill.COMMIT_USER_ID.code(),commitDto.getUserId());
        updateBill.put(EntityMeta.BaseBill.COMMIT_USER_NAME.code(),commitDto.getUserName());
        updateBill.put(EntityMeta.BaseBill.COMMIT_TIME.code(),current);
        // For type 1 with a non-empty back remark, the back remark passed in replaces the empty
        // one set above.
        if(ValidatorUtil.isNotEmpty(commitDto.getType())&&Integer.valueOf(1).equals(commitDto.getType())&&ValidatorUtil.isNotEmpty(commitDto.getBackRemark())){
            updateBill.put(EntityMeta.BaseBill.BACK_REMARK.code(),commitDto.getBackRemark());
        }
        plainEntityServiceWrapper.updateById(commitDto.getBillEntityCode(),billId,updateBill);
    }

    /**
     * Mirrors the new status into the compare copy of the bill, if there is one, as its main bill
     * data status.
     */
    @Override
    public void updateCompareBill(Long tenantId, String billCode, Integer billDataStatus) {
        BaseBillEntity compareBill = compareBaseBillService.selectBaseBillByCode(tenantId, billCode);
        // A bill with no compare copy is skipped without error.
        if(compareBill==null){
            return;
        }
        JSONObject updateBill=new JSONObject();
        updateBill.put(EntityMeta.BaseBill.MAIN_BILL_DATA_STATUS.code(),billDataStatus);
        // The compare bill's own bill type code is used as the entity code for the update.
        plainEntityServiceWrapper.updateById(compareBill.getBillTypeCode(),compareBill.getId(),updateBill);
    }


    //单据处于 BillDataStatus._4 时，重置下级影像的退回状态
    public void updateBackImage(Long tenantId,BaseBill bill,String imageEntityCode) {
        // Returns without doing anything unless the bill's status equals the BillDataStatus._4
        // code.
        if(!BillDataStatus._4.getCode().equals(bill.getBillDataStatus())){
            return;
        }
        //查询影像数据
        List<Image> imageList = imageService.selectImageByBillCode(tenantId, Arrays.asList(bill.getBillCode()),imageEntityCode);
        if(ValidatorUtil.isEmpty(imageList)){
            return;
        }
        imageList.forEach(r->{
            // Only images whose return status is non-empty and differs from the NO_BACK code need
            // a write. The code is converted to a string because the image's return status is held
            // as a string.
            if(!ValidatorUtil.isEmpty(r.getReturnStatus())&& !ImageReturnStatusEnum.NO_BACK.getCode().toString().equals(r.getReturnStatus())){
                JSONObject update = new JSONObject();
                // Resets the return status to NO_BACK and clears the reason, type and remark, with
                // one update per image.
                update.put(EntityMeta.Image.RETURN_STATUS.code(), ImageReturnStatusEnum.NO_BACK.getCode());
                update.put(EntityMeta.Image.RETURN_REASON.code(), 0);
                update.put(EntityMeta.Image.RETURN_TYPE.code(), 0);
                update.put(EntityMeta.Image.RETURN_REMARK.code(), "");
                plainEntityServiceWrapper.updateById(imageEntityCode,r.getId(),update);
            }
        });

    }

    public BillCommitFacadeImpl(DictionaryService dictionaryService, ImageService imageService,
                                TicketService ticketService,
                                BillService billService,
                                MQUtils rabbitmqUtils, ImageFileService imageFileService,
                                PlainEntityServiceWrapper plainEntityServiceWrapper,
                                BusinessLogMqUtils businessLogMqUtils,
                                ConfigSettingsService configSettingsService,
                                CompareBaseBillService compareBaseBillService,
                                ApplicationEventPublisher eventPublisher) {
        this.dictionaryService = dictionaryService;
        this.imageService = imageService;
        this.ticketService = ticketService;
        this.billService = billService;
        this.rabbitmqUtils = rabbitmqUtils;
        this.imageFileService = imageFileService;
        this.plainEntityServiceWrapper = plainEntityServiceWrapper;
        this.businessLogMqUtils = businessLogMqUtils;
        this.configSettingsService = configSettingsService;
        this.compareBaseBillService = compareBaseBillService;
        this.eventPublisher = eventPublisher;
    }
}
