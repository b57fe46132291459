/*
 * Wraps MeleteService calls. An unsuccessful response becomes an empty Optional or an empty list.
 * Successful payloads are normalised by a JSON round trip before values are read.
 */
package com.calnelor.elephant.image.core.facade.adapter.melete;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.MeleteResult;
import com.calnelor.elephant.image.core.business.infrastructure.port.MeleteService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MeleteFacadeImpl implements MeleteFacade {

    private final MeleteService meleteService;

    @Override
    public Optional<String> sendOCR(Long tenantId, MeleteRequest meleteRequest) {
        final MeleteResponse meleteResponse = meleteService.sendOCR(tenantId, meleteRequest);
        if (!meleteResponse.isSuccess()) {
            return Optional.empty();
        }

        // The JSON round trip turns the untyped result into a JSONObject. A missing taskId key
        // also yields an empty Optional.
        final JSONObject result = JSONObject.parseObject(JSONObject.toJSONString(meleteResponse.getResult()));
        if (ValidatorUtil.isEmpty(result)) {
            return Optional.empty();
        }

        return Optional.ofNullable(result.getString("taskId"));
    }

    @Override
    public Optional<MeleteResult> selectResult(Long tenantId, String taskId) {
        // The single-id lookup reuses the batch call and takes the first result, or empty when
        // none came back.
        return selectResult(tenantId, new String[] { taskId }).stream().findFirst();
    }

    @Override
    public List<MeleteResult> selectResult(Long tenantId, String[] taskIds) {
        // Each id is wrapped in double quotes and joined by Arrays.toString, so ids a and b become
        // the text ["a", "b"], a JSON array string.
        final String taskIdStr = Arrays.toString(Arrays.stream(taskIds).map(taskId -> "\"" + taskId + "\"").toArray(String[]::new));
        final MeleteResponse meleteResponse = meleteService.selectResult(tenantId, taskIdStr);
        if (!meleteResponse.isSuccess()) {
            return Collections.emptyList();
        }

        // The result payload is re-serialised and parsed as an array of MeleteResult.
        return JSONObject.parseArray(JSONObject.toJSONString(meleteResponse.getResult()), MeleteResult.class);
    }
}
