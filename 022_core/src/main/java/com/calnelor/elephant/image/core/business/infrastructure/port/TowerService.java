package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerFileTranFormRequest;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerFileTranFormResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.TowerResponse;
import com.calnelor.elephant.image.core.business.infrastructure.domain.tower.WhitelistKeyWordTypeEnum;

import java.util.List;

public interface TowerService {

    /**
     * 文件类型转换
     *
     * @param tenantId     租户
     * @param businessType 租户类型
     * @param companyId    公司id
     * @param fileType     单证分类
     * @param request
     * @return
     */
    TowerResponse<TowerFileTranFormResponse> sendFileTranForm(Long tenantId, int businessType, Long companyId, int fileType, TowerFileTranFormRequest request);

    /**
     * 获取文件任务结果
     *
     * @param tenantId 租户id
     * @param taskId   任务id
     * @return
     */
    TowerResponse<TowerFileTranFormResponse> selectResult(Long tenantId, String taskId);

    /**
     * 获取白名单内容
     *
     * @param whitelistKeyWordType
     * @param tenantId
     * @param groupCode
     * @param companyCode
     * @param cacheKey
     * @return
     */
    List<String> getWhitelistKeyWords(WhitelistKeyWordTypeEnum whitelistKeyWordType, Long tenantId, String groupCode, String companyCode, String cacheKey);
}
