/*
 * Runs SQL-style queries for an entity class through the entity service client and converts the
 * rows it returns. findRecordsBySql calls findRecords, which builds the request with
 * toSelectBySql, blocks for the reply, and turns each row into a Record; the Records are then
 * flattened to maps. toSelectBySql copies paging, the entity and the requested fields, and
 * prefixes the SQL with AND. It also lists every jsonfields column in a select segment, aliasing
 * as sortN those that appear after ORDER BY. translateQuerySql goes the other way, rewriting each
 * field's jsonfields storage reference to the field's name.
 */
package com.calnelor.ultraman.oqsengine.data.om.service.impl;

import akka.grpc.javadsl.SingleResponseRequestBuilder;

import com.google.common.collect.Lists;
import com.calnelor.ultraman.oqsengine.data.om.service.SqlQueryService;
import com.calnelor.ultraman.oqsengine.data.om.vo.SqlQueryRequest;
import com.calnelor.ultraman.oqsengine.pojo.converter.IEntityClassHelper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.reader.IEntityClassReader;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.EntityServiceClient;
import com.calnelor.ultraman.oqsengine.sdk.OperationResult;
import com.calnelor.ultraman.oqsengine.sdk.QueryFieldsUp;
import com.calnelor.ultraman.oqsengine.sdk.SelectBySql;
import com.calnelor.ultraman.oqsengine.sdk.service.HandleResultValueService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.EntityItem;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SqlQueryServiceImpl implements SqlQueryService {

    private final EntityServiceClient entityServiceClient;
    private final ContextService contextService;

    @Autowired
    private HandleResultValueService handleResultValueService;


    /**
     * Matches "order by" with any run of whitespace, in any case; only the first match is used
     * below.
     */
    private final Pattern orderByRegex = Pattern.compile("order\\s+by", Pattern.CASE_INSENSITIVE);
    //json字段名称.storageName
    private final Pattern storageNameRegex = Pattern.compile("jsonfields\\.[0-9]{19}[SL0-9]{1,2}", Pattern.CASE_INSENSITIVE);

    public SqlQueryServiceImpl(
            EntityServiceClient entityServiceClient,
            ContextService contextService) {
        this.entityServiceClient = entityServiceClient;
        this.contextService = contextService;
    }

    /**
     * sql 查询方式
     *
     * @param entityClass
     * @param sqlCondition
     * @return
     */

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> findRecordsBySql(
            IEntityClass entityClass,
            SqlQueryRequest sqlCondition) {

        // The total-row count passes through unchanged. Each Record becomes a map keyed by the
        // condition's string keys, or an empty key set when there is no condition.
        return findRecords(entityClass, sqlCondition)
                .map(tuple -> {

                    List<Map<String, Object>> mapResult = tuple._2().stream().map(record ->
                            record.toMap(Optional.ofNullable(sqlCondition.getCondition())
                                    .map(ConditionQueryRequest::getStringKeys)
                                    .orElseGet(Collections::emptySet))
                    )
                            .collect(Collectors.toList());

                    return Tuple.of(tuple._1(), mapResult);
                });
    }

    /**
     * 查询转换
     *
     * @param entityClass
     * @param querySql
     * @return
     */
    @Override
    public String translateQuerySql(IEntityClass entityClass, String querySql) {
        // Fields are applied one after another, so each replacement works on the text left by the
        // previous field.
        for (IEntityField field : entityClass.fields()) {
            querySql = convertToCode(querySql, field);
        }
        return querySql;
    }


    /**
     * join blocks the calling thread; a failed future surfaces as a CompletionException rather
     * than as a Left.
     */
    Either<String, Tuple2<Integer, List<Record>>> findRecords(
            IEntityClass entityClass,
            SqlQueryRequest sqlCondition) {

        SingleResponseRequestBuilder<SelectBySql, OperationResult> requestBuilder = entityServiceClient.selectBySql();

        OperationResult result = requestBuilder.invoke(toSelectBySql(entityClass, sqlCondition))
                .toCompletableFuture()
                .join();


        // Only an OK code counts as success; any other code returns the service message as a Left.
        if (result.getCode() == OperationResult.Code.OK) {
            // 转换成Record

            List<Record> repList = result.getQueryResultList().stream().map(x ->
                    handleResultValueService.toRecord(entityClass, x)
            ).collect(Collectors.toList());

            // The count is the service's total row count, not the size of this page's list.
            Tuple2<Integer, List<Record>> queryResult = Tuple.of(result.getTotalRow(), repList);

            return Either.right(queryResult);
        }

        // otherwise
        // fail
        return Either.left(result.getMessage());
    }

    /**
     * conditionQueryRequest 转换成rpc请求类型
     *
     * @param sqlCondition
     * @return
     */
    SelectBySql toSelectBySql(IEntityClass entityClass, SqlQueryRequest sqlCondition) {


        SelectBySql.Builder select = SelectBySql.newBuilder();

        // The condition may be null; paging and query fields are then left unset.
        ConditionQueryRequest condition = sqlCondition.getCondition();
        //分页page
        if (null != condition && null != condition.getPageNo()) {
            select.setPageNo(condition.getPageNo());
        }

        //分页limit
        if (null != condition && null != condition.getPageSize()) {
            select.setPageSize(condition.getPageSize());
        }

        //设置实体值

        select.setEntity(IEntityClassHelper.toEntityUp(entityClass));

        //设置查询字段
        EntityItem entityItem = null == condition ? null : condition.getEntity();
        // Query fields are added only when the condition names an entity item.
        if (entityItem != null) {
            select.addAllQueryFields(toQueryFields(entityClass, entityItem));
        }


        //设置查询条件部分
        if (!StringUtils.isEmpty(sqlCondition.getSql())) {
            //找出sql中出现的jsonfields字段名称
            List<String> storageNames = findAllJsonFields(sqlCondition.getSql());

            //查询sql
            String whereSql = new StringBuffer(sqlCondition.getSql()).toString();

            //SELECT 参数
            List<String> segmentSqls = Lists.newArrayList(storageNames);

            // 检查OrderBy中是否同时含有查询语句，并做出替换
            Matcher result = orderByRegex.matcher(whereSql);
            // Example: for "jsonfields.1111111111111111111S='x' order by
            // jsonfields.2222222222222222222L desc", only the second name occurs after ORDER BY.
            // The WHERE text becomes "... order by sort1 desc", and the segment becomes
            // "jsonfields.1111111111111111111S,jsonfields.2222222222222222222L AS sort1".
            if (result.find()) {
                String segmentSql = whereSql.substring(result.end());
                //解析出运行过程中出现的jsonfield字段名称
                for (int i = 0; i < storageNames.size(); i++) {
                    String sn = storageNames.get(i);
                    // The alias number is the name's position in storageNames, so aliases can skip
                    // numbers.
                    if (segmentSql.contains(sn)) {
                        segmentSqls.remove(sn);
                        segmentSqls.add(String.format("%s AS sort%s", sn, i));
                        segmentSql = segmentSql.replace(sn, "sort" + i);
                        // The text up to ORDER BY is never rewritten, so the original match end
                        // still marks the cut point after earlier replacements.
                        whereSql = whereSql.substring(0, result.end()) + segmentSql;
                    }
                }
            }

            //whereSql
            if (!StringUtils.isEmpty(whereSql)) {
                //and 默认方式
                select.setWhereSql("AND " + whereSql);
            }
            //segmentSql
            String selectSegmentSql = segmentSqls.stream().distinct().collect(Collectors.joining(","));
            // The segment is sent with a leading " ," and only when at least one jsonfields name
            // was found.
            if (!StringUtils.isEmpty(selectSegmentSql)) {
                select.setSelectSegmentSql(" ," + selectSegmentSql);
            }
        }

        return select.build();
    }


    /**
     * 配置查询字段
     *
     * @param entityClass
     * @param entityItem
     * @return
     */
    private static List<QueryFieldsUp> toQueryFields(IEntityClass entityClass, EntityItem entityItem) {
        // Related-entity fields are addressed as "code.field". Names the reader cannot resolve to
        // a column are dropped without error.
        IEntityClassReader reader = new IEntityClassReader(entityClass);
        Stream<String> fieldsUp = Optional.ofNullable(entityItem).map(EntityItem::getFields).orElseGet(Collections::emptyList).stream();
        Stream<String> fieldsUpFromRelatedEntities = Optional.ofNullable(entityItem).map(EntityItem::getEntities).orElseGet(Collections::emptyList).stream()
                .flatMap(subEntityItem -> subEntityItem.getFields().stream().map(x -> subEntityItem.getCode() + "." + x)
                );

        return Stream.concat(fieldsUp, fieldsUpFromRelatedEntities)
                .map(reader::column)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(column -> QueryFieldsUp.newBuilder().setCode(column.name()).setId(column.id()).build())
                .collect(Collectors.toList());
    }


    /**
     * 将whereSql中的jsonFileds的fileName 转换成code
     *
     * @param whereSql
     * @param field
     * @return
     */
    private String convertToCode(String whereSql, IEntityField field) {

        // A fresh pattern is built for each field from its id and type.
        Pattern storageNameRegex = getJsonFieldPattern(field);

        Matcher result = storageNameRegex.matcher(whereSql);

        // Every match is replaced by the field's name, not just the first.
        return result.replaceAll(field.name());
    }

    /**
     * 获取whereSql中jsonFileds的统计字段使用名称
     *
     * @param whereSql
     * @return
     */
    private List<String> findAllJsonFields(String whereSql) {

        // Names are kept in order of first appearance, with duplicates skipped.
        Matcher result = storageNameRegex.matcher(whereSql);
        List<String> list = Lists.newArrayList();

        while (result.find()) {
            if (!list.contains(result.group())) {
                list.add(result.group());
            }
        }
        return list;
    }


    //根据field类型匹配正则格式
    //S：string形式字段包括 枚举类型
    //L: long型数字字段包括 数字类型/日期类型/布尔类型
    Pattern getJsonFieldPattern(IEntityField field) {
        // The suffix class limits which storage suffix matches. For example, a STRING field with
        // id 123 matches "jsonfields.123S" but not "jsonfields.123L", while types not listed
        // accept either letter. Digits are also allowed in the suffix, and matching ignores case.
        switch (field.type()) {
            case STRING:
            case ENUM:
            case STRINGS:
                return Pattern.compile(String.format("jsonfields\\.%s[S0-9]{1,2}", field.id()), Pattern.CASE_INSENSITIVE);
            case LONG:
            case BOOLEAN:
            case DATETIME:
            case DECIMAL:
                return Pattern.compile(String.format("jsonfields\\.%s[L0-9]{1,2}", field.id()), Pattern.CASE_INSENSITIVE);
            default:
                return Pattern.compile(String.format("jsonfields\\.%s[SL0-9]{1,2}", field.id()), Pattern.CASE_INSENSITIVE);

        }
    }


}
