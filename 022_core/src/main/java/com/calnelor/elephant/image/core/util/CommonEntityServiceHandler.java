/*
 * Serves single-record delete and update commands by resolving the command's entity class and
 * handing its code to PlainEntityServiceWrapper. Results are always wrapped in Either.right, so
 * errors surface as thrown exceptions, never as left values.
 */
package com.calnelor.elephant.image.core.util;

import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.ultraman.metadata.entity.IEntityClass;
import com.calnelor.ultraman.sdk.core.cmd.MetaDataLikeCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleDeleteCmd;
import com.calnelor.ultraman.sdk.core.cmd.SingleUpdateCmd;
import com.calnelor.ultraman.sdk.graphql.service.DefaultEntityHandlerService;

import io.vavr.control.Either;

import java.util.Collections;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class CommonEntityServiceHandler extends DefaultEntityHandlerService {

    @Autowired
    private PlainEntityServiceWrapper entityService;

    /**
     * Loads the versioned entity class when the command has a version, otherwise the unversioned
     * one; both use a profile built from an empty map.
     */
    protected Optional<IEntityClass> getEntityClass(MetaDataLikeCmd cmd) {
        return Optional.ofNullable(cmd.version()).map(x -> getEngine().load(cmd.getBoId(),
                getFetcher().getProfile(Collections.emptyMap()), cmd.version()))

                .orElseGet(() -> getEngine().load(cmd.getBoId(), getFetcher().getProfile(Collections.emptyMap())));
    }

    @Override
    public Either<String, Integer> singleDelete(SingleDeleteCmd cmd) {
        // The id must be numeric, or parseLong throws; get() throws when no entity class was
        // found.
        return Either.right(entityService.deleteOne(getEntityClass(cmd).get().code(), Long.parseLong(cmd.getId())));
    }

    @Override
    public Either<String, Integer> singleUpdate(SingleUpdateCmd cmd) {
        // Unlike delete, the id is passed on as the raw string.
        return Either.right(entityService.updateById(getEntityClass(cmd).get().code(), cmd.getId(), cmd.getBody()));
    }
}
