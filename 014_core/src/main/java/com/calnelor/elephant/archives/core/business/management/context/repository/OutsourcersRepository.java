/*
 * Reads and updates outsourcer records through EntityServiceWrapper, converting between
 * OutsourcersEntity and field maps with ToMapConverter. Updates merge the map from
 * UCenterTokenUtils.getUpdateMap() into the entity fields and raise an error when no record
 * changes.
 */
package com.calnelor.elephant.archives.core.business.management.context.repository;

import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.lang.Assert;

import com.calnelor.elephant.archives.core.business.entity.OutsourcersEntity;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.ToMapConverter;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;

import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class OutsourcersRepository {

    private final EntityServiceWrapper entityServiceWrapper;

    /**
     * A null id is rejected with ApplicationException before any call is made. The token map is
     * added after conversion, so its keys overwrite entity fields of the same name.
     */
    public void updateById(OutsourcersEntity outsourcersEntity) {
        Assert.notNull(outsourcersEntity.getId(), () -> new ApplicationException("id为空！"));
        Map<String, Object> data = ToMapConverter.entity2map(outsourcersEntity);
        data.putAll(UCenterTokenUtils.getUpdateMap());
        Integer update = entityServiceWrapper.updateById(EntityEnum.OUTSOURCERS, outsourcersEntity.getId(), data).getOrElseThrow(ExceptionUtil::wrapRuntime);
        // An update count of 0 means no record matched the id, and that is reported as an error
        // rather than ignored.
        if (update < 1) {
            throw new ApplicationException("更新失败！" + outsourcersEntity.getId());
        }
    }

    /**
     * A failed lookup is rethrown through ExceptionUtil.wrapRuntime, and the returned map is then
     * mapped onto OutsourcersEntity.
     */
    public OutsourcersEntity queryOutsourcerById(Long Id) {
        Map<String, Object> map = entityServiceWrapper
            .findOne(EntityEnum.OUTSOURCERS, Id)
            .getOrElseThrow(ExceptionUtil::wrapRuntime);

        return ToMapConverter.map2entity(map, OutsourcersEntity.class);
    }

    public OutsourcersRepository(EntityServiceWrapper entityServiceWrapper) {
        this.entityServiceWrapper = entityServiceWrapper;
    }
}
