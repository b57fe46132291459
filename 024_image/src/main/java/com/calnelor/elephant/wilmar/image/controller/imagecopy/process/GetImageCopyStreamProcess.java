/*
 * Returns the stored bytes of one image copy, looked up in the current user's tenant, as an HTTP
 * response. execute runs check, which rejects a null id, then process, which finds the copy by
 * tenant and id and passes the result to checkEmpty with a not-found message. It then reads the
 * file over HTTP or through FileManager, buffers it fully, and sets the response length to the
 * byte count.
 */
package com.calnelor.elephant.wilmar.image.controller.imagecopy.process;

import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.vaildate.Validator;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageCopyEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.IOException;
import java.io.InputStream;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * 获取影像裁剪的流
 *
 */
@Service
public class GetImageCopyStreamProcess implements Validator {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private ImageCopyService imageCopyService;

	@Autowired
	private FileManager fileManager;


	/**
	 * The request is not inspected; only the id is required.
	 */
	protected void check(Long id, BaseRequest req) throws ValidationException {
		if (id == null) {
			throw new ValidationException("主键不能为空");
		}

	}


	public ResponseEntity<byte[]> execute(Long id, BaseRequest req) {
		check(id, req);
		return process(id, req);
	}

	protected ResponseEntity<byte[]> process(Long id, BaseRequest req) throws RuntimeException {
		IAuthorizedUser authorizedUser = UserInfoHolder.get();
		// With no authorized user the lookup is skipped, so checkEmpty gets null just as for a
		// missing copy.
		ImageCopyEntity imageCopyEntity = authorizedUser == null ? null : imageCopyService.selectOne(authorizedUser.getTenantId(), id);
		checkEmpty(imageCopyEntity, "副本不存在");

		// Any URL starting with "http", including "https", is fetched remotely; any other value is
		// read through FileManager.
		if (imageCopyEntity.getFileUrl().startsWith("http")) {
			try (final InputStream is = HttpUtils.doGetInputStream(imageCopyEntity.getFileUrl());) {
				// The whole file is held in memory so contentLength can equal bytes.length.
				byte[] bytes = StreamUtils.copyToByteArray(is);
				return ResponseEntity.ok().contentType(
						fileManager.mediaType(imageCopyEntity.getFileType()))
						.contentLength(bytes.length)
						.body(bytes);
			} catch (IOException e) {
				// The exception is logged and not rethrown, so control falls through to the 404
				// below.
				logger.error("下载失败", e);
			}

		} else {
			try (final InputStream is = fileManager.getFile(imageCopyEntity.getFileUrl());) {
				byte[] bytes = StreamUtils.copyToByteArray(is);
				return ResponseEntity.ok().contentType(
						fileManager.mediaType(imageCopyEntity.getFileType()))
						.contentLength(bytes.length)
						.body(bytes);
			} catch (IOException e) {
				logger.error("下载失败", e);
			}
		}


		// Reached only when reading the file failed in either branch.
		return ResponseEntity.notFound().build();

	}

}
