/*
 * Receives batches of archive records and either creates or updates each one, returning one result
 * per record. Each record arrives as a main field map, a detail entity with its detail row maps,
 * and attached files. dealReceive hands each record to the rule manager with its own
 * ReceiveResponse, and failures never stop the batch. saveAndUpdate checks required fields and
 * finds an existing record by explicit id or by configured unique fields. It then checks the lock
 * status and calls update or create, which write the main entity, its files (caching returned
 * bytes in Redis) and detail rows keyed to the parent id. The ids of records that passed are
 * published in one SignatureEvent after the batch.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityFieldCopyEnum;
import com.calnelor.elephant.archives.core.business.enums.ExceptionRuleIdEnum;
import com.calnelor.elephant.archives.core.business.enums.ParentIDKeyEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.infrastructure.config.constants.ReceiveApiConstants;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.management.context.event.SignatureEvent;
import com.calnelor.elephant.archives.core.business.management.context.listener.ReceiveCompletedListener;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveFileRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.CommonRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ConfigAccountDataTypeRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.ReceiveService;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.AccountReceiveData;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.ExceptionRecordData;
import com.calnelor.elephant.archives.core.business.management.context.verifier.manage.AccountReceiveRuleManager;
import com.calnelor.elephant.archives.core.business.management.context.verifier.service.ArchiveExceptionService;
import com.calnelor.elephant.archives.core.business.util.BeanFieldCopyTools;
import com.calnelor.elephant.archives.core.business.util.DateUtil;
import com.calnelor.elephant.archives.core.business.util.NumberUtils;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.business.util.ZipUtils;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.VolumeStatus;
import com.calnelor.elephantarchives.entity.ConfigAccountDataType;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.EmptyValue;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.Tuple3;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are all injected through the Lombok-generated constructor
 * over the final fields; it holds no mutable state of its own.
 */
@Service
@AllArgsConstructor
@Slf4j
public class ReceiveServiceImpl implements ReceiveService {

    /**
     * Publishes the single SignatureEvent raised at the end of dealReceive.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    private final ArchiveFileRepository archiveFileRepository;

    private final CommonRepository commonRepository;

    private final ConfigAccountDataTypeRepository configAccountDataTypeRepository;

    private final ArchiveRepository archiveRepository;

    private final ReceiveCompletedListener receiveCompletedListener;

    /**
     * Receives Base64 text of file bytes under keys of the form "file_" plus the key returned by
     * the file repository.
     */
    private final RedisService redisService;

    /**
     * Runs the per-record receive rules in dealReceive and fills the shared ReceiveResponse.
     */
    private final AccountReceiveRuleManager accountReceiveRuleManager;

    /**
     * Records the INNER_NOT_HAS_RELATION exception for each newly created record in afterCreate.
     */
    private final ArchiveExceptionService archiveExceptionService;

    /**
     * Processes every record independently: a success adds the response id to the event set and an
     * ok response, a failure adds a Fail response carrying the exception message. Responses stay
     * in input order because each record appends exactly once.
     */
    @Override
    public List<CommonResponse<ReceiveResponse>> dealReceive(List<Tuple3<Map<String, Object>, Tuple2<EntityEnum, List<Map<String, Object>>>, List<ArchiveFileEntity>>> list
            , EntityEnum entityEnum) {
        // Every checkArgument call in this class passes the condition its message calls invalid,
        // here a batch of more than 200 records, so 201 records fail the whole call before any is
        // processed.
        ValidateUtils.checkArgument(list.size() > 200, "单次上传不能超过200!");
        Set<Long> ids = CollectionUtil.newHashSet();
        //结果集合
        List<CommonResponse<ReceiveResponse>> responseList = new LinkedList<>();
        ArchivesTypeEnum archivesTypeEnum = ArchivesTypeEnum.fromEntityType(entityEnum);
        // Each record gets its own ReceiveResponse, so a failed record still returns whatever id,
        // type or key the rules had set before the failure.
        list.forEach(tuple -> {
            ReceiveResponse receiveResponse = new ReceiveResponse();
            try {
                AccountReceiveData accountReceiveData = new AccountReceiveData();
                accountReceiveData.setMainData(tuple._1);
                accountReceiveData.setDetail(tuple._2);
                accountReceiveData.setFileList(tuple._3);
                accountReceiveData.setEntityType(archivesTypeEnum);
                accountReceiveData.setReceiveResponse(receiveResponse);
                accountReceiveRuleManager.ruleExecute(accountReceiveData);
                // The id is read after the rules run; ids is a set, so two records resolving to
                // the same existing archive add one entry.
                ids.add(receiveResponse.getId());
                responseList.add(CommonResponse.ok("接收成功！", receiveResponse));
            } catch (BusinessException e1) {
                responseList.add(CommonResponse.from(CommonResponse.Fail, e1.getMessage(), receiveResponse));
            } catch (Exception e) {
                log.error(StrUtil.format("接收资料异常！类型：{},参数：{}", entityEnum.getName(), JSON.toJSONString(receiveResponse)), e);
                responseList.add(CommonResponse.from(CommonResponse.Fail, e.getMessage(), receiveResponse));
            }
        });
        // The tenant id is taken from the first record's main map, so the event assumes every
        // record in the batch belongs to one tenant; list.get(0) is reachable only when at least
        // one record succeeded.
        if (CollectionUtil.isNotEmpty(ids)) {
            applicationEventPublisher.publishEvent(SignatureEvent.builder()
                    .entityEnumValue(entityEnum.getValue())
                    .entityIds(ids)
                    .tenantId(MapUtils.getLong(list.get(0)._1, "tenant_id"))
                    .build());
        }
        return responseList;
    }


