/*
 * Fetches the page business-object settings for a tenant and page code from the Ultraman PFCP
 * client and keeps them in Redis as a JSON array for ten minutes. A cached string is parsed back
 * into UltPageBoItem objects without calling the client. On a miss the client is called with 0 as
 * its first argument, the same value used to build the key, and only a non-empty result is cached.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.image.core.business.consts.RedisKey;
import com.calnelor.elephant.image.core.business.infrastructure.feign.UltramanPfcpClient;
import com.calnelor.elephant.image.core.business.infrastructure.port.UltramanPfcpService;
import com.calnelor.general.utils.json.JsonUtil;
import com.calnelor.ultraman.metadata.domain.vo.dto.Response;
import com.calnelor.ultraman.metadata.domain.vo.dto.UltPageBoItem;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * ultraman pfcp server
 */
@Component
@AllArgsConstructor
public class UltramanPfcpServiceImpl implements UltramanPfcpService {

   private static final Logger log = LoggerFactory.getLogger(UltramanPfcpServiceImpl.class);

   private final RedisUtils redisUtils;

   private final UltramanPfcpClient ultramanPfcpClient;

   /**
    * 查询Ultraman平台的信息
    *
    * @param tenantCode 租户编号
    * @param pageCode   页面编号
    * @return List<UltPageBoItem>
    */
   @Override
   public List<UltPageBoItem> getUltPageBoItemList(String tenantCode, String pageCode) {
      // A blank page code falls back to the SCAN page code, and that fallback is also used in the
      // cache key and in the remote call.
      String tempCode = StringHelp.safeIsEmpty(pageCode) ? PageCodeEnum.SCAN.getCode() : pageCode;
      String key = RedisKey.getUltPageKey(0L, tenantCode, tempCode);
      final Object cacheValue = redisUtils.get(key);
      if (Objects.nonNull(cacheValue)) {
         return JSONArray.parseArray(cacheValue.toString(), UltPageBoItem.class);
      }
      List<UltPageBoItem> ultPageBoItems = Collections.emptyList();
      try {
         final Response<List<UltPageBoItem>> response =
             ultramanPfcpClient.pageBoSettings(0L, tenantCode, tempCode);
         // The full response is serialized and logged only when debug logging is enabled for this
         // class.
         if (log.isDebugEnabled()) {
            log.info("getUltPageBoItemList result,tenantCode:{},pageCode:{},tempCode:{},response:{}",
                    tenantCode, pageCode, tempCode, JsonUtil.toJsonString(response));
         }
         ultPageBoItems = response.getResult();
         // A null or empty item list comes back as an empty list and is not cached, so the next
         // call asks the client again.
         if (CollectionUtils.isEmpty(ultPageBoItems)) {
            log.info("getUltPageBoItemList result,tenantCode:{},pageCode:{},tempCode:{},response items is empty",
                tenantCode, pageCode, tempCode);
            return Collections.emptyList();
         }

         // 缓存阀值时间是10分钟
         redisUtils.set(key, JSONObject.toJSONString(ultPageBoItems), 60 * 10L);

      } catch (Exception e) {
         // Errors are only logged. The caller gets the empty list if the client call failed, or
         // the fetched items if only the cache write failed.
         log.error("getUltPageBoItemList error", e);
      }
      return ultPageBoItems;
   }

}
