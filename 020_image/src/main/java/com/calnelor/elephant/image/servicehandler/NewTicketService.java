/*
 * Runs condition searches for ticket entities and adds image details to each returned row. It gets
 * the current user and works out the page code. When the page's dictionary settings turn them on,
 * it narrows the query by the user's organisations or areas. It also rewrites area and label
 * conditions and can hide zero-balance rows. conditionOrSearchSupport then runs the query. Each
 * returned row gets an is_attachment flag and, where an image matches, an imageUrl. One StopWatch
 * is started and stopped around each phase, and its timings are logged.
 */
package com.calnelor.elephant.image.servicehandler;

import static java.lang.Boolean.FALSE;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.config.common.service.ConfigService;
import com.calnelor.elephant.image.core.business.domain.repository.RepositoryFacade;
import com.calnelor.elephant.image.core.business.enums.DictEnum;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.facade.application.config.dictionary.DictionaryFacade;
import com.calnelor.elephant.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.CommonEntityServiceHandler;
import com.calnelor.elephant.image.core.util.ImageOrgUtils;
import com.calnelor.elephant.image.core.util.RequestParser;
import com.calnelor.general.ultraman.store.UltramanDataStoreFacadeWrapper;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tech.base.core.dispatcher.anno.QueryHandler;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.EntityInstance;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.service.BusinessFacade;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.facade.result.ResultStatus;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

/**
 * Spring service whose final fields are injected through the Lombok-generated public constructor;
 * getEntityClass, used below, comes from CommonEntityServiceHandler.
 */
@Service
@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
@Slf4j
public class NewTicketService extends CommonEntityServiceHandler {

    private final ImageService imageService;

    private final ImageOrgUtils imageOrgUtils;

    private final DictionaryFacade dictionaryFacade;

    private final ConfigSettingsService configSettingsService;

    private final UltramanDataStoreFacadeWrapper ultramanDataStoreFacadeWrapper;

    private final BusinessFacade businessFacade;

    private final RepositoryFacade repositoryFacade;

    private final EntityFacade entityFacade;

    private final ContextService contextService;

    private final ConfigService configService;

