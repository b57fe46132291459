/*
 * Intercepts condition searches for the ticket entity, or for entities whose parent code is
 * ticket, and narrows the query according to page_code before running the inherited search. For
 * every page except scan-check and back-ticket, it then marks each returned row with
 * is_attachment. Conditions are indexed into a map by code, and the page branch edits the query
 * through a RequestParser. Organisation ids from OpenapiService restrict scope on four pages.
 * After the search, the rows' image ids are looked up through ImageService in one call and grouped
 * by ticket image id to set the flag.
 */
package com.calnelor.elephant.wilmar.image.Servicehandler;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.log.LogMqUtils;
import com.calnelor.elephant.basecommon.system.paas.UserUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.util.CommonEntityServiceHandler;
import com.calnelor.elephant.wilmar.image.core.util.RequestParser;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;

/**
 * 描述:
 * 单证表
 **/
@Service
public class NewTicketService extends CommonEntityServiceHandler  {

    @Autowired
    private ImageService imageService;

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private UserUtils userUtils;

    @Autowired
    private OpenapiService openapiService;

    private static final Logger logger = LoggerFactory.getLogger(LogMqUtils.class);

    @Override
    @QueryHandler(condition = "msg.getMetaData().get('code').equals('ticket') || msg.getMetaData().get('parentCode').equals('ticket')")
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        StopWatch stopWatch = new StopWatch("单证查询");
        stopWatch.start("数据准备");
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if(null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Built before any branch runs, so every branch edits the same parser, and the parent
        // search later runs on cmd.
        RequestParser requestParser = RequestParser.parse(cmd.getConditionQueryRequest());
        String pageCode = "";
        //取出page_code
        List<FieldCondition> fieldConditions = cmd.getConditionQueryRequest().getConditions().getFields();
        // When the same field code appears twice in the conditions, the first non-null value is
        // kept; a null value is stored as-is.
        Map<String,List<String>> filedMap = fieldConditions.stream().collect(HashMap::new, (m, f) -> m.putIfAbsent(f.getCode(), f.getValue()), Map::putAll);
        // Only the first value of the first page_code condition counts.
        if(filedMap.containsKey("page_code")){
            pageCode = filedMap.get("page_code").get(0);
        }
        stopWatch.stop();
        // Only the scan-check and back-ticket pages switch this off, which skips the attachment
        // lookup after the search.
        boolean needAttach = true;
        if(PageCodeEnum.SCAN_CHECK.getCode().equals(pageCode)){
            // 影像检查无需填充附件
            needAttach = false;
            stopWatch.start("影像校验数据准备");
            // For the locked check status, any commit user is required (id > 0) instead of the
            // client's value. A SCAN_CHECK request without ticket_check_status skips this step.
            if(ValidatorUtil.isNotEmpty(filedMap.get("ticket_check_status")) && BillCheckStatusEnum.BENN_LOCKED.getCode().toString().equals(filedMap.get("ticket_check_status").get(0))){
                requestParser.removeField("commit_user_id");
                requestParser.field("commit_user_id", ConditionOp.gt,0L);
            }
            // Drops the client's scan_user_id filter on the scan-check page.
            requestParser.removeField("scan_user_id");
            stopWatch.stop();
            stopWatch.start("组织id查询");
            // Org scope: a FALSE first element restricts org_id to the returned ids, and an empty
            // list ends the request with a zero count and no rows. Any other first element leaves
            // org_id open. The three branches below repeat this rule.
            Tuple2<Boolean, List<Long>> tuple = openapiService.getCurrentUserOrgIds(authorizedUser.getTenantId(), authorizedUser.getId());
            if(Boolean.FALSE.equals(tuple._1)){
                List<Long> orgIds = tuple._2;
                if(ValidatorUtil.isEmpty(orgIds)){
                    return Either.right(new Tuple2(0, new ArrayList<>()));
                }
                requestParser.field("org_id", ConditionOp.in, orgIds);
            }
            stopWatch.stop();
        }else if(PageCodeEnum.COMPANY_TICKET.getCode().equals(pageCode)){
            stopWatch.start("公共单证池数据准备");
            Tuple2<Boolean, List<Long>> tuple = openapiService.getCurrentUserOrgIds(authorizedUser.getTenantId(), authorizedUser.getId());
            if(Boolean.FALSE.equals(tuple._1)){
                List<Long> orgIds = tuple._2;
                if(ValidatorUtil.isEmpty(orgIds)){
                    return Either.right(new Tuple2(0, new ArrayList<>()));
                }
                requestParser.field("org_id", ConditionOp.in, orgIds);
            }
            stopWatch.stop();
        }else if(PageCodeEnum.BACK_TICKET.getCode().equals(pageCode)){
            stopWatch.start("退回代办数据准备");
            needAttach = false;
            Tuple2<Boolean, List<Long>> tuple = openapiService.getCurrentUserOrgIds(authorizedUser.getTenantId(), authorizedUser.getId());
            if(Boolean.FALSE.equals(tuple._1)){
                List<Long> orgIds = tuple._2;
                if(ValidatorUtil.isEmpty(orgIds)){
                    return Either.right(new Tuple2(0, new ArrayList<>()));
                }
                requestParser.field("org_id", ConditionOp.in, orgIds);
            }
            // Back-ticket page also drops the client's create_user_id and scan_user_id filters.
            requestParser.removeField("create_user_id","scan_user_id");
            stopWatch.stop();
        }else if(PageCodeEnum.ALL_TICKET.getCode().equals(pageCode)){
            stopWatch.start("全量影像池下的单证影像数据准备");
            Tuple2<Boolean, List<Long>> tuple = openapiService.getCurrentUserOrgIds(authorizedUser.getTenantId(), authorizedUser.getId());
            if(Boolean.FALSE.equals(tuple._1)){
                List<Long> orgIds = tuple._2;
                if(ValidatorUtil.isEmpty(orgIds)){
                    return Either.right(new Tuple2(0, new ArrayList<>()));
                }
                requestParser.field("org_id", ConditionOp.in, orgIds);
            }
            stopWatch.stop();
        }
        // page_code is removed only when a value was found for it.
        if(ValidatorUtil.isNotEmpty(pageCode)){
            //删除多余字段
            requestParser.removeField("page_code");
        }
        logger.debug("Ticket二开查询条件:{}", JSON.toJSONString(cmd));
        stopWatch.start("OQS查询");
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> tuple2Either = super.conditionSearch(cmd);
        // && binds tighter than ||, so this returns early on a Left or on a zero count, after
        // stopping the watch and logging. The attachment step below therefore only sees a Right
        // with a non-zero count.
        if(tuple2Either.isLeft() || tuple2Either.isRight() && tuple2Either.get()._1 == 0){
            stopWatch.stop();
            logger.info("耗时：{}",stopWatch.prettyPrint());
            return tuple2Either;
        }
        stopWatch.stop();
        if(!needAttach){
            logger.info("耗时：{}",stopWatch.prettyPrint());
            return tuple2Either;
        }
        //是否附件填充
        stopWatch.start("是否附件填充");
        //单据影像id
        List<Long> imageIds = tuple2Either.get()._2.stream().filter((Map<String, Object> map1) -> ValidatorUtil.isNotEmpty(map1.get("image_id")))
                .filter((Map<String, Object> map1) -> Long.valueOf(map1.get("image_id").toString()) > 0)
                .map((Map<String, Object> map1) -> {
                    return Long.valueOf(map1.get("image_id").toString());
                }).collect(Collectors.toList());
        // 单证附件信息，按单证影像id分组
        Map<Long, List<ImageEntity>> imageEntityMap = imageService.selectTicketAttachmentAndSalesList(authorizedUser.getTenantId(), imageIds)
                .stream()
                .filter(imageEntity -> ValidatorUtil.isNotEmpty(imageEntity.getTicketImageId()))
                .collect(Collectors.groupingBy(ImageEntity::getTicketImageId));
        // Rows are changed in place, so the returned Either carries is_attachment on every row.
        // The flag is true only when the row's image id has a non-empty group, and false for rows
        // without an image_id.
        for(Map<String, Object> map : tuple2Either.get()._2){
            if(ValidatorUtil.isNotEmpty(map.get("image_id"))){
                Long imageId = Long.valueOf(map.get("image_id").toString());
                if(ValidatorUtil.isNotEmpty(imageEntityMap.get(imageId))){
                    //是否有附件
                    map.put("is_attachment", true);
                }else {
                    map.put("is_attachment", false);
                }
            }else {
                map.put("is_attachment", false);
            }
        }
        // Only this exit and the two earlier returns after the search log the timings.
        stopWatch.stop();
        logger.info("耗时：{}",stopWatch.prettyPrint());
        return tuple2Either;
    }
}
