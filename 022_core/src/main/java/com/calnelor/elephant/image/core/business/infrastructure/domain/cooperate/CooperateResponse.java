package com.calnelor.elephant.image.core.business.infrastructure.domain.cooperate;

import java.util.List;
import java.util.Map;
import lombok.Data;

/** Answer of the cooperation centre: code "1" is success, result the cooperation relations found. */
@Data
public class CooperateResponse {
    private String code;
    private String message;
    /**
     * There is no typed model here: each relation is a raw map, so whoever reads it checks the key
     * names and value types. This answer has no isSuccess, so callers compare code with "1"
     * themselves.
     */
    private List<Map<String, Object>> result;
}
