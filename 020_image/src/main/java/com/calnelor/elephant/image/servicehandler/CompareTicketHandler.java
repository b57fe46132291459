/*
 * Runs the compareTicket condition search, then adds an "imageUrl" to each result row whose
 * image_id names a stored image. Image ids are gathered from the rows, loaded in one call for the
 * current user's tenant, and mapped by id. A tenant list read from config then decides whether a
 * row gets an API path or the image's own file URL. A Spring StopWatch times the search and the
 * filling step and logs both.
 */
package com.calnelor.elephant.image.servicehandler;

import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.CommonEntityServiceHandler;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

@Service
public class CompareTicketHandler extends CommonEntityServiceHandler {

    private final static Logger log = LoggerFactory.getLogger(CompareTicketHandler.class);

    private final CompareImageService imageService;

    private final ConfigService configService;

    /**
     * Matches when either the metadata 'code' or its 'parentCode' is 'compareTicket'.
     */
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('compareTicket') " +
            "|| msg.getMetaData().get('parentCode').equals('compareTicket')")
    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // A missing user is thrown as ValidationException rather than returned as a Left.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        StopWatch stopWatch = new StopWatch("单证查询");
        stopWatch.start("OQS查询");
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = super.conditionSearch(cmd);
        // On an error, or when the pair's first value is 0, the watch is stopped and the base
        // result is returned without any URL filling.
        if (tuple2Either.isLeft()) {
            stopWatch.stop();
            log.info("耗时：{}", stopWatch.prettyPrint());
            return tuple2Either;
        }

        if (tuple2Either.isRight()) {
            if (tuple2Either.get()._1 == 0) {
                stopWatch.stop();
                log.info("耗时：{}", stopWatch.prettyPrint());
                return tuple2Either;
            }
        }

        // StopWatch.start throws IllegalStateException while a task is running, so the search task
        // must be stopped before the filling task starts.
        stopWatch.stop();
        stopWatch.start("是否附件填充");

        // Keeps only rows with a non-empty image_id above 0. A non-numeric image_id makes
        // Long.valueOf throw NumberFormatException.
        List<Long> imageIds =
                tuple2Either.get()._2.stream()
                .filter(map -> ValidatorUtil.isNotEmpty(map.get("image_id")))
                .filter(map -> Long.valueOf(map.get("image_id").toString()) > 0)
                .map(map -> Long.valueOf(map.get("image_id").toString())).collect(Collectors.toList());

        Map<Long, ImageEntity> imageMap = Maps.newHashMap();
        if (ValidatorUtil.isNotEmpty(imageIds)) {
            // Duplicate ids keep the later entity. With no ids, the map stays empty and no image
            // call is made.
            imageMap = this.imageService.selectImages(authorizedUser.getTenantId(), imageIds).stream().collect(
                    Collectors.toMap(BaseEntity::getId, Function.identity(), (o1, o2) -> o2));
        }

        List<String> tenantCodes =
                this.configService.selectDict(0L, DictEnum.NEED_WRAPPER_URL_TENANT_CONFIG.getCode(), String.class);

        // Rows whose image_id is 0 or less, or is not found for this tenant, get no imageUrl.
        for (Map<String, Object> map : tuple2Either.get()._2) {
            if (!ValidatorUtil.isNotEmpty(map.get("image_id"))) {
                continue;
            }
            Long imageId = Long.valueOf(map.get("image_id").toString());
            ImageEntity image;
            if ((image = imageMap.get(imageId)) != null) {
                // Example: image id 42 with getFileTypeHandle() returning ".pdf" gives
                // "/api/image-saas/v1/compare/image/42.pdf?rid=" plus the current time in
                // milliseconds, so the URL differs on every call.
                String fileUrl =  "/api/image-saas/v1/compare/image/" + image.getId()
                        + image.getFileTypeHandle() + "?rid=" + System.currentTimeMillis();

                // With tenantCodes ["T1"], a user of tenant "T2" gets the image's local file URL,
                // or its handle URL when the local one is empty, while a "T1" user keeps the API
                // path. An empty or null list gives every user the API path.
                if (CollectionUtils.isNotEmpty(tenantCodes) && !CollectionUtils.containsAny(tenantCodes, authorizedUser.getTenantCode())) {
                    fileUrl = ValidatorUtil.isNotEmpty(image.getFileUrlLocal()) ? image.getFileUrlLocal() : image.getFileUrlHandle();
                }

                map.put("imageUrl", fileUrl);
            }
        }

        stopWatch.stop();
        log.info("耗时：{}", stopWatch.prettyPrint());

        return tuple2Either;
    }

    public CompareTicketHandler(CompareImageService imageService, ConfigService configService) {
        this.imageService = imageService;
        this.configService = configService;
    }
}
