package com.calnelor.elephant.archives.core.business.use.context.service;

import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowCancelResourceEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowGrantResourceEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowMaterialRecordEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowResourceEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.Archive;
import com.calnelor.elephantarchives.dict.BorrowScope;
import com.calnelor.elephantarchives.dict.ExamineStatus;
import com.calnelor.elephantarchives.entity.BorrowApplyInfo;
import com.calnelor.elephantarchives.entity.BorrowOperateLog;
import com.calnelor.elephantarchives.entity.BorrowResource;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.control.Either;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * 借阅申请接口
 * @description：BorrowService
 */
public interface BorrowService {

    /**
     * 接收借阅申请
     *
     * @param borrowApplyEntity 实体
     * @return 主键
     */
    Either<String, Long> receiveBorrowApply(BorrowApplyEntity borrowApplyEntity);

    /**
     * 按申请单号获取借阅申请单
     *
     * @param borrowApplyNo 申请单号
     * @return 已审核借阅申请单
     */
    Map<String, Object> getBorrowApply(String borrowApplyNo);

    /**
     * 按申请单号获取借阅申请单
     *
     * @param borrowApplyNo 申请单号
     * @return 借阅申请单
     */
    Map<String, Object> getBorrowApply(String borrowApplyNo, Long tenantId);

    /**
     * Looks up an application by primary key, limited to the given organisation ids. The
     * validators pass the current user's organisations here.
     */
    Map<String, Object> getBorrowApply(Long borrowId, Set<Long> orgIds);

    /**
     * Looks up an application by primary key as a typed entity rather than a field map.
     */
    BorrowApplyInfo getBorrowApply(Long borrowId);

    /**
     * 按applyCode查询已通过审批的最新一条申请
     *
     * @param flowNo 外部申请流程单号
     * @return 已通过审批的最新一条申请
     */
    Map<String, Object> getBorrowApplyByFlowNo(String flowNo, ExamineStatus examineStatus);

    /**
     * 按对象主键获取已审批申请单
     * @param businessKey 对象主键
     * @param examineStatus 审批状态
     * @return 申请单
     */
    Map<String, Object> getBorrowApplyByBusinessKey(String businessKey, ExamineStatus examineStatus);

    /**
     * 插入用户借阅信息
     *
     * @param borrowApplyEntity 借阅信息
     * @return 借阅信息主键
     */
    Either<String, Long> insertBorrowApply(BorrowApplyEntity borrowApplyEntity);

    /**
     * 按照条件更新选择性字段
     *
     * @param borrowId          条件
     * @param borrowApplyEntity 新数据
     * @return 更新结果
     */
    Either<String, Integer> updateBorrowApplySelectiveWithEither(Long borrowId, BorrowApplyEntity borrowApplyEntity);

    /**
     * 按照条件更新选择性字段
     *
     * @param borrowId          条件
     * @param borrowApplyEntity 新数据
     * @return 更新结果
     */
    Integer updateBorrowApplySelective(Long borrowId, BorrowApplyEntity borrowApplyEntity);

    /**
     * 按借阅单ID实施借阅资源授权
     * @param grantEntity 入参
     */
    void grantBorrowApply(BorrowGrantResourceEntity grantEntity);

    /**
     * 取消授权
     * @param cancelEntity 入参
     */
    void cancelBorrowApply(BorrowCancelResourceEntity cancelEntity);

    /**
     * 纸质借阅登记
     * @param borrowMaterialRecordEntity 批量纸质借阅
     */
    void materialRegistration(BorrowMaterialRecordEntity borrowMaterialRecordEntity);

    /**
     * 纸质归还登记
     * @param borrowMaterialRecordEntity 批量纸质归还
     */
    void materialBackRegistration(BorrowMaterialRecordEntity borrowMaterialRecordEntity);

    /**
     * 按状态统计借阅资源
     * @param borrowApplyId 借阅申请单主键
     * @return 已授权记录数
     */
    Integer countBorrowResource(Long borrowApplyId);

