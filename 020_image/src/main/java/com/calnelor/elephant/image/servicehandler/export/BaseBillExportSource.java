/*
 * Supplies the export stream for base bill entities: isAccept takes single-schema exports whose
 * entity is BaseBill or directly extends it, and source rewrites the incoming query before handing
 * it to a SequenceExportSource. The rewrite runs StatusVisitor over the query, converts the query
 * into a ConditionQueryRequest, lets the tenant's DefaultNewBaseBillService adjust that request,
 * then replaces the query's filters with ones rebuilt from it. Each exported record is also passed
 * through that service's wrapper before leaving the stream.
 */
package com.calnelor.elephant.image.servicehandler.export;

import akka.NotUsed;
import akka.stream.javadsl.Source;

import com.calnelor.elephant.basecommon.dispatch.BeanDispatcher;
import com.calnelor.elephant.basecommon.system.paas.OrgUtils;
import com.calnelor.elephant.image.core.business.application.config.common.service.DictionaryService;
import com.calnelor.elephant.image.core.util.RequestParser;
import com.calnelor.elephant.image.servicehandler.newbasebill.DefaultNewBaseBillService;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.autoconfigurer.SdkConfiguration;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpBi;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpCondition;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpFactory;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpField;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpNode;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpOperator;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpQuery;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRange;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpRel;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpSort;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpValue;
import com.calnelor.ultraman.oqsengine.sdk.query.dsl.ExpVisitor;
import com.calnelor.ultraman.oqsengine.sdk.service.export.ClassifiedRecord;
import com.calnelor.ultraman.oqsengine.sdk.service.export.ExportSource;
import com.calnelor.ultraman.oqsengine.sdk.service.export.impl.SequenceExportSource;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * 数据导出的处理类
 */
@Component
public class BaseBillExportSource implements ExportSource {

    /**
     * Delegate that runs the query and streams records once source has rewritten the filters;
     * built once in the constructor and shared by every export.
     */
    private SequenceExportSource source;
    private OrgUtils orgUtils;

    private DictionaryService dictionaryService;

    /**
     * Resolves the DefaultNewBaseBillService for a tenant id; used both to adjust conditions and
     * to wrap exported records.
     */
    private BeanDispatcher beanDispatcher;

    public BaseBillExportSource(EntityFacade entityFacade, ContextService contextService, SdkConfiguration sdkConfiguration, OrgUtils orgUtils, DictionaryService dictionaryService, BeanDispatcher beanDispatcher) {
        this.orgUtils = orgUtils;
        this.dictionaryService = dictionaryService;
        this.beanDispatcher = beanDispatcher;
        this.source = new SequenceExportSource(entityFacade, 1000, contextService, sdkConfiguration.getExec());
    }

    @Override
    public boolean isAccept(IEntityClass iEntityClass, boolean isMultiSchema, Map<String, Object> map) {
        // Only the entity itself and its direct parent are compared with the BaseBill code: a
        // class whose parent is BaseBill is accepted, a grandchild is not, and a multi-schema
        // export is rejected before either check.
        return !isMultiSchema && (iEntityClass.code().equals(EntityMeta.BaseBill.code()) || (iEntityClass.extendEntityClass() != null && iEntityClass.extendEntityClass().code().equals(EntityMeta.BaseBill.code())));
    }

    @Override
    public int getOrder() {
        // Reports the smallest int value, so no other source can give a lower order.
        return Integer.MIN_VALUE;
    }

    @Override
    public Source<ClassifiedRecord, NotUsed> source(String classifier, IEntityClass iEntityClass, ExpRel query, Map<String, ExpRel> subQuery, Map<String, Object> context) {

        //判断状态 是否是发票类型还是扫描类型
        String pageCode = (String) context.get("PAGE");
        StatusVisitor statusVisitor = new StatusVisitor(pageCode);
        // Must run while the query still holds its original filters, since they are cleared below.
        query.accept(statusVisitor);

        ToConditionQueryRequest toConditionQueryRequest = new ToConditionQueryRequest();

        // Like the visitor, this reads the original filters, so it has to come before the clear.
        query.accept(toConditionQueryRequest);

        ConditionQueryRequest request = toConditionQueryRequest.getConditionQueryRequest();

        // Edits request in place; after this call it may carry an extra ORG_ID condition.
        wrapper(UserInfoHolder.get(), pageCode, request);
        // The caller's query object is mutated: its filters are swapped for those rebuilt from the
        // edited request, so the delegate sees the rewritten conditions rather than the original
        // ones.
        query.getFilters().clear();

        ExpQuery additionalExp = ExpFactory.createFrom(request);
        query.getFilters().addAll(additionalExp.getFilters());

        DefaultNewBaseBillService service = beanDispatcher.dispatch(UserInfoHolder.get().getTenantId(), DefaultNewBaseBillService.class);


        // A null classifier falls back to the entity class code; each record from the delegate is
        // mapped through the tenant's service wrapper.
        return source.source(Optional.ofNullable(classifier).orElse(iEntityClass.code()), iEntityClass, query, subQuery, context).map(record -> service.wrapper(record));

    }