    /**
     * Decides between update and create from the id that receiveUpdatePrimary leaves on the
     * response, then writes the final id back to the response.
     */
    @Override
    public void saveAndUpdate(AccountReceiveData accountReceiveData) {
        ArchivesTypeEnum archivesTypeEnum = accountReceiveData.getEntityType();
        ReceiveResponse receiveResponse = accountReceiveData.getReceiveResponse();
        Tuple3<Map<String, Object>, Tuple2<EntityEnum, List<Map<String, Object>>>, List<ArchiveFileEntity>> tuple3
                = Tuple.of(accountReceiveData.getMainData(), accountReceiveData.getDetail(), accountReceiveData.getFileList());
        //参数判断
        checkRequired(archivesTypeEnum, accountReceiveData.getMainData());
        Map<String, Object> archiveMap = receiveUpdatePrimary(archivesTypeEnum, accountReceiveData.getMainData(), receiveResponse);
        Long id = receiveResponse.getId();
        // create and update are called through the Spring bean rather than directly, so
        // annotation-driven behaviour on them such as @OqsTransactional is applied to the call.
        ReceiveService receiveService = SpringContextUtils.getBean(ReceiveService.class);
        // A positive id means an existing archive was found, either from the map's "id" or from a
        // single match on the unique fields; zero, null or negative means a new record.
        if (NumberUtils.isPositive(id)) {
            //检查是否可更新
            checkLockStatus(archivesTypeEnum, archiveMap);
            receiveService.update(tuple3, archivesTypeEnum.getEntityEnum(), id);
        } else {
            //进行保存
            id = receiveService.create(tuple3, archivesTypeEnum.getEntityEnum());
            // afterCreate runs after create has returned, so the exception record is written
            // outside the create method's annotated transaction.
            afterCreate(id, archivesTypeEnum);
        }
        receiveResponse.setId(id);
    }

    /**
     * Registers the new id with the exception service as an added INNER_NOT_HAS_RELATION entry for
     * this archive type.
     */
    private void afterCreate(Long id, ArchivesTypeEnum archivesTypeEnum) {
        //进行异常创建
        archiveExceptionService.exceptionInnerProcess(ExceptionRecordData.builder()
                .ids(Collections.singleton(id))
                .typeEnum(archivesTypeEnum).exceptionType(ExceptionRuleIdEnum.INNER_NOT_HAS_RELATION)
                .isAdd(true)
                .build());
    }

