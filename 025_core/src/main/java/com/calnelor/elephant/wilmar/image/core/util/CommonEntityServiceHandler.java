/*
 * Sends single delete and single update commands through EntityServiceWrapper instead of the
 * default handling, so these writes get its logging, retry and alarm handling, plus the delete log
 * for deletes. The entity class comes from the inherited getEntityClass lookup.
 */
package com.calnelor.elephant.wilmar.image.core.util;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleDeleteCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.SingleUpdateCmd;
import com.calnelor.ultraman.oqsengine.sdk.handler.DefaultEntityServiceHandler;

import io.vavr.control.Either;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 通用的 删改的handle
 */

public class CommonEntityServiceHandler extends DefaultEntityServiceHandler {
    @Autowired
    private EntityServiceWrapper entityService;

    @Override
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        // An entity class must resolve, because get() on an empty Optional throws
        // NoSuchElementException; a non-numeric id makes parseLong throw.
        Optional<IEntityClass> ioption = getEntityClass(cmd);
        return entityService.deleteOne(ioption.get(), Long.parseLong(cmd.getId()));
    }

    @Override
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        Optional<IEntityClass> ioption = getEntityClass(cmd);
        return entityService.updateById(ioption.get(), cmd.getId(), cmd.getBody());
    }

}
