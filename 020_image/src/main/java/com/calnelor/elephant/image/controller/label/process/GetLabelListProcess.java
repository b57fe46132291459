/*
 * Serves the label list for the signed-in user: process reads the user from UserInfoHolder, then
 * either returns the tenant's system labels unchanged or, when the request carries a type, hands
 * off to selectLabel for the user's own enabled labels mapped to LabelDTO. Both paths scope the
 * query by the user's tenant id, and the personal path also by user id.
 */
package com.calnelor.elephant.image.controller.label.process;

import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.basecommon.enums.label.LabelStatusEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetLabelListRequest;
import com.calnelor.elephant.image.client.model.LabelDTO;
import com.calnelor.elephant.image.core.domain.label.LabelService;
import com.calnelor.elephant.image.core.facade.application.collect.label.SystemLabelFacade;
import com.calnelor.imagesaas.entity.SystemLabel;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.stereotype.Service;

@Service
public class GetLabelListProcess extends AbstractProcess<GetLabelListRequest, List> {

    private final LabelService labelService;
    private final SystemLabelFacade systemLabelFacade;


    @Override
    protected CommonResponse<List> process(GetLabelListRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        // Without a user there is no tenant or user id to scope the query, so the request is
        // rejected before any lookup.
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // 1-个人标签
        if (ValidatorUtil.isNotEmpty(request.getType())) {
            // A type is only meaningful for personal labels, and selectLabel validates it rather
            // than falling back to system labels.
            return selectLabel(request.getType(), authorizedUser.getTenantId(), authorizedUser.getId());
        }
        //默认系统标签
        List<SystemLabel> systemLabelList = systemLabelFacade.selectList(authorizedUser.getTenantId(), null);
        return CommonResponse.ok("成功", systemLabelList);
    }

    private CommonResponse<List> selectLabel(Integer type, Long tenantId, Long userId) {
        // Compares the string forms of the Integer type and the constant, so any other value, such
        // as 2, raises a ValidationException instead of returning an empty list.
        if (!Constants.NUMBER_ONE.toString().equals(type.toString())) {
            throw new ValidationException("type传参不合法【默认系统标签，1-个人标签】");
        }
        // Only labels with the ENABLE status code are fetched, and the matching properties of each
        // entity are copied into a new LabelDTO.
        List<LabelDTO> resultList = labelService.selectLabelData(tenantId, userId, LabelStatusEnum.ENABLE.getCode(), null)
                .stream().map(entity -> {
                    LabelDTO dto = new LabelDTO();
                    BeanUtils.copyProperties(entity, dto);
                    return dto;
                }).collect(Collectors.toList());
        return CommonResponse.ok("成功", resultList);
    }

    public GetLabelListProcess(LabelService labelService, SystemLabelFacade systemLabelFacade) {
        this.labelService = labelService;
        this.systemLabelFacade = systemLabelFacade;
    }
}
