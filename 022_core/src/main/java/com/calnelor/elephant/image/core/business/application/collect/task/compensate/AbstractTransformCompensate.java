/*
 * Fetches the finished result of a conversion task for the transform compensators and turns it
 * into the message body they publish. The task id picks the backend: an all-digit id goes to the
 * tower service, and any other id goes to the melete service. Subclasses call result and send its
 * return value to a queue, so a failed lookup surfaces as an ElephantException before anything is
 * sent.
 */
package com.calnelor.elephant.image.core.business.application.collect.task.compensate;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.image.core.business.application.collect.task.TaskCompensate;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerFileTranFormResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.MeleteService;
import com.calnelor.elephant.image.core.business.infrastructure.port.TowerService;
import com.calnelor.elephant.image.core.repository.model.TaskQueueEntity;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractTransformCompensate implements TaskCompensate {

    @Autowired
    private MeleteService meleteService;

    @Autowired
    private TowerService towerService;

    /**
     * Returns the payload string, or null when the melete service succeeds with a null result; the
     * tower branch serialises its result object after tagging it.
     */
    public String result(TaskQueueEntity taskQueueEntity) {
        String ocrResult = null;
        // purely numeric task ids are looked up at the tower service
        if(taskQueueEntity.getTaskId().matches("^[0-9]+$")){
            TowerResponse<TowerFileTranFormResponse> towerResponse = towerService.selectResult(taskQueueEntity.getTenantId(),taskQueueEntity.getTaskId());
            if(!towerResponse.isSuccess()){
                throw new ElephantException("获取转换结果失败，message:{}",towerResponse.getMessage());
            }
            // The tower result is stamped with the task id and, turned into text with
            // String.valueOf, the target id before serialising, so the published JSON carries them
            // as convertId and fcsCustomData.
            towerResponse.getResult().setConvertId(taskQueueEntity.getTaskId());
            towerResponse.getResult().setFcsCustomData(String.valueOf(taskQueueEntity.getTargetId()));
            ocrResult = JSONObject.toJSONString(towerResponse.getResult());
        }else{
            MeleteResponse meleteResponse = meleteService.selectResult(taskQueueEntity.getTenantId(),taskQueueEntity.getTaskId());
            if(!meleteResponse.isSuccess()){
                throw new ElephantException("获取识别结果失败，message:{}",meleteResponse.getMessage());
            }
            Object meleteResult = meleteResponse.getResult();
            if(meleteResult instanceof String){
                // A string result is published as is, without serialising it.
                ocrResult = (String) meleteResult;
            }else if(meleteResult != null){
                // Example: a map result serialises as {"a":1} and is published as "a":1.
                ocrResult = JSONObject.toJSONString(meleteResult);
                // Strips the first and last characters of the serialised result. A result that
                // serialises to fewer than two characters would make this throw.
                ocrResult = ocrResult.substring(1, ocrResult.length()-1);
            }
        }
        return ocrResult;
    }
}
