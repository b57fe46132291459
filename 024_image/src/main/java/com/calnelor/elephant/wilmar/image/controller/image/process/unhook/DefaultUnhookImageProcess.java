/*
 * Unhooks selected images from a bill within the current tenant, as the default choice when no
 * tenant-specific implementation applies. check requires a bill code and image ids. process first
 * calls filter, which removes from the request's own id list every image whose recognition is not
 * finished, so only finished images reach unhookImages. After a successful unhook, the bill's
 * level is reset and filter's message is returned.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process.unhook;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.UnhookImageRequest;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class DefaultUnhookImageProcess extends AbstractProcess<UnhookImageRequest, Boolean> {

	@Autowired
	private ImageService imageService;

	@Autowired
	private BillImageTicketService billImageTicketService;

	@Override
	protected void check(UnhookImageRequest o) throws ValidationException {
		super.check(o);
		checkEmpty(o.getBillCode(), "单据code不能为空");
		checkEmpty(o.getImageIds(), "影像id不能为空");
	}

	protected String filter(UnhookImageRequest o) {
		IAuthorizedUser userInfo = UserInfoHolder.get();
		// Images are looked up within the caller's tenant. The next statement removes each
		// unfinished image's id from o.getImageIds() itself, so the caller's request object is
		// changed.
		List<ImageEntity> images = imageService.selectImages(userInfo.getTenantId(), o.getImageIds());

		// 过滤未回调识别结果的
		long unfinishedCount = images.stream().filter(i -> !RecStatusEnum.FINISH_REC.getCode().equals(i.getRecStatus()))
				.map(i -> o.getImageIds().remove(i.getId())).count();
		// For example, if 5 images are found and 2 are unfinished, the message is
		// "共勾选5条，其中3条脱挂成功，2条未获取识别结果不可脱挂". If none are unfinished, the plain success text is
		// returned.
		if (unfinishedCount > 0) {
			return String.format("共勾选%d条，其中%d条脱挂成功，%d条未获取识别结果不可脱挂", images.size(), images.size() - unfinishedCount, unfinishedCount);
		}
		return "成功";
	}


	@Override
	protected CommonResponse<Boolean> process(UnhookImageRequest o) throws RuntimeException {
		IAuthorizedUser userInfo = UserInfoHolder.get();
		// filter must run before unhookImages, because it is what trims the unfinished ids from
		// the list passed there.
		String msg = filter(o);
		boolean unhook = billImageTicketService.unhookImages(userInfo.getTenantId(), o.getBillCode(), o.getImageIds());
		if (unhook) {
			billImageTicketService.resetLevel(userInfo.getTenantId(), o.getBillCode());
			return CommonResponse.ok(msg, unhook);
		} else {
			return CommonResponse.failed(msg);
		}
	}
}