    /**
     * Writes the main map, then the files, then the details, because files and details both need
     * the id the main create returns. When the entity has a field-copy mapping, fields are first
     * copied within the same main map before it is saved.
     */
    @Override
    @OqsTransactional
    public Long create(Tuple3<Map<String, Object>, Tuple2<EntityEnum, List<Map<String, Object>>>, List<ArchiveFileEntity>> tuple,
                       EntityEnum entityEnum) {
        //完成对象转换
        EntityFieldCopyEnum.fromEntityEnum(entityEnum).ifPresent(t ->
                BeanFieldCopyTools.copyPropertiesOnMap(tuple._1, tuple._1, t.getFieldTools())
        );
        Long id = commonRepository.create(entityEnum, tuple._1);
        // Files inherit tenant id and code from the main map; a null or empty file list skips file
        // handling entirely.
        if (CollectionUtils.isNotEmpty(tuple._3)) {
            tuple._3.forEach(archiveFileEntity -> {
                archiveFileEntity.setTenantId(MapUtils.getLong(tuple._1,"tenant_id"));
                archiveFileEntity.setTenantCode(MapUtils.getString(tuple._1,"tenant_code"));
            });
            Map<String, byte[]> stringMap = archiveFileRepository.receiveArchiveFile(entityEnum, id, tuple._3);
            // Null byte arrays from the repository are not cached; each non-null one is stored as
            // Base64 text under "file_" plus its key.
            stringMap.forEach((key, value) -> {
                if (value != null) {
                    redisService.set("file_" + key, ZipUtils.encodeBase64String(value));
                }
            });
        }
        // A null detail list, as produced by createNoDetails, skips this block, and each empty
        // detail map is also skipped rather than saved.
        if (CollectionUtils.isNotEmpty(tuple._2._2)) {
            tuple._2._2.forEach(detailsTuple -> {
                if (!detailsTuple.isEmpty()) {
                    // The parent-id key name depends on the archive type of the main entity, and
                    // its value is the id just created, linking each detail row to it.
                    detailsTuple.put(ParentIDKeyEnum.fromEntityType(ArchivesTypeEnum.fromEntityType(entityEnum).getArchivesType()).getValue(), id);
                    //保存用
                    fillCommonParams(tuple._1,detailsTuple);
                    commonRepository.create(tuple._2._1, detailsTuple);
                }
            });
        }
        return id;
    }

    /**
     * Copies tenant, company and organisation fields from the main map onto a detail map. A key
     * missing from the main map is still put on the detail map with a null value, and any existing
     * value is overwritten.
     */
    private Map<String, Object> fillCommonParams(Map<String, Object> archiveMap, Map<String, Object> detailMap) {
        detailMap.put("tenant_id",archiveMap.get("tenant_id"));
        detailMap.put("tenant_code",archiveMap.get("tenant_code"));
        detailMap.put("company_code",archiveMap.get("company_code"));
        detailMap.put("org_id",archiveMap.get("org_id"));
        detailMap.put(EntityMeta.BaseVoucher.COMPANY_ID.code(),archiveMap.get(EntityMeta.BaseVoucher.COMPANY_ID.code()));
        detailMap.put(EntityMeta.BaseVoucher.ORG_CODE.code(),archiveMap.get(EntityMeta.BaseVoucher.ORG_CODE.code()));
        return detailMap;
    }


    /**
     * Updates the main entity by id, then files, then details, all under the same annotation as
     * create; unlike create, cleared values are first replaced by EmptyValue.
     */
    @Override
    @OqsTransactional
    public void update(
            Tuple3<Map<String, Object>, Tuple2<EntityEnum, List<Map<String, Object>>>, List<ArchiveFileEntity>> tuple,
            EntityEnum entityEnum, Long id) {
        //将空值标记替换为EmptyValue
        setEmptyFields(tuple._1);
        commonRepository.updateArchive(entityEnum, id, tuple._1);
        // Only a null file list skips this block, so an empty but non-null list still reaches
        // updateArchiveFile with no files.
        if (tuple._3 != null) {
            tuple._3.forEach(archiveFileEntity -> {
                archiveFileEntity.setTenantId(MapUtils.getLong(tuple._1,"tenant_id"));
                archiveFileEntity.setTenantCode(MapUtils.getString(tuple._1,"tenant_code"));
            });
            //资料正本保存字段
            Map<String, byte[]> stringMap = archiveFileRepository.updateArchiveFile(entityEnum, id, tuple._3);
            stringMap.forEach((key, value) -> {
                if (value != null) {
                    redisService.set("file_" + key, ZipUtils.encodeBase64String(value));
                }
            });
        }
        // Empty detail maps are not given parent id or common fields, but the whole list,
        // including them, is passed to updateByCondition.
        if (tuple._2._2 != null) {
            tuple._2._2.forEach(detailsTuple -> {
                if (!detailsTuple.isEmpty()) {
                    //保存用
                    fillCommonParams(tuple._1,detailsTuple);
                    detailsTuple.put(ParentIDKeyEnum.fromEntityType(ArchivesTypeEnum.fromEntityType(entityEnum).getArchivesType()).getValue(), id);
                }
            });
            // Detail rows are matched by parent-id key equal to the archive id rather than by
            // their own ids.
            RequestBuilder requestBuilder = new RequestBuilder();
            requestBuilder.field(ParentIDKeyEnum.fromEntityType(ArchivesTypeEnum.fromEntityType(entityEnum).getArchivesType()).getValue(), ConditionOp.eq, id);
            commonRepository.updateByCondition(tuple._2._1, requestBuilder, tuple._2._2);
        }
    }


