/*
 * Consumes save-image messages from a RabbitMQ queue and saves the images they carry as the
 * sending user. Message headers give an optional batch number and the user as JSON. The user's
 * tenant id, tenant code, id and name go into the shared context before any service call and are
 * cleared in a finally block whatever the outcome. When a batch number is present, the batch task
 * gets status 1 before the body is read. The body holds the images plus the main-bill and bill
 * maps, and a switch chooses between the new and old save routines.
 */
package com.calnelor.elephant.image.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.rabbitmq.client.Channel;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.rabbitmq.BaseRabbitmqListener;
import com.calnelor.elephant.image.common.CompareScanCommonService;
import com.calnelor.elephant.image.config.SwitchProperties;
import com.calnelor.elephant.image.core.business.application.collect.batch.service.BatchService;
import com.calnelor.elephant.image.core.business.util.LogUtil;
import com.calnelor.elephant.image.core.repository.model.BatchTaskEntity;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.imagesaas.entity.BaseBill;
import com.calnelor.imagesaas.entity.Image;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.MapUtils;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.Exchange;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.QueueBinding;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class CompareSaveImageSyncListener extends BaseRabbitmqListener{

    private final ContextService contextService;

    private final BatchService batchService;


    private final CompareScanCommonService scanCommonService;


    private final SwitchProperties switchProperties;

    /**
     * The queue is bound to the direct exchange with a routing key equal to the queue's own name.
     */
    @RabbitListener(bindings = @QueueBinding(value = @Queue("image_compareSaveImageQueue_v2")
            , exchange = @Exchange("directExchange")
            , key = "image_compareSaveImageQueue_v2"))
    public void onMessage(Message message, Channel channel) throws Exception {
        // An absent header gives null here, which skips the batch status update below.
        Long batchNo = MapUtils.getLong(message.getMessageProperties().getHeaders(), "batchNo");
        Object userInfo = message.getMessageProperties().getHeaders().get("userInfo") ;
        UserDto userDto = JSON.parseObject(StringHelp.safeToString(userInfo), UserDto.class);
        try{
            // The context is filled before any service call below, and the tenant id is stored as
            // a string.
            contextService.set(ContextKeys.StringKeys.TENANTID_KEY, String.valueOf(userDto.getTenantId()));
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, userDto.getTenantCode());
            contextService.set(ContextKeys.LongKeys.ID, (userDto.getId()));
            contextService.set(ContextKeys.StringKeys.USER_DISPLAYNAME, userDto.getUsername());
            if(batchNo != null){
                LogUtil.attachFlowBatchNo(batchNo.toString());
                //更新单据批次状态
                BatchTaskEntity entity = new BatchTaskEntity();
                entity.setId(batchNo);
                entity.setUpdateTime(new Date());
                // This update is issued before the body is parsed or any image is saved, so a
                // later failure in those steps does not skip it.
                entity.setBatchStatus(1);
                batchService.update(entity);
            }
            JSONObject json = JSON.parseObject(new String(message.getBody()));
            // The body keys are mainBillMap, images and billMap; billMap is read on both paths
            // even though only the new save routine takes it.
            Map<String, BaseBill> mainBillMap = json.getObject("mainBillMap", new TypeReference<Map<String, BaseBill>>() {});
            List<Image> images = json.getObject("images", new TypeReference<List<Image>>() {});
            Map<String, BaseBill> billMap = json.getObject("billMap", new TypeReference<Map<String, BaseBill>>() {});
            //新版保存影像开关
            if(switchProperties.isNewCompareSaveImage()){
                //保存影像
                scanCommonService.newSaveImage(images, mainBillMap, billMap, userDto.getId());
            } else{
                //保存影像
                scanCommonService.saveImage(images, mainBillMap, userDto.getId());
            }

        }catch (Exception e){
            log.error("收单混扫/上传异常",e);
            // The failure is logged and then rethrown wrapped, so it reaches the listener caller
            // instead of being swallowed.
            throw new ElephantException(e);
        }finally {
            // Clearing here keeps this message's user and tenant values from staying in the
            // context after the call returns or throws.
            contextService.clear();
        }

    }
}
