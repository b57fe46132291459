package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.AccountReceiveData;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import io.vavr.Tuple2;
import io.vavr.Tuple3;

import java.util.List;
import java.util.Map;

/**
 * 收单相关
 */
public interface ReceiveService {
    /**
     * <p>
     * 通用收单选项
     * </p>
     * @param list1
     * @param certificationEnum
     * @return java.util.List<com.calnelor.elephant.basecommon.process.response.CommonResponse<com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse>>
     */
    List<CommonResponse<ReceiveResponse>> dealReceive(List<Tuple3<Map<String, Object>,Tuple2<EntityEnum,
            List<Map<String, Object>>>, List<ArchiveFileEntity>>> list1, EntityEnum certificationEnum);

    /**
     * <p>
     * 保存和更新账户档案信息
     * </p>
     * @param data
     */
    void saveAndUpdate(AccountReceiveData data);


    /**
     * <p>
     * 创建收单信息
     * </p>
     * @param tuple
     * @param entityEnum
     * @return java.lang.Long
     */
    @OqsTransactional
    Long create(Tuple3<Map<String, Object>, Tuple2<EntityEnum, List<Map<String, Object>>>, List<ArchiveFileEntity>> tuple, EntityEnum entityEnum);


    /**
     * <p>
     * 根据档案类型主档数据更新档案主档和明细数据
     * </p>
     * @param primaryAndDetail
     * @param entityEnum 档案类型
     * @param id 档案id
     */
    @OqsTransactional
    void update(Tuple3<Map<String, Object>,Tuple2<EntityEnum,
            List<Map<String, Object>>>, List<ArchiveFileEntity>> primaryAndDetail, EntityEnum entityEnum, Long id);

    /**
     * createNoDetails:(通用收单).
     *
     * @param list1
     * @param entityEnum
     * @return List<CommonResponse<ReceiveResponse>>
     */
    List<CommonResponse<ReceiveResponse>> createNoDetails(List<Tuple2<Map<String, Object>,  List<ArchiveFileEntity>>> list1, EntityEnum entityEnum);

    /**
     * 记录信息
     *
     * @param typeEnum
     * @param primary
     * @param response
     * @return
     */
    Map<String,Object> receiveUpdatePrimary(ArchivesTypeEnum typeEnum,Map<String,Object> primary,ReceiveResponse response);

    /**
     * 查询账户是否加锁
     *
     * @param archivesTypeEnum 档案类型
     * @param jsonObject 数据对象
     *
     */
    void checkLockStatus(ArchivesTypeEnum archivesTypeEnum, Map<String,Object> jsonObject);
}
