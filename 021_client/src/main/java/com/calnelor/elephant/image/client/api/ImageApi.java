/*
 * Declares the HTTP contract for image records as a Spring MVC interface. Each abstract method
 * ties a URL and HTTP verb to a request model, and the Swagger annotations describe it for
 * generated API docs. Implementations supply the behaviour; this type fixes only routes, media
 * types and how arguments are bound. Several operations share one path and differ only by verb, so
 * the verb is part of each route's identity. Every operation except cutImage lists the
 * X-Access-Token and X-Operation-Token authorizations.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.client.model.CancelReturnImageRequest;
import com.calnelor.elephant.image.client.model.CountRecStatusRequest;
import com.calnelor.elephant.image.client.model.CutImageRequest;
import com.calnelor.elephant.image.client.model.DownloadImageFileRequest;
import com.calnelor.elephant.image.client.model.GetCoverImageListRequest;
import com.calnelor.elephant.image.client.model.GetImageListRequest;
import com.calnelor.elephant.image.client.model.GetImageReturnListRequest;
import com.calnelor.elephant.image.client.model.GetImageStreamRequest;
import com.calnelor.elephant.image.client.model.InsertBillImageRequest;
import com.calnelor.elephant.image.client.model.InsertImageRequest;
import com.calnelor.elephant.image.client.model.MoveImageRequest;
import com.calnelor.elephant.image.client.model.ReturnImageRequest;
import com.calnelor.elephant.image.client.model.RotateImageRequest;
import com.calnelor.elephant.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.image.client.model.SaveImageRequest;
import com.calnelor.elephant.image.client.model.SourceFileUploadRequest;
import com.calnelor.elephant.image.client.model.UpdateImageRequest;
import com.calnelor.elephant.image.client.model.UploadRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.concurrent.ExecutionException;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Groups every operation below under the single "image" tag, so Swagger UI shows them as one
 * section.
 */
@Api(value = "image", description = "the image API", tags = {"image"})
public interface ImageApi {

