/*
 * Builds the label list for the signed-in user: it reads the caller from UserInfoHolder, asks
 * LabelService for that user's enabled labels within their tenant, and copies each LabelEntity
 * into a LabelDTO. No request field is read, so the result depends only on the bound user.
 */
package com.calnelor.elephant.wilmar.image.controller.label.process;

import com.calnelor.elephant.basecommon.enums.label.LabelStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.LabelDTO;
import com.calnelor.elephant.wilmar.image.core.domain.label.LabelService;
import com.calnelor.elephant.wilmar.image.core.repository.model.LabelEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetLabelListProcess extends AbstractProcess<BaseRequest, List<LabelDTO>> {

    @Autowired
    private LabelService labelService;


    /**
     * 获取标签列表【通过用户id和租户id获取】
     */

    @Override
    protected CommonResponse<List<LabelDTO>> process(final BaseRequest request) throws RuntimeException {

        // 获取用户信息
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // A missing user means there is no login context, so the method stops with
        // ValidationException instead of querying with null tenant and user ids.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        // 标签列表数据
        List<LabelEntity> labelEntities =  labelService.selectLabelData(authorizedUser.getTenantId(),authorizedUser.getId(), LabelStatusEnum.ENABLE.getCode());

        // 结果集对象
        List<LabelDTO> resultList = labelEntities.stream().map(labelEntity -> {
            LabelDTO labelDTO=new LabelDTO();
            // Copies the matching properties from entity to DTO; a query with no rows yields an
            // empty list and still an "ok" response.
            BeanUtils.copyProperties(labelEntity,labelDTO);
            return  labelDTO;
        }).collect(Collectors.toList());

        // 返回
        return CommonResponse.ok("成功", resultList);
    }


}
