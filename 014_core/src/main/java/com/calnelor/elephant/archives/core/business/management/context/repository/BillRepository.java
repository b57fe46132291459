/*
 * Reads and writes original-bill records through the entity service wrappers, converting between
 * BillEntity objects and field maps with ToMapConverter. Writes go through updateBill, which needs
 * a non-null id and merges user-token update fields into the map before updating. Reads look
 * records up by one id, by a list of ids, or by bill number and tenant, all against
 * EntityEnum.ORIGINAL_BILL or the "originalBill" entity class.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.lang.Assert;

import com.calnelor.elephant.archives.core.business.entity.BillEntity;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Repository;

@Repository
public class BillRepository {

    private static final Logger log = LoggerFactory.getLogger(BillRepository.class);
    final private EntityServiceWrapper entityServiceWrapper;
    final private PlainEntityServiceWrapper plainEntityServiceWrapper;

    public BillRepository(EntityServiceWrapper entityServiceWrapper, PlainEntityServiceWrapper plainEntityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
        this.plainEntityServiceWrapper = plainEntityServiceWrapper;
    }

    /**
     * Converts the entity to a map and merges in the update fields from UCenterTokenUtils, which
     * override any same-named keys taken from the entity. It then updates by id. A Left from the
     * wrapper becomes a runtime exception, and a count below 1 (for example 0 when nothing was
     * updated) becomes an ApplicationException naming the id.
     */
    public void updateBill(BillEntity billEntity) {
        Assert.notNull(billEntity.getId(), () -> new ApplicationException("id为空！"));
        Map<String, Object> map = ToMapConverter.entity2map(billEntity);
        map.putAll(UCenterTokenUtils.getUpdateMap());
        Integer result = entityServiceWrapper.updateById(EntityEnum.ORIGINAL_BILL, billEntity.getId(), map).getOrElseThrow(ExceptionUtil::wrapRuntime);
        if (result < 1) {
            throw new ApplicationException("更新失败！" + billEntity.getId());
        }
    }

    /**
     * Resolves the entity class by name and loads one record. A Left result returns the shared
     * unmodifiable empty map instead of an error, so callers see a map with no fields rather than
     * an exception.
     */
    public Map<String, Object> findById(Long id) {
        IEntityClass entityClass = plainEntityServiceWrapper.getEntityClass("originalBill");
        Either<String, Map<String, Object>> one = entityServiceWrapper.findOne(entityClass, id.longValue());
        if (one.isLeft()) {
            return MapUtils.EMPTY_MAP;
        }
        return one.get();
    }

    /**
     * Goes through findById, so a failed lookup reaches map2entity as an empty map.
     */
    public BillEntity findEntityById(Long id) {
        return ToMapConverter.map2entity(findById(id), BillEntity.class);
    }

    /**
     * Matches every listed id with a single "in" condition on the id column.
     */
    public List<BillEntity> findByIdList(List<Long> ids) {
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, ids);
        return ToMapConverter.map2entity(entityServiceWrapper.findAllByCondition(EntityEnum.ORIGINAL_BILL, builder.build()), BillEntity.class);
    }

    /**
     * Bill number and tenant are both set as equality conditions on one request before the
     * single-record lookup.
     */
    public BillEntity findByBillNo(String billNo, Long tenant) {
        RequestBuilder builder = new RequestBuilder()
                .field(EntityMeta.OriginalBill.BILL_NO.code(), ConditionOp.eq, billNo)
                .field(EntityMeta.OriginalBill.TENANT_ID.code(), ConditionOp.eq, tenant);
        return ToMapConverter.map2entity(entityServiceWrapper.findOneByCondition(EntityEnum.ORIGINAL_BILL, builder.build()), BillEntity.class);
    }
}
