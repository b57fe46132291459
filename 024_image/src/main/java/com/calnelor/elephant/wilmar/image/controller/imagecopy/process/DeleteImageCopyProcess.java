/*
 * Deletes one image copy, chosen by the key passed to process, within the current user's tenant,
 * and reports whether anything was removed.
 */
package com.calnelor.elephant.wilmar.image.controller.imagecopy.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageCopyService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeleteImageCopyProcess extends AbstractKeyProcess<Long, BaseRequest, Boolean> {

	@Autowired
	private ImageCopyService imageCopyService;

	@Override
	protected CommonResponse<Boolean> process(Long imageCopyId, BaseRequest baiscRequest) throws RuntimeException {
		IAuthorizedUser userInfo = UserInfoHolder.get();
		// The single id is wrapped in a one-element list so the batch delete can be reused.
		boolean deleted = imageCopyService.deleteImageCopies(userInfo.getTenantId(), Arrays.asList(imageCopyId));
		if (deleted) {
			return CommonResponse.ok("删除成功", true);
		}
		// A false result, such as an id with no row in this tenant, gives a failure saying no
		// record was deleted.
		return CommonResponse.failed("无记录删除");
	}
}
