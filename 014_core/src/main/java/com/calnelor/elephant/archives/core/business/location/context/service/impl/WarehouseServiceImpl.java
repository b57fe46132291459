/*
 * Reads, lists, creates, updates and deletes warehouse entities for the tenant of the user held in
 * UserInfoHolder, and builds each query from RequestBuilder conditions. Row reads, updates and
 * deletes go through EntityServiceWrapper, and reads return maps. Counts, creation and
 * entity-class lookups go through PlainEntityServiceWrapper. Mutating methods return an empty
 * string on success and a message otherwise, so callers must test for an empty result rather than
 * catch exceptions. Update and delete first confirm that the id belongs to the caller's tenant.
 * Delete also counts the location entities that point at the warehouse, which is the same count
 * findStorages attaches to each listed row.
 */
package com.calnelor.elephant.archives.core.business.location.context.service.impl;

import com.calnelor.api.model.OrgVirtualModel;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.port.VirtualOrgService;
import com.calnelor.elephant.archives.core.business.location.context.service.StorageManagementService;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephant.archives.core.facade.dto.location.WarehouseDto;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephantarchives.dict.UniteIsEnable;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class WarehouseServiceImpl implements StorageManagementService {

    private final EntityServiceWrapper entityServiceWrapper;

    private final PlainEntityServiceWrapper plainEntityService;

    private final VirtualOrgService virtualOrgService;

    public WarehouseServiceImpl(EntityServiceWrapper entityServiceWrapper,
                                PlainEntityServiceWrapper plainEntityService,
                                VirtualOrgService virtualOrgService) {
        this.entityServiceWrapper = entityServiceWrapper;
        this.plainEntityService = plainEntityService;
        this.virtualOrgService = virtualOrgService;
    }

    @Override
    public Map<String, Object> getWarehouse(Long warehouseId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // All three conditions must match, so an id from another tenant or with a status other
        // than the UniteIsEnable._1 code yields whatever findOneByCondition returns when nothing
        // matches.
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, authorizedUser.getTenantId())
                .field("id", ConditionOp.eq, warehouseId)
                .field("status", ConditionOp.eq, UniteIsEnable._1.getCode());
        return entityServiceWrapper.findOneByCondition(EntityEnum.WAREHOUSE, builder.build());
    }

    @Override
    public List<Map<String, Object>> listWarehouse(String name) {

        IAuthorizedUser user = UserInfoHolder.get();
        // Rows are limited to the virtual orgs the user is currently using, and the org list is
        // fetched on every call. If getUsingVirtualOrg returns an empty list, the in-condition
        // gets an empty list.
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.Warehouse.TENANT_ID.code(), ConditionOp.eq, user.getTenantId())
                .field(EntityMeta.Warehouse.ORG_ID.code(), ConditionOp.in, virtualOrgService.getUsingVirtualOrg(user.getTenantId().longValue(),
                        user.getId().longValue()).stream().map(OrgVirtualModel.Response.Model::getOrgVirtualId).collect(Collectors.toList()))
                .field(EntityMeta.Warehouse.STATUS.code(), ConditionOp.eq, UniteIsEnable._1.getCode());
        // A null, empty or whitespace-only name adds no name condition, so every enabled warehouse
        // in the user's orgs is returned.
        if (StringUtils.isNotBlank(name)) {
            builder.field("name", ConditionOp.like, name);
        }
        return entityServiceWrapper.findAllByCondition(EntityEnum.WAREHOUSE, builder.build());
    }


    @Override
    public List<Map<String, Object>> findStorages() {

        // The empty string skips the name filter, so this lists every warehouse listWarehouse
        // would return.
        List<Map<String, Object>> storageList = listWarehouse("");

        // Each row gets one extra count query and is changed in place. This needs the maps from
        // findAllByCondition to be mutable and to carry an "id" whose toString parses as a long;
        // otherwise a runtime exception is thrown.
        storageList.forEach(storage -> {
            storage.put("storage_location_count", findStorageLocationCount(Long.parseLong(storage.get("id").toString())));
        });

        return storageList;

    }


    @Override
    public String createStorage(WarehouseDto storageDto) {

        // The name check is scoped by tenant, so only a name used by a warehouse of the tenant
        // blocks creation.
        if (isWareHouseExist(storageDto.getName())) {
            return "该档案室名字已经存在，请修改名字后重试";
        }
        // The entity class is looked up by the literal code "warehouse" on each call.
        IEntityClass storageEntityClass = plainEntityService.getEntityClass("warehouse");

        Map<String, Object> createMap = BeanUtils.convertJSON(storageDto);
        // The audit fields are put after the DTO fields, so any DTO key with the same name is
        // overwritten by the value from getAddMap.
        createMap.putAll(UCenterTokenUtils.getAddMap());

        // Success is judged only by create returning a number greater than zero; zero or a
        // negative result gives the failure message.
        return plainEntityService.create(storageEntityClass, createMap) > 0 ? "" : "创建档案室失败";
    }

    /**
     * 查找名字是否存在
     */
    @Override
    public Boolean isWareHouseExist(String name) {

        // The count has no status condition, so a disabled warehouse with the same name in the
        // tenant still counts as existing.
        IEntityClass storageLocationEntityClass = plainEntityService.getEntityClass("warehouse");

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, authorizedUser.getTenantId())
                .field("name", ConditionOp.eq, name)
                .build();

        return plainEntityService.count(storageLocationEntityClass, request) > 0;

    }


    @Override
    public String updateStorage(Long storageId, WarehouseDto storageDto) {

        IEntityClass storageEntityClass = plainEntityService.getEntityClass("warehouse");

        // Checking the tenant first means an id owned by another tenant gets the same failure
        // message as a failed update and is never passed to updateById.
        if (!belongsToCurrentTenant(storageEntityClass, storageId)) {
            return "修改失败";
        }

        Map<String, Object> createMap = BeanUtils.convertJSON(storageDto);
        // The update-side audit fields override any DTO keys of the same name.
        createMap.putAll(UCenterTokenUtils.getUpdateMap());

        return entityServiceWrapper.updateById(storageEntityClass, storageId, createMap).isRight() ? "" : "修改失败";
    }

    @Override
    public String deleteStorage(Long storageId) {

        IEntityClass storageEntityClass = plainEntityService.getEntityClass("warehouse");
        // This runs before the location count, so a foreign id is rejected without querying its
        // locations.
        if (!belongsToCurrentTenant(storageEntityClass, storageId)) {
            return "删除档案室失败";
        }

        // Any location whose warehouse_id equals this id blocks deletion. For example, 3 locations
        // give a count of 3, which is greater than 0, so the refusal message is returned and
        // nothing is deleted.
        if (validateStorage(storageId) > 0) {
            return "该档案室下已创建库位，不允许删除";
        }

        return entityServiceWrapper.deleteOne(storageEntityClass, storageId).isRight() ? "" : "删除档案室失败";
    }

    /**
     * Counts rows that match both the current tenant and the id, with no status condition, so a
     * disabled warehouse of the tenant still passes.
     */
    private boolean belongsToCurrentTenant(IEntityClass storageEntityClass, Long storageId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ConditionQueryRequest request = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, authorizedUser.getTenantId())
                .field("id", ConditionOp.eq, storageId)
                .build();
        return plainEntityService.count(storageEntityClass, request) > 0;
    }

    /**
     * Returns the number of locations referencing the warehouse; zero means deleteStorage may
     * proceed.
     */
    public Integer validateStorage(Long storageId) {

        return findStorageLocationCount(storageId);
    }


    private int findStorageLocationCount(Long warehouseId) {

        IEntityClass storageLocationEntityClass = plainEntityService.getEntityClass("location");

        // Only warehouse_id is filtered here, with no tenant condition, so callers rely on having
        // checked tenant ownership of the warehouse id beforehand.
        ConditionQueryRequest request = new RequestBuilder()
                .field("warehouse_id", ConditionOp.eq, warehouseId)
                .build();

        return plainEntityService.count(storageLocationEntityClass, request);
    }

}
