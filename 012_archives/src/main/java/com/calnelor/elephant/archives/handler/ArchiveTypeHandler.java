/*
 * Intercepts create, update, delete and search commands for the configArchivesType entity before
 * they reach the entity service. Create and update require that a type number is unused within the
 * current tenant, counting matches through ArchiveTypeQueryFacade. Writes go through
 * EntityServiceWrapper, and failures come back as a Left holding a message. Search filters by
 * tenant, delegates to the default handler and adds a readable retention term to each row. Every
 * method reads the tenant from UserInfoHolder.
 */
package com.calnelor.elephant.archives.handler;

import com.google.common.base.Preconditions;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.core.facade.query.ArchiveTypeQueryFacade;
import com.calnelor.elephantarchives.entity.ConfigArchivesType;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 档案类型handler
 */
@Service
public class ArchiveTypeHandler extends DefaultEntityServiceHandler {

    private static final Logger log = LoggerFactory.getLogger(ArchiveTypeHandler.class);

    private final EntityServiceWrapper serviceWrapper;

    private final ArchiveTypeQueryFacade archiveTypeQueryFacade;

    public ArchiveTypeHandler(EntityServiceWrapper serviceWrapper, ArchiveTypeQueryFacade archiveTypeQueryFacade) {
        this.serviceWrapper = serviceWrapper;
        this.archiveTypeQueryFacade = archiveTypeQueryFacade;
    }

    /**
     * 创建类型
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configArchivesType')")
    public Either<String, Long> singleCreate(SingleCreateCmd cmd) {
        Optional<IEntityClass> entityClassOp = getEntityClass(cmd);
        // The uniqueness check runs before the entity class is used; a clash turns the thrown
        // exception into a Left with its message, so nothing is written.
        try {
            check(cmd.getBody());
        } catch (Exception e) {
            return Either.left(e.getMessage());
        }
        return 
            entityClassOp.isPresent() ? serviceWrapper.createWithUserWhenCompletable(entityClassOp.get(), cmd.getBody()) :
            Either.left("创建类型失败");
    }

    /**
     * 更新类型
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configArchivesType')")
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        Optional<IEntityClass> entityClassOp = getEntityClass(cmd);
        // Loads the stored record so that its type number can be compared with the incoming one.
        ConfigArchivesType oriental = archiveTypeQueryFacade.query(UserInfoHolder.get().getTenantId(), cmd.getId());
        ConfigArchivesType archivesType = ConfigArchivesType.fromOQSMap(cmd.getBody());
        // Re-checking only when the number changes keeps an unchanged record from clashing with
        // itself. For example, stored "A01" and body "A01" skip the count, while body "A02" passes
        // only if no type in the tenant already uses "A02".
        if(!StringUtils.equals(archivesType.getTypeNo(), oriental.getTypeNo())) {
            try {
                check(cmd.getBody());
            } catch (Exception e) {
                return Either.left(e.getMessage());
            }
        }

        return entityClassOp.isPresent() ?
            serviceWrapper.updateByIdWhenCompletableFuture(entityClassOp.get(), cmd.getId(), cmd.getBody()) :
            Either.left("查询对象不存在");
    }

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configArchivesType')")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        // Adds an equality condition on tenant_id with the current user's tenant before the
        // default search runs.
        RequestParser
                .parse(cmd.getConditionQueryRequest())
                .field("tenant_id", ConditionOp.eq, UserInfoHolder.get().getTenantId());
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch = super.conditionSearch(cmd);
        conditionSearch.get()._2.forEach(map -> {
            // A missing term reads as 0. The marker Integer.MAX_VALUE gives "永久" (permanent), and
            // any other value N gives "N年", so 10 becomes "10年".
            int term = MapUtils.getIntValue(map, EntityMeta.ConfigArchivesType.TERM.code());
            map.put("term_str", term == Integer.MAX_VALUE ? "永久" : term + "年");
        });
        return conditionSearch;
    }

    /**
     * Counts existing types in the current tenant that use the body's type number.
     * Preconditions.checkArgument throws IllegalArgumentException, naming the number, whenever the
     * count is not zero.
     */
    private void check(Map<String, Object> body) {
        int typeNo = archiveTypeQueryFacade.countTypeNo(UserInfoHolder.get().getTenantId(), MapUtils.getString(body, EntityMeta.ConfigArchivesType.TYPE_NO.code()));
        Preconditions.checkArgument(typeNo == 0, "档案类型编号：" + MapUtils.getString(body, EntityMeta.ConfigArchivesType.TYPE_NO.code()) + "已经被使用");
    }

    /**
     * 删除类型
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configArchivesType')")
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        Optional<IEntityClass> entityClassOp = getEntityClass(cmd);
        // The id is parsed into a Long to look up the record in the current tenant; a missing
        // record stops the delete with a prompt to refresh.
        ConfigArchivesType archivesType = archiveTypeQueryFacade.query(UserInfoHolder.get().getTenantId(), Long.valueOf(cmd.getId()));
        if(archivesType == null) {
            return Either.left("类型已经不存在，请刷新页面");
        }
        return 
            entityClassOp.isPresent() ? serviceWrapper.deleteOne(entityClassOp.get(), Long.valueOf(cmd.getId())):
            Either.left("类型已经不存在，请刷新页面");
    }
}
