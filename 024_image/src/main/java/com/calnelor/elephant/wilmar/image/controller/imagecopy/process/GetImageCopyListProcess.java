/*
 * Answers a copy-list request with a success response whose result is built the same way for every
 * request.
 */
package com.calnelor.elephant.wilmar.image.controller.imagecopy.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.wilmar.image.client.model.GetImageCopyListRequest;
import com.calnelor.elephant.wilmar.image.client.model.ImageCopyDTO;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageCopyService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取影像关联的裁剪信息
 *
 */

@Service
public class GetImageCopyListProcess extends AbstractProcess<GetImageCopyListRequest, ListResult<ImageCopyDTO>> {

	@Autowired
	private ImageCopyService imageCopyService;

	@Override
	protected CommonResponse<ListResult<ImageCopyDTO>> process(GetImageCopyListRequest o) throws RuntimeException {
		// The result is built from 0L and a null argument, so callers get that same value whatever
		// fields the request carries.
		ListResult<ImageCopyDTO> result = new ListResult<>(0L, null);
		return CommonResponse.ok("成功", result);
	}
}
