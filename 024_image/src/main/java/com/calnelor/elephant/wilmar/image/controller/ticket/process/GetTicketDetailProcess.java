/*
 * Builds the detail view of an image for the logged-in user's tenant. The view holds the image URL
 * and flags, the image's copies, and its tickets with display names and label names. process fills
 * one JSONObject through getImageCopyList, then getTicketDataList, then getTickeLabelList. The
 * label step must run last because it reads the ticket beans built before it. An image not found
 * for the tenant gets a SPECIAL response rather than a failed one.
 */
package com.calnelor.elephant.wilmar.image.controller.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.GetTicketDetailRequest;
import com.calnelor.elephant.wilmar.image.client.model.ImageCopyDTO;
import com.calnelor.elephant.wilmar.image.client.model.TicketBean;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.label.LabelService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageCopyEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.LabelEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.UltPageBoItem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.assertj.core.util.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 获取单证影像详情
 *
 */
@Service
public class GetTicketDetailProcess extends AbstractProcess<GetTicketDetailRequest, JSONObject> {

    @Autowired
    private ImageService imageService;

    @Autowired
    private ImageCopyService imageCopyService;

    @Autowired
    private TicketService ticketService;

    @Autowired
    private LabelService labelService;

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Override
    protected void check(GetTicketDetailRequest getTicketDetailRequest) throws ValidationException {

        super.check(getTicketDetailRequest);

        if (ValidatorUtil.isEmpty(getTicketDetailRequest.getImageId())){
            throw new ValidationException("影像ID【imageId】不能为空");
        }
    }

    @Override
    protected CommonResponse<JSONObject> process(GetTicketDetailRequest getTicketDetailRequest) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        JSONObject jsonObject = new JSONObject();

        // The image is looked up by tenant as well as by ID, so an ID belonging to another tenant
        // is treated as not found.
        ImageEntity imageEntity = imageService.selectOne(authorizedUser.getTenantId(), getTicketDetailRequest.getImageId());

        if (null == imageEntity) {
            return CommonResponse.SPECIAL("没有找到影像.");
        }

        jsonObject.put("requireOcrFlag", imageEntity.getRequireOcrFlag());

