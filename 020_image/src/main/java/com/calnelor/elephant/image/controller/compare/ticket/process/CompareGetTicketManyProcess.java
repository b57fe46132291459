/*
 * Builds one JSON summary for several selected images, all scoped to the current user's tenant. It
 * reports how many images were selected and adds one line for each selected image that has
 * attachments. It then reports how many rows with ticket code ticketMany exist for those images
 * and, for each image holding such a row, which other ticket kinds it contains. Attachment data
 * comes from the image service; the multi-ticket rows and per-image tickets come from the ticket
 * service. With no ticketMany rows the result stops early with manyNum 0 and has no manyList key.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.ticket.TicketDataTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetTicketManyRequest;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 多票质检信息
 */
@Service
public class CompareGetTicketManyProcess extends AbstractProcess<GetTicketManyRequest, JSONObject> {

    @Autowired
    private CompareTicketService ticketService;

    @Autowired
    private CompareImageService imageService;


    @Override
    protected void check(GetTicketManyRequest request) throws ValidationException {
        // The base checks run first, and then an empty imageIds list is rejected, so the size and
        // indexed reads below work on a non-empty list.
        super.check(request);
        checkEmpty(request.getImageIds(), "验证的影像ID不能为空");
    }

    @Override
    protected CommonResponse<JSONObject> process(GetTicketManyRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // A request without a logged-in user is refused here, before any tenant-scoped query runs.
        if(null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        JSONObject result = new JSONObject();

        // 勾选的张数
        result.put("selectedNum", request.getImageIds().size());

        // 附件
        List<String> attachList = new ArrayList<>();
        // Attachment and sales-list images are grouped by their ticket image id, and the loop
        // below looks each selected id up in this map.
        Map<Long, List<ImageEntity>> attachImageMap = imageService.selectTicketAttachmentAndSalesList(authorizedUser.getTenantId(),
                request.getImageIds()).stream().collect(Collectors.groupingBy(ImageEntity::getTicketImageId));
        for(int i = 0; i < request.getImageIds().size(); i++){
            Long imageId = request.getImageIds().get(i);
            if(attachImageMap.containsKey(imageId)){
                // The position is 1-based in request order: if the second selected image has 3
                // attachments, the line reads 勾选发票2下共有3张附件. Images without attachments add no
                // line, and a repeated id adds its line again.
                attachList.add(String.format("勾选发票%d下共有%d张附件", i + 1, attachImageMap.get(imageId).size()));
            }
        }
        result.put("attachList", attachList);

        // 多票
        List<Map<String, Object>> ticketManyEntities = ticketService.selectTicketByImageIdsAndCode(authorizedUser.getTenantId(), request.getImageIds(),
                "ticketMany");

        // 无多票数据， 直接返回
        if(ValidatorUtil.isEmpty(ticketManyEntities)){
            result.put("manyNum", 0);
            return CommonResponse.ok("没有多票数据", result);
        }
        // manyNum counts ticketMany rows rather than distinct images, while manyList below holds
        // one line per distinct image.
        result.put("manyNum", ticketManyEntities.size());

        // 查找每个影像包含的其他票的种类
        List<Long> manyImageIds = ticketManyEntities.stream().map(r -> Long.parseLong(String.valueOf(r.get("image_id")))).distinct().collect(Collectors.toList());
        // The image ids were read from image_id through String.valueOf before parsing, so the row
        // value may be a number or a string. All base tickets of those images are loaded and
        // grouped per image, and manyList follows this HashMap grouping rather than request order.
        List<TicketEntity> ticketEntities = ticketService.selectBaseTicketByImageIds(authorizedUser.getTenantId(), manyImageIds);
        Map<Long, List<TicketEntity>> imageTicketEntityMap = ticketEntities.stream().collect(Collectors.groupingBy(TicketEntity::getImageId));
        List<String> manyList = imageTicketEntityMap.entrySet().stream().map(entry -> {
            Map<String, Integer> typeCount = new HashMap<>();
            entry.getValue().forEach(entity -> {
                // The ticketMany ticket itself is not counted. Other codes are tallied by their
                // enum name, and a code that fromCode cannot resolve is counted under
                // F_ATTACHMENT's name.
                if(!"ticketMany".equals(entity.getTicketCode())) {
                    TicketDataTypeEnum dataTypeEnum = TicketDataTypeEnum.fromCode(entity.getTicketCode());
                    if (null == dataTypeEnum) {
                        dataTypeEnum = TicketDataTypeEnum.F_ATTACHMENT;
                    }
                    if(!typeCount.containsKey(dataTypeEnum.getName())){
                        typeCount.put(dataTypeEnum.getName(), 0);
                    }
                    typeCount.put(dataTypeEnum.getName(), typeCount.get(dataTypeEnum.getName()) + 1);
                }
            });
            // Example: an image with two tickets of one type and one unresolved code gives
            // 原多票影像包含<type>(2份)，<attachment name>(1份). Type order follows the HashMap, and an
            // image holding only ticketMany tickets yields the bare prefix.
            List<String> countStr = typeCount.entrySet().stream().map(tc
                    -> String.format("%s(%s份)", tc.getKey(), tc.getValue())).collect(Collectors.toList());
            return String.format("原多票影像包含%s", StringUtils.join(countStr, "，"));
        }).collect(Collectors.toList());
        result.put("manyList", manyList);

        return CommonResponse.ok("成功", result);
    }
}