    /**
     * Dispatched when the message metadata code or parentCode is 'ticket'; the left side carries
     * an error message, the right side the total row count and the rows.
     */
    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('ticket') || msg.getMetaData().get('parentCode').equals('ticket')")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(
        ConditionSearchCmd cmd) {
        // A missing user throws a ValidationException instead of returning a left value.
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        StopWatch stopWatch = new StopWatch("单证查询");

        RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());

        // When the command carries no page code, the first value of a page_code condition in the
        // request is used instead.
        String pageCode = cmd.getPageCode();
        if (ValidatorUtil.isEmpty(pageCode) && ValidatorUtil
            .isNotEmpty(requestParser.value("page_code"))) {
            pageCode = requestParser.value("page_code").get(0);
        }

        // 开启组织过滤
        if (dictionaryFacade.isOpenOrgQuery(pageCode, authorizedUser.getTenantId(),
            authorizedUser.getTenantCode())) {
            stopWatch.start("组织id查询");

            // The boolean is the administrator flag and the list holds the user's organisation
            // ids; only non-administrators are filtered.
            Tuple2<Boolean, List<Long>> tuple = imageOrgUtils.getCurrentUserOrgIds(
                authorizedUser.getTenantId(),
                authorizedUser.getId());

            // 如果没有管理员权限，就按组织过滤；否则不过滤
            if (FALSE.equals(tuple._1)) {
                List<Long> orgIds = tuple._2;
                if (ValidatorUtil.isEmpty(orgIds)) {
                    // A non-administrator with no organisations gets a zero total and an empty
                    // list without any query being run.
                    return Either.right(new Tuple2<>(0, new ArrayList<>()));
                }
                requestParser.field(EntityMeta.Ticket.ORG_ID.code(), ConditionOp.in, orgIds);
            }

            stopWatch.stop();
        }

        // 设置区域id
        if (ValidatorUtil.isNotEmpty(requestParser.subValue("area", EntityMeta.Ticket.ID.code()))){
            List<String> values = requestParser.subValue("area", EntityMeta.Ticket.ID.code());
            requestParser.removeSubField("area", EntityMeta.Ticket.ID.code());
            requestParser.field(EntityMeta.Ticket.AREA_ID.code(), ConditionOp.in, values);
        }

        // 区域过滤
        if (dictionaryFacade.isOpenAreaQuery(pageCode, authorizedUser.getTenantId(), authorizedUser.getTenantCode())) {
            // Reuses the organisation lookup and timer label; the same organisation ids constrain
            // AREA_ID. When both filters are on, the lookup runs twice.
            stopWatch.start("组织id查询");
            Tuple2<Boolean, List<Long>> tuple = imageOrgUtils.getCurrentUserOrgIds(authorizedUser.getTenantId(), authorizedUser.getId());

            // 如果没有管理员权限，就按区域过滤；否则不过滤
            if (FALSE.equals(tuple._1)) {
                List<Long> orgIds = tuple._2;
                if (ValidatorUtil.isEmpty(orgIds)) {
                    return Either.right(new Tuple2<>(0, new ArrayList<>()));
                }
                requestParser.field(EntityMeta.Ticket.AREA_ID.code(), ConditionOp.in, orgIds);
            }
            stopWatch.stop();
        }

        // 待处理池多用途控制：待处理池默认不展示余额为0的数据
        if ("todoImagePool".equals(pageCode)) {
            // 多用途 类型:1是,0否
            Integer isMultipurposeTicket = configSettingsService
                .select(authorizedUser.getTenantId(),
                    EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class,
                    YesOrNoEnum.NO.getCode());

            if (YesOrNoEnum.YES.getCode().equals(isMultipurposeTicket)) {
                requestParser.field(EntityMeta.Ticket.BALANCE_AMOUNT.code(), ConditionOp.ne, 0);
            }
        }

        ConditionQueryRequest request = cmd.getConditionQueryRequest();
        // 标签key值
        String labelKey = "all_system_labels";
        List<FieldCondition> fields = request.getConditions().getFields();
        // c stays the original command unless a label condition with values is found.
        ConditionSearchCmd c = cmd;
        // 如果有全部标签查询条件则换为系统标签
        if (fields.stream().anyMatch(f -> StringUtils.equals(f.getCode(), labelKey))) {
            // A null or empty value list leaves the command unchanged, so the all_system_labels
            // condition is passed through as it is.
            List<String> labelIds = getConditionFieldValue(labelKey, cmd.getConditionQueryRequest());
            if (CollectionUtils.isNotEmpty(labelIds)){
                // The rebuilt request keeps the original page number, page size and sort order.
                RequestBuilder builder = new RequestBuilder().pageNo(request.getPageNo()).pageSize(request.getPageSize());
                request.getSort().forEach(s -> builder.sort(s.getField(), s.getOrder()));
                ExpQuery query1 = ExpFactory.createFrom(cmd.getConditionQueryRequest());
                // Copies every condition into the builder and renames all_system_labels to
                // systemLabel.id. The rename also changes the FieldCondition objects held by the
                // original request.
                fields.forEach(f -> {
                    if (StringUtils.equals(f.getCode(), labelKey)) {
                        String mainSysLabelId = "systemLabel" + ".id";
                        f.setCode(mainSysLabelId);
                        builder.field(mainSysLabelId, f.getOperation(), f.getValue());
                    } else {
                        builder.field(f.getCode(), f.getOperation(), f.getValue());
                    }
                });
                ExpQuery query2 = ExpFactory.createFrom(builder.build());
                // The new command ORs the original query with the rebuilt one. The original query
                // is built before the field codes are renamed in place, so it keeps the original
                // conditions.
                c = new ConditionSearchCmd(cmd.getBoId(), query1.mergeOr(query2), cmd.version(), pageCode);
            }
        }
        log.debug("Ticket二开查询条件:{}", JSON.toJSONString(c));
        stopWatch.start("OQS查询");
        // Any failure inside the search comes back as a left value, not as an exception.
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = conditionOrSearchSupport(c);

        // An error or a zero total is returned at once, with no attachment or URL work; the watch
        // is stopped first so its timings can still be logged.
        if (tuple2Either.isLeft() || (tuple2Either.isRight() && tuple2Either.get()._1 == 0)) {
            stopWatch.stop();
            log.info("耗时：{}", stopWatch.prettyPrint());

            return tuple2Either;
        }
        stopWatch.stop();
        log.info("耗时：{}", stopWatch.prettyPrint());

        stopWatch.start("是否附件填充");
        //批量根据图片id，获取图片集合
        List<Long> imageIds = tuple2Either.get()._2
            .stream()
            .filter(d -> ValidatorUtil.isNotEmpty(d.get("image_id")))
            .filter(d -> Long.valueOf(d.get("image_id").toString()) > 0)
            .map(d -> Long.valueOf(d.get("image_id").toString()))
            .collect(Collectors.toList());

        // Empty defaults make the lookups below return null when there are no image ids.
        Map<Long, List<ImageEntity>> imageEntityMap = Maps.newHashMap();
        Map<Long, ImageEntity> imageMap = Maps.newHashMap();
        if (ValidatorUtil.isNotEmpty(imageIds)) {
            // If two images share an id, the later one wins.
            imageMap = imageService
                .selectImages(authorizedUser.getTenantId(), imageIds)
                .stream()
                .collect(Collectors
                    .toMap(BaseEntity::getId, Function.identity(), (o1, o2) -> o2));
            // Groups attachment and sales-list images by the ticket image they belong to; images
            // without a ticket image id are dropped.
            imageEntityMap = imageService
                .selectTicketAttachmentAndSalesList(authorizedUser.getTenantId(), imageIds).stream()
                .filter(imageEntity -> ValidatorUtil.isNotEmpty(imageEntity.getTicketImageId()))
                .collect(Collectors.groupingBy(ImageEntity::getTicketImageId));
        }

        //根据租户配置，是否返回代理地址
        List<String> tenantCodes = configService
            .selectDict(0L, DictEnum.NEED_WRAPPER_URL_TENANT_CONFIG.getCode(), String.class);
        // Rows are changed in place, so the returned Either carries the added keys.
        for (Map<String, Object> map : tuple2Either.get()._2) {
            //数据中包含image_id时匹配附件状态
            if (ValidatorUtil.isNotEmpty(map.get("image_id"))) {
                // Non-positive ids are also parsed here, but they were never looked up, so such
                // rows get is_attachment false and no imageUrl.
                Long imageId = Long.valueOf(map.get("image_id").toString());
                if (ValidatorUtil.isNotEmpty(imageEntityMap.get(imageId))) {
                    map.put("is_attachment", true);
                } else {
                    map.put("is_attachment", false);
                }
                ImageEntity image;
                //添加图片url
                if ((image = imageMap.get(imageId)) != null) {
                    // For image 42 with a file type handle of .jpg this gives
                    // /api/image-saas/v1/image/42.jpg?rid= followed by the current milliseconds,
                    // so each call yields a different URL.
                    String fileUrl = "/api/image-saas/v1/image/" + image.getId() + image
                        .getFileTypeHandle() + "?rid=" + System.currentTimeMillis();
                    //不在租户配置中，则返回图片存储地址
                    if (CollectionUtils.isNotEmpty(tenantCodes) && !CollectionUtils
                        .containsAny(tenantCodes, authorizedUser.getTenantCode())) {
                        fileUrl = ValidatorUtil.isNotEmpty(image.getFileUrlLocal())
                            ? image.getFileUrlLocal()
                            : image.getFileUrlHandle();
                    }
                    map.put("imageUrl", fileUrl);
                }
            } else {
                // Rows without an image_id are always marked as having no attachment.
                map.put("is_attachment", false);
            }
        }
        stopWatch.stop();
        log.info("耗时：{}", stopWatch.prettyPrint());

        return tuple2Either;
    }

    /**
     * Picks one of three query paths for the entity class resolved from the command. For tree
     * queries it uses the new data store when the repository facade allows it, and otherwise
     * BusinessFacade, whose instances are turned into maps with toMap(null). Other queries go
     * through EntityFacade, and rows are converted with the request's string keys. Any exception
     * is logged and returned as a left value holding its message.
     */
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionOrSearchSupport(ConditionSearchCmd cmd) {
        try {

            Optional<IEntityClass> entityClassOp = getEntityClass(cmd);

            if(entityClassOp.isPresent()){

                if(cmd.isUseTree()){

                    if(repositoryFacade.isUseNewRepository(entityClassOp.get())){

                        DataCollection<Map<String, Object>> dataCollection = ultramanDataStoreFacadeWrapper.findCollectionMapByCondition(entityClassOp.get(), cmd.getTree());


                        return Either.right(Tuple.of(dataCollection.getRowNum(), dataCollection.getRows()));
                    }

                    DataCollection<EntityInstance> dataCollection = businessFacade.findByCondition(entityClassOp.get(), cmd.getTree());

                    List<Map<String, Object>> rows = dataCollection.getRows().stream().map(a -> a.getRecord().toMap(null)).collect(Collectors.toList());

                    return Either.right(Tuple.of(dataCollection.getRowNum(), rows));
                }


                // search oqs entity
                ConditionQueryRequest request = cmd.getConditionQueryRequest();

                // join blocks until the query finishes; a failed result status becomes a left
                // value holding its message.
                return entityFacade.query(entityClassOp.get(), ExpFactory
                        .createFrom(request),
                    contextService.getAll())
                    .thenApply(r ->
                        r.map(d -> Tuple.of(d.getRowNum(), d.getRows().stream()
                            .map(r0 -> r0.toMap(request.getStringKeys()))
                            .collect(Collectors.toList()))))
                    .toCompletableFuture().join().mapLeft(ResultStatus::getMessage);
            }

            // An entity class that cannot be resolved gives this left message rather than an
            // exception.
            return Either.left("查询对象不存在");

        } catch (Exception e) {
            log.error("ConditionSearch Error ", e);
            return Either.left(e.getMessage());
        }
    }

    // 获取筛选条件对应字段的值
    private List<String> getConditionFieldValue(String fieldKey, ConditionQueryRequest queryRequest) {
        // When several conditions share a code, the first non-null value is kept; a null value
        // is stored as-is.
        Map<String, List<String>> filedMap = queryRequest.getConditions().getFields().stream().collect(HashMap::new, (m, f) -> m.putIfAbsent(f.getCode(), f.getValue()), Map::putAll);
        // Returns null when no condition has the given code; the caller checks for this with
        // isNotEmpty.
        return filedMap.getOrDefault(fieldKey, null);
    }

}