    /**
     * 按状态统计借阅资源
     * @param borrowApplyId 借阅申请单主键
     * @param archive 档案实例
     * @return 已借阅记录数
     */
    Integer countBorrowResource(Long borrowApplyId, Archive archive);

    /**
     * 查询借阅按借阅单id已授权资源(不含已归还)
     * @param borrowApplyId 借阅申请单主键
     * @return 统计数量
     */
    Integer countBorrowedByBorrowId(Long borrowApplyId, Archive archive);

    /**
     * 按借阅申请单更新借阅申请资源对象
     * @param borrowApplyId 借阅申请单主键
     * @param archive 档案信息
     * @param borrowResourceEntity 更新对象
     * @return 已更新记录数
     */
    Integer updateBorrowResourceByBorrowIdAndArchive(Long borrowApplyId, Archive archive, BorrowResourceEntity borrowResourceEntity);

    /**
     * 按批次和门类更新借阅申请资源对象为待处理
     * @param borrowApplyId 借阅申请单主键
     * @param unionArchiveList 门类id列表
     * @param borrowScope 借阅范围
     * @return 已更新记录数
     */
    Integer updateBorrowResourceBorrowStatus(Long borrowApplyId, List<Archive> unionArchiveList, BorrowScope borrowScope);

    /**
     * 按批次和门类更新借阅申请资源对象为归还中状态
     * @param borrowApplyId 借阅申请单主键
     * @param unionArchiveList 门类id列表
     * @param borrowScope 借阅范围
     * @return 已更新记录数
     */
    Integer updateBorrowResourceReturnStatus(Long borrowApplyId, List<Archive> unionArchiveList, BorrowScope borrowScope);

    /**
     * 按查询构建条件批量更新借阅申请资源对象
     * @param queryRequest 查询实例
     * @param result 待更新属性实例
     * @return 已更新记录数
     */
    Integer updateBorrowResourceBySelective(ConditionQueryRequest queryRequest, BorrowResourceEntity result);

    /**
     * 更新已授权和已归还列表档案状态
     * @param grantList 已授权列表
     * @param grantToPendingBorrow 是否修改为待借出状态
     */
    @Deprecated
    void updateUnionArchiveBorrowStatusSituation(Map<ArchivesTypeEnum, List<Archive>> grantList, boolean grantToPendingBorrow);

    /**
     * 选择已授权和已归还资源列表
     * @param borrowApplyId 借阅单id
     * @param grantList 已授权列表
     */
    void removeInBorrowedArchive(Long borrowApplyId, Map<ArchivesTypeEnum, List<Archive>> grantList);

    /**
     * 获取单个借阅资源
     * @param resourceId id
     * @return 借阅资源信息
     */
    BorrowResourceEntity getBorrowResource(Long resourceId);


    /**
     * 查询借阅按借阅单id未归还案卷个数(排除已授权卷id)
     * @param borrowApplyId 借阅申请单主键
     * @param excludeIds 排除案卷id
     * @return 未归还案卷数
     */
    Integer countNotBackVolumeExcludeResourceIds(Long borrowApplyId, Set<Long> excludeIds);

    /**
     * 查询借阅按借阅单id已授权纸质状态资源个数(排除已授权资源id)
     * @param borrowApplyId 借阅申请单主键
     * @param excludeResourceIds 排除案卷id
     * @return 已授权案卷数
     */
    Integer countNotPaperBorrowExcludeResourceIds(Long borrowApplyId, Set<Long> excludeResourceIds);

    /**
     * 列举借阅申请下的未归还或已归还资源
     * @param borrowApplyId 借阅申请id
     * @param excludeIds 排除案卷id列表
     * @return 列表
     */
    List<BorrowResource> listBorrowResourcesWithoutIds(Long borrowApplyId, Set<Long> excludeIds);

    /**
     * 列举未归还案卷
     * @param volumeIds 待查询案卷id列表
     * @param borrowApplyId 借阅申请id
     * @return 列表
     */
    List<BorrowResource> listNotBackBorrowResources(Collection<Long> volumeIds, Long borrowApplyId);

