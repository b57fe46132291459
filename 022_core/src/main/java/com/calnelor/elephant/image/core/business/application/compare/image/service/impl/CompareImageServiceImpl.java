/*
 * Reads compare-image records through the shared PlainEntityServiceWrapper. Each method builds a
 * condition request with RequestBuilder, runs findByCondition on the CompareImage entity, and
 * turns every returned row map into a CompareImage with fromOQSMap. Every query is scoped by
 * tenant id. A null result from the wrapper becomes an empty list rather than null, so callers can
 * iterate the result directly.
 */
package com.calnelor.elephant.image.core.business.application.compare.image.service.impl;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.compare.image.service.CompareImageService;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.ImageType;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.CompareImage;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>Title: CompareImageServiceImpl.java<／p>
 * <p>Description: 影像Service实现<／p>
 * <p>Package: com.calnelor.elephant.image.core.business.application.compare.image.service.impl<／p>
 *
 */
@Service("newCompareImageService")
public class CompareImageServiceImpl implements CompareImageService {

    private static final Logger log = LoggerFactory.getLogger(CompareImageServiceImpl.class);

    /**
     * Single data-access dependency, injected through the constructor; both queries go through it.
     */
    private final PlainEntityServiceWrapper entityService;

    @Override
    public List<CompareImage> selectImages(Long tenantId, List<Long> imageIds) {
        // Skips the query when ValidatorUtil reports no ids, since an in-condition over nothing
        // has no rows to match, and returns an empty list.
        if (ValidatorUtil.isEmpty(imageIds)) {
            return Collections.emptyList();
        }

        // Both conditions must hold, so a listed id whose record belongs to another tenant is not
        // returned.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.CompareImage.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.CompareImage.ID.code(), ConditionOp.in, imageIds)
                .build();
        DataCollection<Map<String, Object>> tuple2Either = entityService.findByCondition(EntityMeta.CompareImage.code(), queryRequest);
        // A null collection from the wrapper is treated as no rows.
        if (tuple2Either == null) {
            return Collections.emptyList();
        }
        // Row order follows the query result, and ids that matched nothing are simply absent, so
        // the list can be shorter than imageIds.
        return tuple2Either.getRows().stream().map(r -> CompareImage.fromOQSMap(r)).collect(Collectors.toList());
    }

    @Override
    public List<CompareImage> selectCoverImageList(Long tenantId, String billCode) {
        // Matches the tenant's images for this bill whose type equals the ImageType._1 code,
        // sorted by create time ascending so the earliest created image comes first.
        ConditionQueryRequest queryRequest = new RequestBuilder()
                .field(EntityMeta.CompareImage.TENANT_ID.code(), ConditionOp.eq, tenantId)
                .field(EntityMeta.CompareImage.BILL_CODE.code(), ConditionOp.eq, billCode)
                .field(EntityMeta.CompareImage.IMAGE_TYPE.code(), ConditionOp.eq, ImageType._1.getCode())
                .sort(EntityMeta.CompareImage.CREATE_TIME.code(), "asc")
                .build();
        DataCollection<Map<String, Object>> tuple2Either = entityService.findByCondition(EntityMeta.CompareImage.code(), queryRequest);
        if (tuple2Either == null) {
            return Collections.emptyList();
        }
        // Uses the same row-to-entity conversion as selectImages and yields an empty list, not
        // null, when nothing matches.
        return tuple2Either.getRows()
                .stream()
                .map(r -> CompareImage.fromOQSMap(r))
                .collect(Collectors.toList());
    }

    /**
     * Constructor injection keeps entityService final; Spring registers this bean as
     * newCompareImageService.
     */
    public CompareImageServiceImpl(PlainEntityServiceWrapper entityService) {
        this.entityService = entityService;
    }
}
