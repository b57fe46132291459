/*
 * A port that returns the list of page BO item settings for a tenant code and a source string.
 */
package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.ultraman.metadata.domain.vo.dto.UltPageBoItem;

import java.util.List;

/**
 * 调pfcp接口服务
 */
public interface UltramanPfcpService {

    List<UltPageBoItem> getUltPageBoItemList(String tenantCode,String source);


}
