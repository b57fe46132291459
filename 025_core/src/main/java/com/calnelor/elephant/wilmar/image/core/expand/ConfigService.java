/*
 * Maps interface data for an org from an outgoing JSONObject and an image entity into a
 * JSONObject.
 */
package com.calnelor.elephant.wilmar.image.core.expand;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;

public interface ConfigService {

   JSONObject mappingInterfaceData(Long orgId, JSONObject send, ImageEntity imageEntity);
}