    /**
     * 列举已经授权资源id列表
     * @param allQueryIds 待查询id
     * @param borrowApplyId 借阅单id
     * @return 已授权记录
     */
    List<BorrowResource> listBorrowedResources(Collection<Long> allQueryIds, Long borrowApplyId);

    /**
     * 列举申请id关联的借阅资源
     * @param borrowApplyId 申请id
     * @return 资源列表
     */
    List<BorrowResource> listBorrowResources(Long borrowApplyId);

    /**
     * 列举借阅资源对象
     * @param resourceIds resourceIds
     * @return 列表
     */
    List<BorrowResource> listBorrowResources(Set<Long> resourceIds);

    /**
     * 列出基于借阅类型的已归还或未归还资源
     * @param borrowId 借阅id
     * @param excludeResourceIds 需要排除的resourceIds
     * @param unionArchiveList 待搜索的门类列表
     * @return 结果
     */
    List<Map<String, Object>> listBorrowResource(Long borrowId, Set<Long> excludeResourceIds, List<Archive> unionArchiveList);

    /**
     * 列出基于已授权和已归还的资源的资源详情
     * @param allQueryIds 所有授权的resourceId凭证、单据、案卷、PA
     * @return 结果
     */
    List<Map<String, Object>> listBorrowResource(List<Long> allQueryIds);

    /**
     * 列出借阅记录已归还案卷详情
     * @param borrowId 借阅id
     * @return 列表
     */
    List<Map<String, Object>> listBorrowResource(Long borrowId);

    /**
     * 查询文件 已经授权和未归还资源
     * @param allQueryIds 档案id
     * @param archivesTypeEnum 档案类型
     * @return 列表
     */
    List<Map<String, Object>> listBorrowResource(Collection<Long> allQueryIds, ArchivesTypeEnum archivesTypeEnum);

    /**
     * 列举当前未归还资源
     * @param allQueryIds 待查询的文件
     * @return 当前未归还资源
     */
    List<Map<String, Object>> listNotReturnResource(Collection<Long> allQueryIds);

    /**
     * 删除未借出的数据
     * @param resourceId 资源id
     * @return 结果
     */
    Integer deleteBorrowResource(Long resourceId);

    /**
     * 新增借阅操作日志
     * @param borrowOperateLogEntity 操作日志实体
     * @return 主键
     */
    Long insertBorrowOperateLog(BorrowOperateLog borrowOperateLogEntity);

    /**
     * 新增借阅资源
     * @param borrowResourceEntity 实体
     * @return 主键
     */
    Long insertBorrowResource(BorrowResourceEntity borrowResourceEntity);

    /**
     * 查询转换id
     * @param queryRequest 查询构造实例
     * @param  archivesTypeEnum 档案类型
     */
    void swapResourceIdWithBorrowId(ConditionQueryRequest queryRequest, ArchivesTypeEnum archivesTypeEnum);

    /**
     * 判断未借阅中
     * @param archive 档案
     * @return 是否可借阅
     */
    boolean isNoBorrowed(Archive archive);

    /**
     * 判断资源未借阅
     * @param archive 档案
     * @return 是否可借阅及不可借阅理由
     */
    Either<String, Boolean> isNoBorrowedWithEither(Archive archive);

    /**
     * 借阅中判定
     * @param archive 档案信息
     * @return 验证报错
     */
    Either<String, Boolean> isNotBorrow(Archive archive, Consumer<Map<String, Object>> sourceData);

    /**
     * 获取档案后缀描述
     * @param archive 档案信息
     * @return 后缀信息
     */
    String getArchiveNameDesc(Archive archive);

    /**
     * 获取借阅资源指定类型档案No.
     * @param borrowResourceId 档案id
     * @param archivesTypeEnum 档案类型
     * @return 档案No.
     */
    String getResourceNoByType(Long borrowResourceId, ArchivesTypeEnum archivesTypeEnum);
    
}