    // Clears the returned mark set by returnImage. The request model has no @RequestBody, so under
    // Spring's binding rules it is filled from request parameters, not from a JSON body.
    @ApiOperation(value = "标记影像取消退回", notes = "标记影像取消退回", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "结果") })
    @RequestMapping(value = "/image/cancelReturn",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse cancelReturnImage(@ApiParam(value = "request" ,required=true )  @Valid CancelReturnImageRequest request);


    // Returns counts of images grouped by recognition status along several dimensions. It is the
    // only method here that declares the checked ExecutionException, so an implementation may let
    // it escape and any caller going through this interface must handle it.
    @ApiOperation(value = "获取影像各维度识别状态分组统计数", notes = "获取影像各维度识别状态分组统计数", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/image/countRecStatus",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse countRecStatus(@ApiParam(value = "request" ,required=true )  @Valid CountRecStatusRequest request) throws ExecutionException;


    // DELETE on /image shares its path with the GET list (getImageList) and the POST create
    // (saveImage), so only the verb picks the operation. The selection comes in a
    // BillSelectAllRequest, the same model that unhookImage and reTransfromImage take.
    @ApiOperation(value = "删除影像表信息", notes = "删除影像表信息", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "删除结果") })
    @RequestMapping(value = "/image",
        produces = { "application/json" }, 
        method = RequestMethod.DELETE)
    CommonResponse deleteImage(@ApiParam(value = "request" ,required=true )  @Valid BillSelectAllRequest request);


    // The produces value narrows this route to application/octet-stream, so Spring matches it only
    // when the client's Accept header allows that type. The Object return type leaves the body
    // type to the implementation.
    @ApiOperation(value = "单据详情下载影像源文件", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/image/downloadImageFile",
        produces = { "application/octet-stream" }, 
        method = RequestMethod.GET)
    Object downloadImageFile(@ApiParam(value = "request" ,required=true )  @Valid DownloadImageFileRequest request);


    // The [0-9]+ constraint means only all-digit segments count as an id. GET /image/42 binds
    // imageId = 42, while GET /image/return fails the pattern and reaches getImageReturnList
    // instead.
    @ApiOperation(value = "获取影像表详情", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/image/{imageId:[0-9]+}",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getImageDetail(@ApiParam(value = "自增主键",required=true ) @PathVariable("imageId") Long imageId,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // The digit pattern stops imageId at the dot. For example, GET /image/42.jpg binds imageId =
    // 42 and fileExt = "jpg". getImageStream takes the same GetImageStreamRequest model.
    @ApiOperation(value = "获取影像表输出流", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/image/{imageId:[0-9]+}.{fileExt}",
        produces = { "application/octet-stream" }, 
        method = RequestMethod.GET)
    Object getImageFile(@ApiParam(value = "主键",required=true) @PathVariable("imageId") Long imageId
        , @ApiParam(value = "文件类型",required=true) @PathVariable("fileExt") String fileExt
        , @ApiParam(value = "request" ,required=true )  @Valid GetImageStreamRequest request
);


    // Plain GET listing; request parameters populate the GetImageListRequest.
    @ApiOperation(value = "获取影像表列表", notes = "获取影像表数据", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/image",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getImageList(@ApiParam(value = "request" ,required=true )  @Valid GetImageListRequest request);


    // POST twin of getImageList with the same request model, for the bill list page that mixes
    // cover and invoice scans of images and PDFs. Per its notes, scanner or upload input arrives
    // as a URL.
    @ApiOperation(value = "单据列表页(封面和发票混扫，图片和PDF)", notes = "使用扫描仪或上传，入参是url", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/image/list",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse getImageListPost(@ApiParam(value = "request" ,required=true )  @Valid GetImageListRequest request);


    // GET /image/return lists returned images; PUT on the same path is returnImage, which marks
    // them.
    @ApiOperation(value = "获取影像退回列表", notes = "获取影像退回数据", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "数据列表") })
    @RequestMapping(value = "/image/return",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getImageReturnList(@ApiParam(value = "request" ,required=true )  @Valid GetImageReturnListRequest request);


    // Unlike getImageDetail, imageId here has no digit pattern, so a non-numeric segment still
    // matches this route. Spring then fails to convert it to Long and rejects the request.
    @ApiOperation(value = "获取影像表输出流", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/image/{imageId}/stream",
        produces = { "application/octet-stream" }, 
        method = RequestMethod.GET)
    Object getImageStream(@ApiParam(value = "主键",required=true) @PathVariable("imageId") Long imageId
        , @ApiParam(value = "request" ,required=true )  @Valid GetImageStreamRequest request
);


    // Supplementary scan inside a bill that accepts images only; insertBillImage is the variant
    // that also accepts files.
    @ApiOperation(value = "单据内补扫(只上传图片)", notes = "补扫影像表", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "新增结果") })
    @RequestMapping(value = "/image/insert",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse insertImage(@ApiParam(value = "request" ,required=true )  @Valid InsertImageRequest request);


    // Moves the image named by the path id; the target comes from MoveImageRequest.
    @ApiOperation(value = "移动影像", notes = "移动影像", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "结果") })
    @RequestMapping(value = "/image/{imageId}/move",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse moveImage(@ApiParam(value = "自增主键",required=true ) @PathVariable("imageId") Long imageId,@ApiParam(value = "request" ,required=true )  @Valid MoveImageRequest request);


    // saveImage and saveCoverImage take the same SaveImageRequest, so the path alone picks the
    // personal-image handling.
    @ApiOperation(value = "个人影像新增", notes = "个人影像新增", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "新增结果") })
    @RequestMapping(value = "/image/person",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse personSave(@ApiParam(value = "request" ,required=true )  @Valid SaveImageRequest request);


    // Replaces a bill's cover image by PUT, with the request model bound from parameters.
    @ApiOperation(value = "封面替扫", notes = "封面替扫", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "撤销结果") })
    @RequestMapping(value = "/image/{billCode}/cover",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse replaceCoverImage(@ApiParam(value = "request" ,required=true )  @Valid UpdateImageRequest request);


    // Undoes an overwrite of the image named in the path; the only other input is the base
    // request.
    @ApiOperation(value = "撤销影像覆盖", notes = "撤销影像覆盖", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "撤销结果") })
    @RequestMapping(value = "/image/{imageId}/reset",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse resetImage(@ApiParam(value = "自增主键",required=true ) @PathVariable("imageId") Long imageId,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // Marks images as returned; cancelReturnImage reverses this.
    @ApiOperation(value = "标记影像为退回状态", notes = "标记影像为退回状态", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "结果") })
    @RequestMapping(value = "/image/return",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse returnImage(@ApiParam(value = "request" ,required=true )  @Valid ReturnImageRequest request);


    // Rotates the image named in the path, with the rotation details taken from
    // RotateImageRequest.
    @ApiOperation(value = "旋转影像", notes = "旋转影像", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "撤销结果") })
    @RequestMapping(value = "/image/{imageId}/rotateImage",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse rotateImage(@ApiParam(value = "自增主键",required=true ) @PathVariable("imageId") Long imageId,@ApiParam(value = "request" ,required=true )  @Valid RotateImageRequest request);


    // POST on /image creates an image record; GET and DELETE on the same path list and delete.
    @ApiOperation(value = "新增影像表", notes = "新增影像表", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "新增结果") })
    @RequestMapping(value = "/image",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse saveImage(@ApiParam(value = "request" ,required=true )  @Valid SaveImageRequest request);


    // Uses base64 content to overwrite the image named in the path or to create a copy of it,
    // depending on SaveImageOrCopyRequest. An overwrite can be undone through resetImage.
    @ApiOperation(value = "根据影像ID和base64覆盖影像或创建副本", notes = "根据影像ID和base64覆盖影像或创建副本", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "更新结果") })
    @RequestMapping(value = "/image/{imageId}/base64",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse saveImageOrCopyByBase64(@ApiParam(value = "自增主键",required=true ) @PathVariable("imageId") Long imageId,@ApiParam(value = "request" ,required=true )  @Valid SaveImageOrCopyRequest request);


    // Detaches the selected images, which come in the same selection model that deleteImage uses.
    @ApiOperation(value = "脱挂影像", notes = "脱挂影像", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "脱挂结果") })
    @RequestMapping(value = "/image/unhook",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse unhookImage(@ApiParam(value = "request" ,required=true )  @Valid BillSelectAllRequest request);


    // Uploads images only into the personal document pool. uploadAttachment takes the same
    // UploadRequest but reads it from a JSON body.
    @ApiOperation(value = "个人单证池上传(只上传图片)", notes = "个人单证池上传(只上传图片)", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "上传结果") })
    @RequestMapping(value = "/image/upload",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse upload(@ApiParam(value = "request" ,required=true )  @Valid UploadRequest request);


    // Supplementary upload inside a bill that accepts both images and files, unlike insertImage.
    @ApiOperation(value = "单据内补上传(图片、文件)", notes = "补扫影像", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "新增结果") })
    @RequestMapping(value = "/image/insertBillImage",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse insertBillImage(@ApiParam(value = "request" ,required=true )  @Valid InsertBillImageRequest request);


    // Returns the message text shown when an upload is blocked; needs only the base request.
    @ApiOperation(value = "上传拦截文案", notes = "上传拦截文案", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "文案") })
    @RequestMapping(value = "/image/uploadMessage",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse uploadMessage(@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // Shorthand POST mapping that reads a JSON body. It is not marked @Valid, so no bean
    // validation is requested, and it sets no produces, so the Accept header does not narrow it.
    // It is the only operation that returns a typed CommonResponse<Long>.
    @ApiOperation(value = "切割影像")
    @PostMapping(value = "/image/cutImage")
    CommonResponse<Long> cutImage(@ApiParam(value = "request" ,required=true ) @RequestBody CutImageRequest request);


    // Re-runs conversion for the selected images. Unlike deleteImage and unhookImage, it reads its
    // BillSelectAllRequest from the JSON body.
    @ApiOperation(value = "重新转换", notes = "重新转换", authorizations = {
        @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "文案") })
    @RequestMapping(value = "/image/reTransfromImage",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse reTransfromImage(@ApiParam(value = "request" ,required=true ) @RequestBody BillSelectAllRequest request);


    // Uploads an attachment from a JSON body; the form-bound upload operation takes the same
    // model.
    @ApiOperation(value = "上传附件", notes = "上传附件", authorizations = {
            @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "上传结果") })
    @RequestMapping(value = "/image/uploadAttachment",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse uploadAttachment(@ApiParam(value = "request" ,required=true ) @RequestBody UploadRequest request);


    // Uploads a source file; the request is read from the JSON body, with no @Valid.
    @ApiOperation(value = "源文件上传", notes = "源文件上传", authorizations = {
            @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "源文件上传结果") })
    @RequestMapping(value = "/image/sourceFileUpload",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse sourceFileUpload(@ApiParam(value = "request" ,required=true ) @RequestBody SourceFileUploadRequest request);

    // Lists cover images by GET, filtered through parameters bound to GetCoverImageListRequest.
    @ApiOperation(value = "获取封面影像", notes = "获取封面影像", authorizations = {
            @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "结果") })
    @RequestMapping(value = "/image/getCoverImageList",
            produces = { "application/json" },
            method = RequestMethod.GET)
    CommonResponse getCoverImageList(@ApiParam(value = "request" ,required=true )  @Valid GetCoverImageListRequest request);

    // Third operation taking SaveImageRequest, after saveImage and personSave; this path handles
    // cover uploads.
    @ApiOperation(value = "封面上传", notes = "封面上传", authorizations = {
            @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "撤销结果") })
    @RequestMapping(value = "/image/saveCoverImage",
            produces = { "application/json" },
            method = RequestMethod.POST)
    CommonResponse saveCoverImage(@ApiParam(value = "request" ,required=true ) @Valid SaveImageRequest request);

    // Deletes the cover image named in the path by PUT rather than DELETE, so clients must send
    // PUT to this sub-path.
    @ApiOperation(value = "删除封面影像", notes = "删除封面影像", authorizations = {
            @Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "撤销结果") })
    @RequestMapping(value = "/image/{imageId}/deleteCoverImage",
            produces = { "application/json" },
            method = RequestMethod.PUT)
    CommonResponse deleteCoverImage(@ApiParam(value = "自增主键",required=true ) @PathVariable("imageId") Long imageId,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);

}
