/*
 * Saves a cropped copy of an image sent as a base64 data URL. check validates the request. process
 * then decodes the content, re-encodes it at reduced quality, uploads the result through
 * FileManager, and records a copy entity linked to the parent image, returning the new id. An
 * IOException in this work becomes a failed response instead of being thrown.
 */
package com.calnelor.elephant.wilmar.image.controller.imagecopy.process;

import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.SaveImageCopyRequest;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageCopyEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ValidationException;

import net.coobird.thumbnailator.Thumbnails;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SaveImageCopyProcess extends AbstractProcess<SaveImageCopyRequest, Long> {

	@Autowired
	private ImageCopyService imageCopyService;

	@Autowired
	private FileManager fileManager;

	@Override
	protected void check(SaveImageCopyRequest o) throws ValidationException {
		super.check(o);

		checkEmpty(o.getParentImageId(), "主影像ID不能为空");
		checkEmpty(o.getImageContent(), "影像内容不能为空");
		// The content must start with data:image/ and contain exactly one comma, so a split gives
		// a header and a payload. For example, "data:image/png;base64,AAAA" passes, while content
		// with a second comma is rejected.
		if (!(o.getImageContent().startsWith("data:image/") && o.getImageContent().split(",").length == 2)) {
			throw new ValidationException("影像内容不是base64，无法解析");
		}

	}

	@Override
	protected CommonResponse<Long> process(SaveImageCopyRequest o) throws RuntimeException {

		UserInfoHolder.get();

		try {
			Pattern pattern = Pattern.compile("data:image/(\\w+);base64,");
			Matcher matcher = pattern.matcher(o.getImageContent());
			String type = "jpg";
			// The format comes from the header: "data:image/png;base64," gives png. A header the
			// pattern cannot match, such as one with svg+xml, keeps the jpg default.
			if (matcher.find()) {
				type = matcher.group(1);
			}

			// For parent image 42 and type png, names look like cp_42_<current millis>.png.
			String fileName = new StringBuilder().append("cp_").append(o.getParentImageId())
					.append("_").append(System.currentTimeMillis())
					.append(".").append(type)
					.toString();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String imageContent = o.getImageContent().split(",")[1];
			byte[] imgBytes = Base64.getDecoder().decode(imageContent);
			// scale(1.0) keeps the dimensions and outputQuality(0.5) lowers the encoding quality;
			// only the re-encoded bytes in baos are uploaded below.
			Thumbnails.of(new ByteArrayInputStream(imgBytes))
					.scale(1.0)
					.outputQuality(0.5)
					.toOutputStream(baos);

			System.out.println(imgBytes.length + " " + baos.toByteArray().length);

			String fileKey = fileManager.uploadFile(fileName, new ByteArrayInputStream(baos.toByteArray()));

			ImageCopyEntity entity = new ImageCopyEntity();
			entity.setParentImageId(o.getParentImageId());
			entity.setCopyName(o.getCopyName());
			entity.setFileUrl(fileKey);
			// The extension is stored with a leading dot, for example .png.
			entity.setFileType("." + type);

			Long id = imageCopyService.saveImageCopy(entity);
			return CommonResponse.ok("成功", id);
		} catch (IOException e) {
			logger.error("副本保存失败", e);
			return CommonResponse.failed("副本保存失败：" + e.getMessage());
		}
	}
}
