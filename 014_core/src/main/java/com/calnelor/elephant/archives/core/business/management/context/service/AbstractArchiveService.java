/*
 * Base class for per-archive-type query services. Each subclass names its archive type, and that
 * type's entity enum picks the entity every lookup and count here runs against. Subclasses also
 * supply a hook that rewrites query parameters. Each query method builds or receives a condition
 * request, fetches EntityServiceWrapper from the Spring context at call time, and hands the find
 * or count to it. Image listing returns nothing unless a subclass overrides it.
 */
package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageRequest;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.tordenor.web.utils.SpringContextUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * 档案业务拓展接口.
 */
public abstract class AbstractArchiveService {

    /**
     * 类型info.
     *
     * @return
     */
    protected abstract ArchivesTypeEnum typeEnum();

    /**
     * 档案通用查询条件拓展 前置filter 此处如果有add/remove判断，请下游同学优先校验.
     *
     * @param params 原始请求参数,直接修改参数Map
     * @return 新的参数,直接空处理即可
     */
    public abstract Map<String, Object> archivesBusinessFilter(Map<String, Object> params);


    /**
     * 查询单条档案数据
     *
     * @param id
     * @return
     */
    public Map<String, Object> getArchive(Long id) {
        // Matches on id equality, so the result is the single record with this id.
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.eq, id);
        // The wrapper is looked up from the Spring context on every call instead of being
        // injected, so this abstract class keeps no fields.
        EntityServiceWrapper entityServiceWrapper = SpringContextUtil.getBean(EntityServiceWrapper.class);
        return entityServiceWrapper.findOneByCondition(typeEnum().getEntityEnum(), builder.build());
    }

    /**
     * 查询具体票据明细图片
     *
     * @param imageRequest 请求参数
     * @return 图片列表
     */
    public List<ArchiveImageDto> listDetailImages(ArchiveImageRequest imageRequest) {
        // The default is an immutable empty list. Types that have images must override this method
        // to return them.
        return Collections.emptyList();
    }

    /**
     * 批量查询档案
     *
     * @param ids
     * @return
     */
    public List<Map<String, Object>> listArchive(Collection<Long> ids) {
        // A null or empty id collection returns an immutable empty list before any query, so no
        // "in" condition with zero values is built.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        // Uses "in" rather than "eq", so one query returns every record whose id is in the
        // collection.
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, ids);
        EntityServiceWrapper entityServiceWrapper = SpringContextUtil.getBean(EntityServiceWrapper.class);
        return entityServiceWrapper.findAllByCondition(typeEnum().getEntityEnum(), builder.build());
    }

    /**
     * 查询档案数据
     *
     * @param ids
     * @param borrowStatus
     * @return java.util.List<java.util.Map<java.lang.String, java.lang.Object>>
     */
    public List<Map<String, Object>> listArchive(Collection<Long> ids, BorrowStatus borrowStatus) {
        // This overload has no empty check on ids. borrowStatus must not be null because its code
        // is read here. Both conditions are combined into one request.
        RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.in, ids)
                .field("borrow_status", ConditionOp.eq, borrowStatus.getCode());
        EntityServiceWrapper entityServiceWrapper = SpringContextUtil.getBean(EntityServiceWrapper.class);
        return entityServiceWrapper.findAllByCondition(typeEnum().getEntityEnum(), builder.build());
    }

    /**
     * 档案分页查询
     *
     * @param request
     * @return
     */
    public List<Map<String, Object>> listArchive(ConditionQueryRequest request) {
        // The caller's request is passed through unchanged, so conditions, paging and sorting all
        // come from it.
        EntityServiceWrapper entityServiceWrapper = SpringContextUtil.getBean(EntityServiceWrapper.class);
        return entityServiceWrapper.findAllByCondition(typeEnum().getEntityEnum(), request);
    }

    /**
     * @param request 分页条件
     * @return 总数
     */
    public Integer countArchive(ConditionQueryRequest request) {
        // Counts with the same kind of request the paged list takes, so a caller can pair this
        // total with listArchive(request).
        EntityServiceWrapper entityServiceWrapper = SpringContextUtil.getBean(EntityServiceWrapper.class);
        return entityServiceWrapper.countByEntityEnum(typeEnum().getEntityEnum(), request);
    }
}
