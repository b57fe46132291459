/*
 * Resolves the entity class named by a command, using its version if it has one and the latest
 * version otherwise. Single deletes and updates run against that class through the injected
 * EntityServiceWrapper. Failures are returned as the left side of an Either with a message string.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.command.MetaDataLikeCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;

import io.vavr.control.Either;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class CommonEntityServiceHandler extends DefaultEntityServiceHandler {
    @Autowired
    private EntityServiceWrapper entityService;

    /**
     * The wrapper's load overloads already return Optional, so orElseGet yields the Optional
     * directly. A null version selects the single-argument load.
     */
    public Optional<IEntityClass> getEntityClass(MetaDataLikeCmd metaDataLikeCmd){
        // 版本为空时，取最新版本
        return Optional.ofNullable(metaDataLikeCmd.version())
                .map(x ->  entityService.load(metaDataLikeCmd.getBoId(), metaDataLikeCmd.version()))
                .orElseGet(()-> entityService.load(metaDataLikeCmd.getBoId()));
    }

    public Either<String, Integer> singleDelete(SingleDeleteCmd singleDeleteCmd){
        Optional<IEntityClass> entityOptional = getEntityClass(singleDeleteCmd);
        if (entityOptional.isPresent()){
            // The command id is a string, so a non-numeric id throws NumberFormatException here,
            // and nothing catches it.
            return entityService.deleteOne(entityOptional.get(), Long.parseLong(singleDeleteCmd.getId()));
        }
        // The message says the metadata to delete does not exist.
        return Either.left("删除元数据不存在");
    }

    public Either<String, Integer> singleUpdate(SingleUpdateCmd singleUpdateCmd){
        Optional<IEntityClass> entityOptional = getEntityClass(singleUpdateCmd);
        if (entityOptional.isPresent()){
            // Unlike singleDelete, this passes the id through without parsing it.
            return entityService.updateById(entityOptional.get(), singleUpdateCmd.getId(), singleUpdateCmd.getBody());
        }
        return Either.left("更新元数据不存在");
    }

}