        // The ID and the file type handle are concatenated with no separator, and rid is appended
        // as a query parameter. For example, ID 42, handle ".png" and rid "7" give
        // "/api/image/v1/image/42.png?rid=7".
        jsonObject.put("imageUrl", "/api/image/v1/image/" + imageEntity.getId() + imageEntity.getFileTypeHandle() + "?rid="+getTicketDetailRequest.getRid());
        // isOriginImage is 1 when the origin file URL is empty and 0 when it is present.
        if (StringHelp.safeIsEmpty(imageEntity.getFileUrlOrigin())) {
            jsonObject.put("isOriginImage", 1);
        } else {
            jsonObject.put("isOriginImage", 0);
        }
        getImageCopyList(jsonObject, authorizedUser.getTenantId(), getTicketDetailRequest.getImageId(),getTicketDetailRequest.getRid());
        List<TicketEntity> entityList = ticketService.selectBaseTicketByImageID( getTicketDetailRequest.getImageId());
        // This empty list is replaced when the ticket beans are stored under the same key below.
        if (CollectionUtils.isEmpty(entityList)){
            jsonObject.put("ticketList", Collections.emptyList());
        }
        Map<String,ConfigDictionaryItem> dictionaryMap = Maps.newHashMap();
        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(authorizedUser.getTenantId(), "ticket_check_content");
        if (!CollectionUtils.isEmpty(dictionaryItemList)){
            // Dictionary items are keyed by item code. When two items share a code, the merge
            // function keeps the first one.
            dictionaryMap = dictionaryItemList.stream().collect(Collectors.toMap(ConfigDictionaryItem::getItemCode,a->a,(k1,k2)->k1));
        }
     List<TicketBean> ticketBeans = getTicketDataList(entityList,authorizedUser.getTenantId(),authorizedUser.getTenantCode(),getTicketDetailRequest.getPageCode(),dictionaryMap);
        jsonObject.put("ticketList",ticketBeans);
        // The same object is returned after the label names are filled in, so the reassignment
        // leaves the reference unchanged.
        jsonObject = getTickeLabelList(jsonObject, ticketBeans);
        return CommonResponse.ok("成功", jsonObject);
    }


    /**
     * Writes imageCopyList into the given object as DTOs. Each DTO copies the entity's properties
     * and sets its file URL to the copy path, the copy's ID and its file type joined with no
     * separator.
     */
    private void getImageCopyList(JSONObject jsonObject, Long tenantId, Long imageId, String rid) {
        List<ImageCopyEntity> copyEntities = imageCopyService.selectImageCopies(tenantId, imageId);
        if (CollectionUtils.isEmpty(copyEntities)) {
            jsonObject.put("imageCopyList", Collections.emptyList());
        }

        List<ImageCopyDTO> copyList = copyEntities.stream().map(entity -> {
            ImageCopyDTO dto = new ImageCopyDTO();
            BeanUtils.copyProperties(entity, dto);
            dto.setFileUrl("/api/image/v1/imageCopy/" + entity.getId() + entity.getFileType());
            return dto;
        }).collect(Collectors.toList());

        jsonObject.put("imageCopyList", copyList);
    }

    /**
     * 查询票据数据列表，ticketMany 类型的票据排在最前
     */
    private List<TicketBean> getTicketDataList(List<TicketEntity> entityList,Long tenantId,String tenantCode,String pageCode,Map<String,ConfigDictionaryItem> dictionaryMap) {

        List<TicketBean> resultBean = Lists.newArrayList();
        Map<String, String> map = Maps.newHashMap();
        List<UltPageBoItem> ultPageBoItemLis = ticketService.getUltPageBoItemList(tenantId,tenantCode,pageCode);
        Map<String, String> pageMap = Maps.newHashMap();
        // Maps business object codes to display names, and a later item with the same code
        // overwrites an earlier one.
        ultPageBoItemLis.forEach(r -> {
          pageMap.put(r.getBoCode(), r.getBoName());
        });

        entityList.stream().forEach(entity -> {
            TicketBean bean = new TicketBean();
            BeanUtils.copyProperties(entity, bean);
            // A ticket whose code has no page entry keeps whatever name was copied from the
            // entity.
            if (null!=pageMap&& pageMap.get(bean.getTicketCode())!=null) bean.setTicketCodeName(pageMap.get(bean.getTicketCode()));
            // Each ticketMany bean is inserted at index 0, so several of them end up in reverse
            // order. For example, input [A(ticketMany), B, C(ticketMany)] becomes [A], then [A,B],
            // then [C,A,B].
            if ("ticketMany".equals(bean.getTicketCode())) {
                resultBean.add(0, bean);
            } else {
                resultBean.add(bean);
            }
        });
        return resultBean;
    }

    /**
     * Replaces each ticket's comma-separated label IDs with label names.
     */
    private JSONObject getTickeLabelList(JSONObject jsonObject,List<TicketBean> ticketBeans){
        // All label strings are joined first so that labels are fetched in one query. For example,
        // "1,2" and "2,3" become "1,2,2,3", and after distinct the query asks for [1,2,3].
        String labelIds  = ticketBeans.stream().filter(r->!StringHelp.safeIsEmpty(r.getTicketLabel())).map(r->r.getTicketLabel()).collect(Collectors.joining(","));
        if (!StringHelp.safeIsEmpty(labelIds)){
            // Every comma-separated part must parse as a Long, or Long.valueOf throws
            // NumberFormatException.
            List<Long> labelIdList = Arrays.stream(labelIds.split(",")).map(r->Long.valueOf(r)).distinct().collect(Collectors.toList());
            List<LabelEntity> labelEntities = labelService.selectLabelDataList(labelIdList);
            Map<Long,String> labelMap = labelEntities.stream().collect(Collectors.toMap(BaseEntity::getId,LabelEntity::getLabelName));
            ticketBeans.forEach(r->{
                String labelStr = r.getTicketLabel();
                List<String> labelList = Lists.newArrayList();
                if (!StringHelp.safeIsEmpty(labelStr)) {
                    Arrays.stream(labelStr.split(",")).forEach(l->{
                        // IDs with no matching label row are skipped, so a bean's list can be
                        // shorter than its ID string.
                        if (labelMap.get(Long.valueOf(l))!=null){
                        labelList.add(labelMap.get(Long.valueOf(l)));}
                    });
                }
                // Every bean gets a list here, and it is empty when the bean has no labels.
                r.setLabelList(labelList);
            });
            // When no ticket has any label this block is skipped, and no bean gets a label list
            // set.
            jsonObject.put("ticketList",ticketBeans);
        }
        return jsonObject;
    }
}