    /**
     * Rewrites values in place, leaving null values unchanged. A LocalDateTime whose epoch
     * milliseconds are at or below UPDATE_EMPTY_VALUE_LONG becomes EmptyValue. Any other value
     * whose text is "-99999", whether a String or a number such as Integer -99999, also becomes
     * EmptyValue.
     */
    private void setEmptyFields(Map<String, Object> archiveMap) {
        if (MapUtils.isEmpty(archiveMap)) {
            return;
        }
        archiveMap.forEach((key, value) -> {
            if (value == null) {
                return;
            }
            if (value instanceof LocalDateTime) {
                Long time = DateUtil.asTimeMils((LocalDateTime) value);
                if (time <= ReceiveApiConstants.UPDATE_EMPTY_VALUE_LONG) {
                    archiveMap.put(key, EmptyValue.emptyValue);
                }
            } else {
                if (value.toString().equals("-99999")) {
                    archiveMap.put(key, EmptyValue.emptyValue);
                }
            }
        });
    }


    /**
     * Adapts main-and-files pairs to the three-part shape of dealReceive with a null detail list.
     * Create and update skip details when that list is null, so ORIGINAL_TICKET is never written
     * through this path.
     */
    @Override
    public List<CommonResponse<ReceiveResponse>> createNoDetails(List<Tuple2<Map<String, Object>,
            List<ArchiveFileEntity>>> list, EntityEnum entityEnum) {
        List<Map<String, Object>> emptyList = null;
        return dealReceive(list.stream().map(tuple -> Tuple.of(tuple._1, Tuple.of(EntityEnum.ORIGINAL_TICKET, emptyList), tuple._2)).collect(Collectors.toList()), entityEnum);
    }

    /**
     * Returns the stored archive map when the record already exists, otherwise null, and sets the
     * found id, type name, type number and unique-key values on the response.
     */
    @Override
    public Map<String, Object> receiveUpdatePrimary(ArchivesTypeEnum archivesTypeEnum, Map<String, Object> map, ReceiveResponse receiveResponse) {
        Map<String, Object> archiveMap = null;
        // An explicit positive "id" in the map wins: the archive must then exist for this type, or
        // the call fails with the id in the message.
        Long id = MapUtils.getLong(map, "id");
        if (NumberUtils.isPositive(id)) {
            receiveResponse.setId(id);
            archiveMap = archiveRepository.getArchive(id, archivesTypeEnum.getEntityEnum());
            ValidateUtils.checkNotEmpty(archiveMap, "未查询到该资料信息！请核对该资料:" + id + ",类型：" + archivesTypeEnum.getName());
        } else {
            // The type configuration supplies the type name and number plus repeatField, a JSON
            // array of field names that together identify an existing record.
            ConfigAccountDataType configAccountDataType = configAccountDataTypeRepository.findConfigAccountDataType(archivesTypeEnum, map);
            List<String> repeatField = null;
            receiveResponse.setTypeName(configAccountDataType.getTypeName());
            receiveResponse.setTypeNo(configAccountDataType.getTypeNo());
            if (StringUtils.isNotBlank(configAccountDataType.getRepeatField())) {
                repeatField = JSONObject.parseArray(configAccountDataType.getRepeatField(), String.class);
            }
            if (CollectionUtils.isNotEmpty(repeatField)) {
                RequestBuilder requestBuilder = new RequestBuilder();
                Map<String,Object> primary =  Maps.newHashMap();
                // Each unique field must be non-blank, and is added both to the response's primary
                // key map and as an equality condition.
                repeatField.forEach(field -> {
                    ValidateUtils.checkArgument(StringUtils.isBlank(MapUtils.getString(map, field)), field + "唯一标识不能为空");
                    Object value = map.get(field);
                    primary.put(field,value);
                    requestBuilder.field(field, ConditionOp.eq, value);
                });
                receiveResponse.setPrimaryKey(primary);
                // The tenant code is added as a final condition. For example, repeatField
                // ["voucher_no"] with voucher_no V1 and tenant_code T1 counts records where
                // voucher_no = V1 and tenant_code = T1.
                requestBuilder.field("tenant_code",ConditionOp.eq,MapUtils.getString(map,"tenant_code"));
                Integer count = commonRepository.countByEntityEnum(requestBuilder, archivesTypeEnum.getEntityEnum());
                // Two or more matches reject the record because the unique fields do not identify
                // one archive; a count of zero leaves the result null so the record is created.
                ValidateUtils.checkArgument(count.intValue() > 1, JSON.toJSONString(repeatField) + "查询到多个资料，唯一标识配置有误，请联系管理员！");
                if (count.intValue() == 1) {
                    archiveMap = commonRepository.getArchiveByCondition(requestBuilder, archivesTypeEnum.getEntityEnum());
                    receiveResponse.setId(MapUtils.getLong(archiveMap, "id"));
                }
            }
        }
        return archiveMap;
    }

