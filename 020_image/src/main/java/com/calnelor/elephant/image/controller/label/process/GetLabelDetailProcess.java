/*
 * Returns one label's details only to the user who created it within the same tenant. Ownership is
 * checked first, against the label service's data for that id. Only then is the label read by
 * primary key and copied into a DTO.
 */
package com.calnelor.elephant.image.controller.label.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.LabelDTO;
import com.calnelor.elephant.image.core.domain.label.LabelService;
import com.calnelor.elephant.image.repository.dao.LabelDao;
import com.calnelor.elephant.image.repository.model.LabelEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 标签详情流程
 *
 */
@Service
public class GetLabelDetailProcess extends AbstractKeyProcess<Long, BaseRequest, LabelDTO> {

    @Autowired
    private LabelDao labelDao;

    @Autowired
    private LabelService labelService;

    /**
     * 标签详情业务流程处理
     *
     * @param labelId     标签Id
     * @param request     用户请求对象
     * @return 返回标签详情响应对象
     */
    @Override
    protected CommonResponse<LabelDTO> process(Long labelId, BaseRequest request) throws RuntimeException {

        // If the user is null, the short-circuit returns not-found without calling the service or
        // the ownership lambda, which would dereference the user.
        IAuthorizedUser user = UserInfoHolder.get();
        // 只查当前用户的标签，他人的标签按不存在处理
        if (null == user || labelService.selectLabelDataList(Collections.singletonList(labelId)).stream()
                .noneMatch(label -> user.getTenantId().equals(label.getTenantId()) && user.getId().equals(label.getCreateUserId()))) {
            return CommonResponse.failed("标签不存在");
        }
        // The record is read again by primary key after the ownership check, so a null result is
        // still handled here. It gets the same message as a label owned by someone else.
        LabelEntity entity = labelDao.selectByPrimaryKey(labelId);
        if (entity == null) {
            return CommonResponse.failed("标签不存在");
        }
        LabelDTO dto = new LabelDTO();
        BeanUtils.copyProperties(entity, dto);
        return CommonResponse.ok("成功", dto);
    }

}