    /**
     * Returns 0 for every argument, so this source compares equal to all others.
     */
    @Override
    public int compareTo(ExportSource o) {

        //不需要排序
        return 0;
    }

    /**
     * Hands the request to the tenant's handleConditionSearch; when that returns false the request
     * gets an ORG_ID equals "-1" condition, so the rebuilt query is limited to that org id value.
     */
    private void wrapper(IAuthorizedUser user, String pageCode, ConditionQueryRequest request) {
        RequestParser requestParser = RequestParser.parse(request);
        boolean flag = beanDispatcher.dispatch(user.getTenantId(), DefaultNewBaseBillService.class).handleConditionSearch(user, pageCode, request);
        if (!flag) {
            requestParser.field(EntityMeta.BaseBill.ORG_ID.code(), ConditionOp.eq, new Object[]{"-1"});
        }
    }

    /**
     * Flattens a two-level filter tree into a request: each top-level node and each of its
     * children is cast to ExpCondition, so any other node type throws ClassCastException. For a
     * child such as status eq with values A and B, the first ExpField name and every ExpValue
     * string are passed to the parser with the operator's op; a child with no field uses an empty
     * name.
     */
    private ConditionQueryRequest parse(ExpRel query) {
        ConditionQueryRequest request = new ConditionQueryRequest();
        RequestParser requestParser = RequestParser.parse(request);

        query.getFilters().forEach(expNode -> {
            ExpCondition condition = (ExpCondition) expNode;

            condition.getExpNodes().forEach(en -> {
                ExpCondition cd = (ExpCondition) en;
                String field = cd.getExpNodes().stream().filter(n -> n instanceof ExpField).map(f -> ((ExpField) f).getName()).findFirst().orElse("");
                List<String> values = cd.getExpNodes().stream().filter(n -> n instanceof ExpValue).map(v -> ((ExpValue) v).getStrValue()).collect(Collectors.toList());

                requestParser.field(field, cd.getOperator().getOp(), values);
            });
        });

        return request;
    }

    /**
     * Walks a query and keeps the string value of a bill_data_status condition; AND and OR nodes
     * recurse into their children, other conditions are checked directly.
     */
    class StatusVisitor implements ExpVisitor<Void> {

        private String status;

        private String type;

        public StatusVisitor(String type) {
            this.type = type;
        }

        /**
         * Null when no bill_data_status condition with a value was visited.
         */
        public String getStatus() {
            return status;
        }

        /**
         * Field, value, bi, sort and range nodes are not inspected on their own; they are read
         * only through their parent condition.
         */
        @Override
        public Void visit(ExpField expField) {

            return null;
        }

        @Override
        public Void visit(ExpCondition expCondition) {
            //bill_data_status
            if (expCondition.getOperator() == ExpOperator.AND || expCondition.getOperator() == ExpOperator.OR) {
                expCondition.getExpNodes().stream().forEach(x -> {
                    x.accept(this);
                });
            } else {
                Optional<ExpNode> fieldNode = expCondition.getExpNodes().stream().filter(x -> x instanceof ExpField).findFirst();
                if (fieldNode.isPresent()) {
                    // Only the first field of a leaf condition is checked and only its first value
                    // is kept; a later matching condition overwrites an earlier one, so the last
                    // one visited wins.
                    if (((ExpField) fieldNode.get()).getName().equals("bill_data_status")) {
                        //bill_data_status 说明发票查询
                        Optional<ExpNode> value = expCondition.getExpNodes().stream().filter(x -> x instanceof ExpValue).findFirst();
                        if (value.isPresent()) {
                            ExpValue expValue = (ExpValue) value.get();
                            this.status = expValue.getStrValue();
                        }
                    }
                }
            }

            return null;
        }

        @Override
        public Void visit(ExpValue expValue) {
            return null;
        }

        @Override
        public Void visit(ExpBi expBi) {
            return null;
        }

        @Override
        public Void visit(ExpSort expSort) {
            return null;
        }

        @Override
        public Void visit(ExpRange expRange) {
            return null;
        }
    }

}
