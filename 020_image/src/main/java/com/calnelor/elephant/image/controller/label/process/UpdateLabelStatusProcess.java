/*
 * Switches a set of labels on or off for the logged-in user. check requires label ids and an
 * enable value equal to the YES or NO code. process loads the labels, keeps only those of the
 * user's tenant that this user created, and updates the status of that subset alone.
 */
package com.calnelor.elephant.image.controller.label.process;

import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.UpdateLabelStatusRequest;
import com.calnelor.elephant.image.core.domain.label.LabelService;
import com.calnelor.elephant.image.core.repository.model.LabelEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 修改标签状态: enables (1) or disables (0) the given labels of the user.
 */
@Service
public class UpdateLabelStatusProcess extends AbstractProcess<UpdateLabelStatusRequest, Boolean> {

    @Autowired
    private LabelService labelService;

    @Override
    protected void check(UpdateLabelStatusRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getLabelIds())) {
            throw new ValidationException("标签ID集合【labelIds】不能为空");
        }
        // A null enable matches neither code and is refused, as is any value other than the two
        // codes.
        if (!YesOrNoEnum.YES.getCode().equals(request.getEnable()) && !YesOrNoEnum.NO.getCode().equals(request.getEnable())) {
            throw new ValidationException("标签状态【enable】传参不合法：0-禁用，1-启用");
        }
    }

    @Override
    protected CommonResponse<Boolean> process(UpdateLabelStatusRequest request) throws RuntimeException {
        IAuthorizedUser user = UserInfoHolder.get();
        // Without a user there is no tenant or creator to filter by, so the request is refused
        // here.
        if (null == user) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Ids that match no stored label, or that belong to another tenant or another creator, are
        // dropped without notice. With ids [5, 6] where only 5 is the user's, only 5 is updated.
        List<Long> labelIds = labelService.selectLabelDataList(request.getLabelIds()).stream()
                .filter(label -> user.getTenantId().equals(label.getTenantId()) && user.getId().equals(label.getCreateUserId()))
                .map(LabelEntity::getId).collect(Collectors.toList());
        // If no owned label is left, nothing is written and the answer fails. The test with a
        // second user of the same tenant expects this message.
        if (ValidatorUtil.isEmpty(labelIds)) {
            return CommonResponse.failed("没有找到可操作的标签数据");
        }
        labelService.updateLabelStatusByIds(labelIds, request.getEnable());
        return CommonResponse.ok("修改成功");
    }
}
