/*
 * Sends image-processing tracking events for OCR, file transformation and verification. Each
 * public method turns its record into a map through a fastjson round trip and hands it to track,
 * which prefixes property names with pur_, drops nulls, adds tenant and user properties and
 * records one CollectEvent through SensorsService. Tenant details come from getTenantInfo, which
 * reads a Redis cache first, falls back to TenantService and caches the result for one day.
 */
package com.calnelor.elephant.image.core.business.infrastructure.event;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.infrastructure.domain.sensor.FileTransformSensorRecord;
import com.calnelor.elephant.image.core.business.infrastructure.domain.sensor.OcrSensorRecord;
import com.calnelor.elephant.image.core.business.infrastructure.domain.sensor.VerifySensorRecord;
import com.calnelor.elephant.image.core.business.infrastructure.port.TenantService;
import com.calnelor.general.core.collect.CollectEvent;
import com.calnelor.general.core.collect.SensorsService;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @desc : 影像处理事件神策埋点
 **/

@Slf4j
@Component
public class ImageSensorEvent {

    /**
     * Prepended to each record property so record fields sit under pur_ names beside the fixed
     * tenant and user properties.
     */
    private static final String PUR_PREFIX = "pur_";

    private static final String OCR_EVENT = "pur_b_image_ocr";
    private static final String FILE_TRANSFORM_EVENT = "pur_b_image_fileTransform";

    private static final String VERIFY_EVENT = "pur_b_image_verify";

    @Autowired
    private SensorsService sensorsService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private RedisUtils redisUtils;

    public void ocrEvent(OcrSensorRecord imageSensorRecord, Long tenantId, Long userId, String userName) {
        // Serialising to JSON and parsing back yields the record's properties as a plain map;
        // fastjson leaves null fields out by default, and track filters any nulls that remain.
        Map<String, Object> objectMap = (Map<String, Object>)JSONObject.parseObject(JSONObject.toJSONString(imageSensorRecord), Map.class);
        track(OCR_EVENT, objectMap, tenantId, userId, userName);
    }

    public void fileTransformEvent(FileTransformSensorRecord fileTransformSensorRecord, Long tenantId, Long userId, String userName) {
        Map<String, Object> objectMap = (Map<String, Object>)JSONObject.parseObject(JSONObject.toJSONString(fileTransformSensorRecord), Map.class);
        track(FILE_TRANSFORM_EVENT, objectMap, tenantId, userId, userName);
    }

    public void verifyEvent(VerifySensorRecord verifySensorRecord, Long tenantId, Long userId, String userName) {
        Map<String, Object> objectMap = (Map<String, Object>)JSONObject.parseObject(JSONObject.toJSONString(verifySensorRecord), Map.class);
        track(VERIFY_EVENT, objectMap, tenantId, userId, userName);
    }


    private void track(String eventName, Map<String, Object> objectMap, Long tenantId, Long userId, String userName) {
        log.info("开始神策埋点事件：{},类型：{}", eventName);
        // 属性名统一加pur_前缀，并去掉空值
        Map<String, Object> properties = objectMap.entrySet().stream().filter(r->null!=(r.getValue())).collect(Collectors.toMap(r -> PUR_PREFIX + r.getKey(), r -> r.getValue()));
        // Tenant code and name default to empty strings when the lookup returns nothing, so those
        // properties are still present in the event.
        String tenantCode = StringUtils.EMPTY;
        String tenantName = StringUtils.EMPTY;
        TenantDto tenantDto = this.getTenantInfo(tenantId);
        if(ValidatorUtil.isNotEmpty(tenantDto)){
            tenantCode=tenantDto.getTenantCode();
            tenantName=tenantDto.getTenantName();
        }
        sensorsService.record(CollectEvent.builder()
                .eventName(eventName)
                .distinctId(Optional.ofNullable(userId).map(r->userId.toString()).orElse("0"))
                .isLoginId(true)
                .addProperty("tenant_id", tenantId)
                .addProperty("tenant_code", tenantCode)
                .addProperty("tenant_name", tenantName)
                .addProperty("user_name", userName)
                .addProperty("plateform_type", "web")
                .addProperties(properties)
                .build());
        log.info("结束神策埋点事件：{},类型：{}", eventName);
    }

    /**
     * Returns null for a null tenantId or when neither cache nor service has the tenant; any
     * exception is logged and the value reached so far is returned.
     */
    private TenantDto getTenantInfo(Long tenantId){
        TenantDto tenantDto = null;
        if(null==tenantId){
            return tenantDto;
        }
        // Cache key is imagev2:imageSensorTenant:<tenantId>, e.g. imagev2:imageSensorTenant:42.
        String key = String.format("%s:%s","imagev2:imageSensorTenant",tenantId);
        try{
            tenantDto = (TenantDto)redisUtils.get(key);
            if(null==tenantDto){
                log.info("埋点redis获取租户信息为空，准备查询接口:{}",tenantId);
                // 查询租户详细信息
                tenantDto = tenantService.getTenantByTenantId(tenantId);
            }
            if(null==tenantDto){
                log.info("埋点租户信息为空:{}",tenantId);
                return null;
            }else{
                // The entry is rewritten after every successful lookup, cache hits included, so
                // each event renews the one-day expiry of 86,400 seconds.
                redisUtils.set(key,tenantDto,24 * 60 * 60L);
            }
        }catch (Exception e){
            log.error("获取租户信息失败：{}",e.getMessage());
        }
        return tenantDto;
    }

}
