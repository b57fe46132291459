/*
 * Handles create, update and delete commands for entities whose metadata code is 'outsourcers'.
 * Create and update first run check, which rejects a body whose storage code or name is already
 * counted by OutsourcersQueryFacade, and then hand the body to EntityServiceWrapper. Delete first
 * loads the record for the current tenant and refuses when it is missing or its use flag is set.
 * Every outcome is an Either whose left side carries a user-facing message, so validation
 * exceptions become values rather than propagating.
 */
package com.calnelor.elephant.archives.handler;

import com.google.common.base.Preconditions;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.facade.query.OutsourcersQueryFacade;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.Outsourcers;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleCreateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;
import com.calnelor.xplat.galaxy.framework.context.ContextService;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.control.Either;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OutsourcersHandler extends DefaultEntityServiceHandler {

    /**
     * Performs the actual create, update and delete once a command passes validation.
     */
    private final EntityServiceWrapper serviceWrapper;

    private final OutsourcersQueryFacade outsourcersQueryFacade;

    private final ContextService contextService;

    /**
     * Validation runs before the entity class is checked, so a duplicate code or name is reported
     * even when the class lookup comes back empty.
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('outsourcers')")
    public Either<String,Long> singleCreate(SingleCreateCmd cmd) {

        Optional<IEntityClass> entityClassOp = getEntityClass(cmd);

        try{

            check(cmd.getBody());

        }catch (Exception e){

            // Preconditions.checkArgument throws IllegalArgumentException carrying the duplicate
            // message, which becomes the Left value here.
            return Either.left(e.getMessage());
        }

        return entityClassOp.isPresent() ?
                serviceWrapper.createWithUserWhenCompletable(entityClassOp.get(), cmd.getBody())
                : Either.left("新增外包商失败");
    }

    @QueryHandler(condition = "msg.getMetaData().get('code').equals('outsourcers')")
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {

        Optional<IEntityClass> entityClassOp = getEntityClass(cmd);

        try{

            check(cmd.getBody());

        }catch (Exception e){

            return Either.left(e.getMessage());
        }

        return entityClassOp.isPresent() ?
                serviceWrapper.updateByIdWhenCompletableFuture(entityClassOp.get(), cmd.getId(), cmd.getBody())
                 : Either.left("查询对象不存在");
    }

    @QueryHandler(condition = "msg.getMetaData().get('code').equals('outsourcers')")
    public Either<String,Integer> singleDelete(SingleDeleteCmd cmd){

        Optional<IEntityClass> entityClassOp = getEntityClass(cmd);

        Outsourcers outsourcers = outsourcersQueryFacade.query(UserInfoHolder.get().getTenantId(),Long.valueOf(cmd.getId()));

        if(outsourcers == null){
            return Either.left("外包商已经不存在，请刷新页面");
        }

        // Deletion is refused when the record's use flag equals the code of UniteYesNo._1; any
        // other flag value, including null, lets the delete go ahead.
        if(Optional.ofNullable(outsourcers).filter(type-> StringUtils.equals(UniteYesNo._1.getCode(),type.getUseFlag())).isPresent()){
            return Either.left("外包商已经被使用，不能删除");
        }

        return entityClassOp.isPresent() ? serviceWrapper.deleteOne(entityClassOp.get(),Long.valueOf(cmd.getId()))
                : Either.left("外包商已经不存在，请刷新页面");
    }

    /**
     * Both counts pass the body's ID, which MapUtils.getLong returns as null when the key is
     * absent, as on a fresh create. Code is checked before name, so when both clash only the
     * storage-code message is reported.
     */
    private void check(Map<String,Object> body){
        int count = outsourcersQueryFacade.countByCode(MapUtils.getString(body,EntityMeta.Outsourcers.OUTSOURCERS_STORAGE_CODE.code())
                ,MapUtils.getLong(body,EntityMeta.Outsourcers.ID.code()));
        Preconditions.checkArgument(count==0,"外包商库位编号重复，请勿重复创建！");
        int countByName = outsourcersQueryFacade.countByName(MapUtils.getString(body,
                EntityMeta.Outsourcers.OUTSOURCERS_NAME.code()),MapUtils.getLong(body,EntityMeta.Outsourcers.ID.code()));
        Preconditions.checkArgument(countByName==0,"外包商名称重复，请勿重复创建！");
    }

    public OutsourcersHandler(EntityServiceWrapper serviceWrapper, OutsourcersQueryFacade outsourcersQueryFacade, ContextService contextService) {
        this.serviceWrapper = serviceWrapper;
        this.outsourcersQueryFacade = outsourcersQueryFacade;
        this.contextService = contextService;
    }
}
