/*
 * Declares the HTTP contract for image copy records, which an implementing controller inherits.
 * Spring routes each method by its @RequestMapping path and verb, Swagger documents it, and @Valid
 * runs bean validation on the request object before the method body. The id-based calls share the
 * /imageCopy/{imageCopyId} prefix and are told apart by verb and suffix. Listing and creation
 * share /imageCopy itself, split by GET versus POST.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.GetImageCopyListRequest;
import com.calnelor.elephant.image.client.model.SaveImageCopyRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The tag groups the five operations below in the generated documentation, and each of them names
 * both X-Access-Token and X-Operation-Token as required authorizations.
 */
@Api(value = "imageCopy", description = "the imageCopy API", tags = { "imageCopy" })

public abstract interface ImageCopyApi
{
  // The [0-9]+ pattern matches only an all-digit segment, so DELETE /imageCopy/abc finds no
  // handler here instead of failing conversion to Long.
  @ApiOperation(value="删除影像表信息", notes="删除影像表信息", authorizations={@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code=200, message="删除结果")})
  @RequestMapping(value="/imageCopy/{imageCopyId:[0-9]+}", produces={"application/json"}, method={RequestMethod.DELETE})
  CommonResponse deleteImageCopy(@ApiParam(value="自增主键", required=true) @PathVariable(value="imageCopyId") Long imageCopyId, @ApiParam(value="request", required=true) @Valid BaseRequest request);
  
  // The digit-only id pattern is what lets the dot split the segment: for /imageCopy/42.pdf the id
  // binds to 42 and fileExt to "pdf". The Object return type leaves the body's type to the
  // implementation, and that body is written as application/octet-stream.
  @ApiOperation(value="获取影像表输出流", notes="", authorizations={@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code=200, message="response")})
  @RequestMapping(value="/imageCopy/{imageCopyId:[0-9]+}.{fileExt}", produces={"application/octet-stream"}, method={RequestMethod.GET})
  Object getImageCopyFile(@ApiParam(value="自增主键", required=true) @PathVariable(value="imageCopyId") Long imageCopyId, @ApiParam(value="文件类型", required=true) @PathVariable(value="fileExt") String fileExt, @ApiParam(value="request", required=true) @Valid BaseRequest request);
  
  // Shares /imageCopy with saveImageCopy and is separated from it only by the GET verb; the query
  // fields arrive in GetImageCopyListRequest.
  @ApiOperation(value="获取影像表列表", notes="获取影像表数据", authorizations={@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code=200, message="数据列表")})
  @RequestMapping(value="/imageCopy", produces={"application/json"}, method={RequestMethod.GET})
  CommonResponse getImageCopyList(@ApiParam(value="request", required=true) @Valid GetImageCopyListRequest request);
  
  // Unlike the other id paths, this one puts no pattern on imageCopyId, so /imageCopy/abc/stream
  // still matches and then fails when Spring converts the segment to Long.
  @ApiOperation(value="获取影像表输出流", notes="", authorizations={@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code=200, message="response")})
  @RequestMapping(value="/imageCopy/{imageCopyId}/stream", produces={"application/octet-stream"}, method={RequestMethod.GET})
  Object getImageCopyStream(@ApiParam(value="自增主键", required=true) @PathVariable(value="imageCopyId") Long imageCopyId, @ApiParam(value="request", required=true) @Valid BaseRequest request);
  
  // Same path as the list call but POST; the new record's fields come from SaveImageCopyRequest
  // and must pass validation first.
  @ApiOperation(value="新增影像表", notes="新增影像表", authorizations={@Authorization("X-Access-Token"), @Authorization("X-Operation-Token")})
  @ApiResponses({@ApiResponse(code=200, message="新增结果")})
  @RequestMapping(value="/imageCopy", produces={"application/json"}, method={RequestMethod.POST})
  CommonResponse saveImageCopy(@ApiParam(value="request", required=true) @Valid SaveImageCopyRequest request);
}
