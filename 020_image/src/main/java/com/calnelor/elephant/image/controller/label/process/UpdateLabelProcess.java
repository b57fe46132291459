/*
 * Updates a batch of labels, writing only those created by the current user in the current tenant.
 * check requires a non-empty list with a label id on every entry. process needs a logged-in user,
 * then maps each DTO either to the count from a selective update or to 0 when the label is not the
 * user's. It turns the counts into full success, partial success or no update.
 */
package com.calnelor.elephant.image.controller.label.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.LabelDTO;
import com.calnelor.elephant.image.client.model.UpdateLabelRequest;
import com.calnelor.elephant.image.core.domain.label.LabelService;
import com.calnelor.elephant.image.repository.dao.LabelDao;
import com.calnelor.elephant.image.repository.model.LabelEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 根据实体更新标签流程
 *
 */
@Service
public class UpdateLabelProcess extends AbstractProcess<UpdateLabelRequest, Boolean> {

    @Autowired
    private LabelDao labelDao;

    @Autowired
    private LabelService labelService;

    /**
     * 对请求参数进行校验
     *
     * @param request 请求参数
     * @throws ValidationException 校验异常
     */
    @Override
    protected void check(UpdateLabelRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getEntities())) {
            throw new ValidationException("操作对象不能为空");
        }
        for (LabelDTO entity : request.getEntities()) {
            // Every entry needs a label id because the ownership lookup and the update are both
            // keyed on it.
            checkEmpty(entity.getLabelId(), "labelId不能为空");
        }
    }

    /**
     * 根据实体更新标签业务流程处理
     *
     * @param request 用户请求对象
     * @return 返回是否成功响应对象
     * @throws RuntimeException 全局封装的运行时基类异常
     */
    @Override
    protected CommonResponse<Boolean> process(UpdateLabelRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // Here a missing user aborts the whole batch with a validation exception, so no entry is
        // updated; the image copy update instead skips entries one by one.
        if (null == user) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }

        List<Integer> results = request.getEntities().stream().map(dto -> {
            // 只更新当前用户的标签，他人的标签按无记录处理
            if (labelService.selectLabelDataList(Collections.singletonList(dto.getLabelId())).stream()
                    .noneMatch(label -> user.getTenantId().equals(label.getTenantId()) && user.getId().equals(label.getCreateUserId()))) {
                // A 0 marks this entry as skipped, and the remaining entries are still processed.
                return 0;
            }
            LabelEntity entity = new LabelEntity();
            // The DTO's fields, including its label id, are copied onto a fresh entity that is
            // passed to the selective update.
            BeanUtils.copyProperties(dto, entity);
            return labelDao.updateByPrimaryKeySelective(entity);
        }).collect(Collectors.toList());
        // Counts [1, 0] give partial success and [1, 1] full success. [0, 0] falls through to the
        // no-update failure.
        if (results.stream().anyMatch(result -> result == 1)) {
            if (results.stream().anyMatch(result -> result == 0)) {
                return CommonResponse.ok("部分更新成功", true);
            }
            return CommonResponse.ok("更新成功", true);
        }
        return CommonResponse.failed("无记录更新");
    }
}
