/*
 * Checks that a label-save request has entries and that every entry has a name, then writes the
 * labels in two passes. The first pass only checks: an entry with an id must belong to the user's
 * tenant and creator, and no name may repeat within the request or clash with the user's saved
 * names. Any failure there returns before anything is written. The second pass checks each name
 * once more, then inserts new labels or renames existing ones. The answer lists the ids in request
 * order.
 */
package com.calnelor.elephant.wilmar.image.controller.label.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.LabelDTO;
import com.calnelor.elephant.wilmar.image.client.model.SaveLabelRequest;
import com.calnelor.elephant.wilmar.image.core.domain.label.LabelService;
import com.calnelor.elephant.wilmar.image.core.repository.model.LabelEntity;
import com.calnelor.elephant.basecommon.enums.label.LabelStatusEnum;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Saves the user's labels: one without id is created enabled, one with id is renamed if it is the
 * user's. A name the user already has on another label is refused.
 */
@Service
public class SaveLabelProcess extends AbstractProcess<SaveLabelRequest, List<Long>> {

    @Autowired
    private LabelService labelService;

    @Override
    protected void check(SaveLabelRequest request) throws ValidationException {
        super.check(request);
        // An empty entity list is refused before any name check runs.
        if (ValidatorUtil.isEmpty(request.getEntities())) {
            throw new ValidationException("标签集合【entities】不能为空");
        }
        if (request.getEntities().stream().anyMatch(label -> ValidatorUtil.isEmpty(label.getLabelName()))) {
            throw new ValidationException("标签名称【labelName】不能为空");
        }
    }

    @Override
    protected CommonResponse<List<Long>> process(SaveLabelRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        List<Long> ids = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (LabelDTO label : request.getEntities()) {
            // An unknown id and another user's label give the same "标签不存在" answer.
            if (null != label.getId()) {
                LabelEntity saved = labelService.selectByLabelID(label.getId());
                if (null == saved || !user.getTenantId().equals(saved.getTenantId()) || !user.getId().equals(saved.getCreateUserId())) {
                    return CommonResponse.failed("标签不存在");
                }
            }
            // The set catches repeats inside one request, e.g. two entries named "加急": the second
            // add answers false and the request is refused.
            if (!names.add(label.getLabelName())
                || labelService.checkLabelName(user.getTenantId(), user.getId(), label.getLabelName(), label.getId())) {
                return CommonResponse.failed("标签【" + label.getLabelName() + "】已存在");
            }
        }
        for (LabelDTO label : request.getEntities()) {
            // The name is checked again just before this label is written.
            if (labelService.checkLabelName(user.getTenantId(), user.getId(), label.getLabelName(), label.getId())) {
                return CommonResponse.failed("标签【" + label.getLabelName() + "】已存在");
            }
            LabelEntity entity = new LabelEntity();
            entity.setId(label.getId());
            entity.setLabelName(label.getLabelName());
            // A new label takes tenant, creator and enabled status from the current user; a rename
            // sets only id and name.
            if (null == label.getId()) {
                entity.setTenantId(user.getTenantId());
                entity.setCreateUserId(user.getId());
                entity.setCreateUserName(user.getUsername());
                entity.setEnable(LabelStatusEnum.ENABLE.getCode());
                // The insert answers the new id, which joins the result list.
                ids.add(labelService.insertLabelData(entity));
            } else {
                labelService.updateLabelData(entity);
                ids.add(label.getId());
            }
        }
        return CommonResponse.ok("保存成功", ids);
    }
}