    /**
     * Allows an update only while the stored status shows the record as unlocked, and otherwise
     * throws through checkArgument.
     */
    @Override
    public void checkLockStatus(ArchivesTypeEnum archivesTypeEnum, Map<String, Object> archiveMap) {
        // Vouchers read the status field from EntityMeta, and all other types read sorting_status
        // instead.
        if (ArchivesTypeEnum.VOUCHER.getValue().equals(archivesTypeEnum.getValue())) {
            String status = MapUtils.getString(archiveMap, EntityMeta.BaseVoucher.STATUS.code());
            // business_type is read with getString and compared by calling equals on it, so a
            // voucher map without business_type fails here with a NullPointerException.
            if (MapUtils.getString(archiveMap, "business_type").equals(BusinessType._3.getCode())) {
                //手工凭证只有未锁定才可修改
                ValidateUtils.checkArgument(!VolumeStatus._4.getCode().equals(status), "手工凭证,已锁定不允许更新");
            } else {
                // For other vouchers, the update goes ahead only when status is blank or equals
                // the VolumeStatus._0 code; any other non-blank status is rejected.
                ValidateUtils.checkArgument(!VolumeStatus._0.getCode().equals(status) && !StringUtils.isBlank(status), "凭证已锁定不允许更新");
            }
        } else {
            // Same rule as for non-manual vouchers, applied to sorting_status: blank or the
            // VolumeStatus._0 code allows the update.
            String sortingStatus = MapUtils.getString(archiveMap, "sorting_status");
            ValidateUtils.checkArgument(!VolumeStatus._0.getCode().equals(sortingStatus) && !StringUtils.isBlank(sortingStatus), "资料已锁定不允许更新");
        }
    }

    /**
     * Reads notEmptyField from the same type configuration used by receiveUpdatePrimary, as a JSON
     * array of field names. A blank setting or an empty array means no field is required.
     */
    private void checkRequired(ArchivesTypeEnum archivesTypeEnum, Map<String, Object> map) {
        ConfigAccountDataType configAccountDataType = configAccountDataTypeRepository.findConfigAccountDataType(archivesTypeEnum, map);
        List<String> requiredField = null;
        if (StringUtils.isNotBlank(configAccountDataType.getNotEmptyField())) {
            requiredField = JSONObject.parseArray(configAccountDataType.getNotEmptyField(), String.class);
        }
        // Each listed field must have non-blank text in the main map, so a field present but set
        // to spaces fails the same way as a missing one.
        if (CollectionUtils.isNotEmpty(requiredField)) {
            requiredField.forEach(field -> {
                String value = MapUtils.getString(map, field);
                ValidateUtils.checkArgument(StringUtils.isBlank(value), field + "缺少该参数");
            });
        }
    }

}
