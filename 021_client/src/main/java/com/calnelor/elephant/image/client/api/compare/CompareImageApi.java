/*
 * Declares the HTTP contract for the image endpoints under /compare/image as a Spring MVC
 * interface. Its mapping, validation and Swagger annotations route and document requests, while
 * the behaviour comes from the type that implements it. Each method takes one request object. Only
 * cutImage and reTransfromImage mark theirs with @RequestBody; every other request object is bound
 * by Spring from query or form parameters. Several paths are shared and are told apart only by
 * HTTP method, for example /compare/image under GET, POST and DELETE. Methods that address one
 * image take its id from the path as a Long, and the two stream endpoints return a raw Object as
 * application/octet-stream instead of a CommonResponse.
 */
package com.calnelor.elephant.image.client.api.compare;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.client.model.CancelReturnImageRequest;
import com.calnelor.elephant.image.client.model.CountRecStatusRequest;
import com.calnelor.elephant.image.client.model.CutImageRequest;
import com.calnelor.elephant.image.client.model.GetCoverImageListRequest;
import com.calnelor.elephant.image.client.model.GetImageListRequest;
import com.calnelor.elephant.image.client.model.GetImageReturnListRequest;
import com.calnelor.elephant.image.client.model.GetImageStreamRequest;
import com.calnelor.elephant.image.client.model.InsertBillImageRequest;
import com.calnelor.elephant.image.client.model.InsertImageRequest;
import com.calnelor.elephant.image.client.model.ModifyIsPrintedRequest;
import com.calnelor.elephant.image.client.model.MoveImageRequest;
import com.calnelor.elephant.image.client.model.ReturnImageRequest;
import com.calnelor.elephant.image.client.model.RotateImageRequest;
import com.calnelor.elephant.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.image.client.model.SaveImageRequest;
import com.calnelor.elephant.image.client.model.UpdateImageRequest;
import com.calnelor.elephant.image.client.model.UploadRequest;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Api(value = "image", description = "the image API", tags = {"image"})
public interface CompareImageApi {

    // PUT /compare/image/cancelReturn. The argument has no @RequestBody, so Spring treats it as a
    // model attribute filled from request parameters. @Valid then runs bean validation on it
    // before the handler, and a constraint failure rejects the call with a binding error. The two
    // @Authorization entries only document the headers in Swagger and enforce nothing on their
    // own.
    @ApiOperation(value = "\u6807\u8BB0\u5F71\u50CF\u53D6\u6D88\u9000\u56DE", notes = "\u6807\u8BB0\u5F71\u50CF\u53D6\u6D88\u9000\u56DE", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/cancelReturn",
        produces = {"application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse cancelReturnImage(@ApiParam(value = "request" ,required=true )  @Valid CancelReturnImageRequest request);


    // GET /compare/image/countRecStatus. A GET carries no body, so every CountRecStatusRequest
    // field has to arrive as a query parameter.
    @ApiOperation(value = "\u83B7\u53D6\u5F71\u50CF\u5404\u7EF4\u5EA6\u8BC6\u522B\u72B6\u6001\u5206\u7EC4\u7EDF\u8BA1\u6570", notes = "\u83B7\u53D6\u5F71\u50CF\u5404\u7EF4\u5EA6\u8BC6\u522B\u72B6\u6001\u5206\u7EC4\u7EDF\u8BA1\u6570", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u6570\u636E\u5217\u8868") })
    @RequestMapping(value = "/compare/image/countRecStatus",
        produces = {"application/json" }, 
        method = RequestMethod.GET)
    CommonResponse countRecStatus(@ApiParam(value = "request" ,required=true )  @Valid CountRecStatusRequest request);


    // DELETE on the bare /compare/image path, which getImageList (GET) and saveImage (POST) also
    // use, so the HTTP method alone picks the handler. BillSelectAllRequest is shared with
    // unhookImage and reTransfromImage, but only this method and unhookImage bind it from
    // parameters.
    @ApiOperation(value = "\u5220\u9664\u5F71\u50CF\u8868\u4FE1\u606F", notes = "\u5220\u9664\u5F71\u50CF\u8868\u4FE1\u606F", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u5220\u9664\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image",
        produces = {"application/json" }, 
        method = RequestMethod.DELETE)
    CommonResponse deleteImage(@ApiParam(value = "request" ,required=true )  @Valid BillSelectAllRequest request);


    // The {imageId:[0-9]+} pattern accepts digits only. GET /compare/image/42 lands here with
    // imageId 42, while /compare/image/return or /compare/image/countRecStatus can never match
    // this route and reach their literal mappings. BaseRequest is still bound from query
    // parameters alongside the path id.
    @ApiOperation(value = "\u83B7\u53D6\u5F71\u50CF\u8868\u8BE6\u60C5", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/compare/image/{imageId:[0-9]+}",
        produces = {"application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getImageDetail(@ApiParam(value = "\u81EA\u589E\u4E3B\u952E",required=true) @PathVariable("imageId")  Long imageId,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // The path splits the last segment at the dot, so GET /compare/image/42.png yields imageId 42
    // and fileExt "png". The Object return type together with application/octet-stream lets raw
    // file content go back instead of a JSON CommonResponse.
    @ApiOperation(value = "\u83B7\u53D6\u5F71\u50CF\u8868\u8F93\u51FA\u6D41", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/compare/image/{imageId:[0-9]+}.{fileExt}",
        produces = {"application/octet-stream" }, 
        method = RequestMethod.GET)
    Object getImageFile(@ApiParam(value = "\u4E3B\u952E",required=true) @PathVariable("imageId")  Long imageId, @ApiParam(value = "\u6587\u4EF6\u7C7B\u578B",required=true) @PathVariable("fileExt")  String fileExt,@ApiParam(value = "request" ,required=true )  @Valid GetImageStreamRequest request);


    // GET /compare/image binds GetImageListRequest from the query string. getImageListPost below
    // accepts the same request type over POST at /compare/image/list.
    @ApiOperation(value = "\u83B7\u53D6\u5F71\u50CF\u8868\u5217\u8868", notes = "\u83B7\u53D6\u5F71\u50CF\u8868\u6570\u636E", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u6570\u636E\u5217\u8868") })
    @RequestMapping(value = "/compare/image",
        produces = {"application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getImageList(@ApiParam(value = "request" ,required=true )  @Valid GetImageListRequest request);


    // This is a POST, but the argument has no @RequestBody, so a JSON body is not read into it.
    // Spring fills it from query or form-encoded parameters, exactly as in the GET variant above.
    @ApiOperation(value = "\u83B7\u53D6\u5F71\u50CF\u8868\u5217\u8868", notes = "\u83B7\u53D6\u5F71\u50CF\u8868\u6570\u636E", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u6570\u636E\u5217\u8868") })
    @RequestMapping(value = "/compare/image/list",
        produces = {"application/json" }, 
        method = RequestMethod.POST)
    CommonResponse getImageListPost(@ApiParam(value = "request" ,required=true )  @Valid GetImageListRequest request);


    // GET /compare/image/return shares its path with returnImage, which is mapped to PUT. Changing
    // the HTTP method of either one would send calls to the other endpoint or create an ambiguous
    // mapping.
    @ApiOperation(value = "\u83B7\u53D6\u5F71\u50CF\u9000\u56DE\u5217\u8868", notes = "\u83B7\u53D6\u5F71\u50CF\u9000\u56DE\u6570\u636E", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u6570\u636E\u5217\u8868") })
    @RequestMapping(value = "/compare/image/return",
        produces = {"application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getImageReturnList(@ApiParam(value = "request" ,required=true )  @Valid GetImageReturnListRequest request);


    // Unlike getImageFile, this {imageId} variable has no digit pattern. A non-numeric segment
    // therefore still matches the route and then fails when converted to Long, rather than falling
    // through to another mapping. Content goes back as application/octet-stream through the Object
    // return type.
    @ApiOperation(value = "\u83B7\u53D6\u5F71\u50CF\u8868\u8F93\u51FA\u6D41", notes = "", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/compare/image/{imageId}/stream",
        produces = {"application/octet-stream" }, 
        method = RequestMethod.GET)
    Object getImageStream(@ApiParam(value = "\u4E3B\u952E",required=true) @PathVariable("imageId")  Long imageId,@ApiParam(value = "request" ,required=true )  @Valid GetImageStreamRequest request);


    // POST /compare/image/insert. As with most methods here, InsertImageRequest is bound from
    // request parameters and checked with @Valid, and the outcome is wrapped in a JSON
    // CommonResponse.
    @ApiOperation(value = "\u8865\u626B\u5F71\u50CF\u8868", notes = "\u8865\u626B\u5F71\u50CF\u8868", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u65B0\u589E\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/insert",
        produces = {"application/json" }, 
        method = RequestMethod.POST)
    CommonResponse insertImage(@ApiParam(value = "request" ,required=true )  @Valid InsertImageRequest request);


    // PUT /compare/image/isPrinted has no path id, so everything that selects what to change
    // travels inside ModifyIsPrintedRequest.
    @ApiOperation(value = "\u66F4\u65B0\u5DF2\u6253\u5370\u72B6\u6001", notes = "\u66F4\u65B0\u5DF2\u6253\u5370\u72B6\u6001", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/isPrinted",
        produces = {"application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse modifyIsPrinted(@ApiParam(value = "request" ,required=true )  @Valid ModifyIsPrintedRequest request);


    // PUT /compare/image/{imageId}/move takes the id from the path and the other inputs from
    // MoveImageRequest parameters. Spring converts the segment to Long before the call, so a
    // matched request always supplies a non-null imageId.
    @ApiOperation(value = "\u79FB\u52A8\u5F71\u50CF", notes = "\u79FB\u52A8\u5F71\u50CF", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/{imageId}/move",
        produces = {"application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse moveImage(@ApiParam(value = "\u81EA\u589E\u4E3B\u952E",required=true) @PathVariable("imageId")  Long imageId,@ApiParam(value = "request" ,required=true )  @Valid MoveImageRequest request);


    // POST /compare/image/person uses SaveImageRequest, the same type as saveImage and
    // saveCoverImage, and only the path separates the three. A change to SaveImageRequest or its
    // validation constraints therefore affects all three endpoints.
    @ApiOperation(value = "\u4E2A\u4EBA\u5F71\u50CF\u65B0\u589E", notes = "\u4E2A\u4EBA\u5F71\u50CF\u65B0\u589E", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u65B0\u589E\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/person",
        produces = {"application/json" }, 
        method = RequestMethod.POST)
    CommonResponse personSave(@ApiParam(value = "request" ,required=true )  @Valid SaveImageRequest request);


    // PUT /compare/image/{billCode}/cover matches any single segment in the billCode position. Its
    // only declared argument is UpdateImageRequest, bound from request parameters and validated
    // with @Valid.
    @ApiOperation(value = "\u5C01\u9762\u66FF\u626B", notes = "\u5C01\u9762\u66FF\u626B", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u64A4\u9500\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/{billCode}/cover",
            produces = {"application/json" },
            method = RequestMethod.PUT)

    CommonResponse replaceCoverImage(@ApiParam(value = "request" ,required=true )  @Valid UpdateImageRequest request);


    // PUT /compare/image/{imageId}/reset takes nothing beyond the path id and the common
    // BaseRequest fields.
    @ApiOperation(value = "\u64A4\u9500\u5F71\u50CF\u8986\u76D6", notes = "\u64A4\u9500\u5F71\u50CF\u8986\u76D6", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u64A4\u9500\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/{imageId}/reset",
        produces = {"application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse resetImage(@ApiParam(value = "\u81EA\u589E\u4E3B\u952E",required=true) @PathVariable("imageId")  Long imageId,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // PUT /compare/image/return is the write side of the path that getImageReturnList reads with
    // GET. cancelReturnImage has its own separate path, /compare/image/cancelReturn.
    @ApiOperation(value = "\u6807\u8BB0\u5F71\u50CF\u4E3A\u9000\u56DE\u72B6\u6001", notes = "\u6807\u8BB0\u5F71\u50CF\u4E3A\u9000\u56DE\u72B6\u6001", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/return",
        produces = {"application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse returnImage(@ApiParam(value = "request" ,required=true )  @Valid ReturnImageRequest request);


    // PUT /compare/image/{imageId}/rotateImage takes the image id from the path and its remaining
    // inputs from RotateImageRequest, which is bound from request parameters.
    @ApiOperation(value = "\u65CB\u8F6C\u5F71\u50CF", notes = "\u65CB\u8F6C\u5F71\u50CF", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u64A4\u9500\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/{imageId}/rotateImage",
        produces = {"application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse rotateImage(@ApiParam(value = "\u81EA\u589E\u4E3B\u952E",required=true) @PathVariable("imageId")  Long imageId,@ApiParam(value = "request" ,required=true )  @Valid RotateImageRequest request);


    // POST on the bare /compare/image path. GET and DELETE on the same path go to getImageList and
    // deleteImage, so remapping this method to either verb would create an ambiguous mapping with
    // them.
    @ApiOperation(value = "\u7A3D\u6838\u91C7\u96C6-\u626B\u63CF", notes = "\u7A3D\u6838\u91C7\u96C6-\u626B\u63CF", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "\u7A3D\u6838\u91C7\u96C6-\u626B\u63CF") })
    @RequestMapping(value = "/compare/image",
    produces = {"application/json" },
    method = RequestMethod.POST)
    CommonResponse saveImage(@ApiParam(value = "request" ,required=true )  @Valid SaveImageRequest request);


    // PUT /compare/image/{imageId}/base64. SaveImageOrCopyRequest is bound from parameters, not
    // from a JSON body, so any base64 content sent to this endpoint travels as a form or query
    // value.
    @ApiOperation(value = "\u6839\u636E\u5F71\u50CFID\u548Cbase64\u8986\u76D6\u5F71\u50CF\u6216\u521B\u5EFA\u526F\u672C", notes = "\u6839\u636E\u5F71\u50CFID\u548Cbase64\u8986\u76D6\u5F71\u50CF\u6216\u521B\u5EFA\u526F\u672C", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u66F4\u65B0\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/{imageId}/base64",
        produces = {"application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse saveImageOrCopyByBase64(@ApiParam(value = "\u81EA\u589E\u4E3B\u952E",required=true) @PathVariable("imageId")  Long imageId,@ApiParam(value = "request" ,required=true )  @Valid SaveImageOrCopyRequest request);


    // deleteImage takes the same BillSelectAllRequest over DELETE /compare/image; this endpoint
    // instead is a POST to /compare/image/unhook. Both bind the request from parameters and
    // validate it with @Valid.
    @ApiOperation(value = "\u8131\u6302\u5F71\u50CF", notes = "\u8131\u6302\u5F71\u50CF", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u8131\u6302\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/unhook",
        produces = {"application/json" }, 
        method = RequestMethod.POST)
    CommonResponse unhookImage(@ApiParam(value = "request" ,required=true )  @Valid BillSelectAllRequest request);


    // POST /compare/image/upload. UploadRequest is bound as a model attribute, so its fields come
    // from form or query parameters rather than a JSON body.
    @ApiOperation(value = "\u4E0A\u4F20", notes = "\u4E0A\u4F20", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u4E0A\u4F20\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/upload",
        produces = {"application/json" }, 
        method = RequestMethod.POST)
    CommonResponse upload(@ApiParam(value = "request" ,required=true )  @Valid UploadRequest request);


    // GET /compare/image/getCoverImageList. Its last segment contains letters, so the digits-only
    // getImageDetail route cannot capture it.
    @ApiOperation(value = "\u83B7\u53D6\u5C01\u9762\u5F71\u50CF", notes = "\u83B7\u53D6\u5C01\u9762\u5F71\u50CF", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/getCoverImageList",
        produces = {"application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getCoverImageList(@ApiParam(value = "request" ,required=true )  @Valid GetCoverImageListRequest request);


    // POST /compare/image/saveCoverImage. The related cover routes are replaceCoverImage (PUT
    // .../{billCode}/cover) and deleteCoverImage (PUT .../{imageId}/deleteCoverImage), each with
    // its own request type.
    @ApiOperation(value = "\u5C01\u9762\u4E0A\u4F20", notes = "\u5C01\u9762\u4E0A\u4F20", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u64A4\u9500\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/saveCoverImage",
        produces = {"application/json" }, 
        method = RequestMethod.POST)
    CommonResponse saveCoverImage(@ApiParam(value = "request" ,required=true )  @Valid SaveImageRequest request);


    // POST /compare/image/insertBillImage takes InsertBillImageRequest, a different path and
    // request type from insertImage.
    @ApiOperation(value = "\u8865\u626B\u5F71\u50CF", notes = "\u8865\u626B\u5F71\u50CF", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u65B0\u589E\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/insertBillImage",
        produces = {"application/json" }, 
        method = RequestMethod.POST)
    CommonResponse insertBillImage(@ApiParam(value = "request" ,required=true )  @Valid InsertBillImageRequest request);


    // GET /compare/image/uploadMessage accepts only the common BaseRequest fields, so the caller
    // sends nothing specific to this endpoint.
    @ApiOperation(value = "\u4E0A\u4F20\u62E6\u622A\u6587\u6848", notes = "\u4E0A\u4F20\u62E6\u622A\u6587\u6848", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u6587\u6848") })
    @RequestMapping(value = "/compare/image/uploadMessage",
        produces = {"application/json" }, 
        method = RequestMethod.GET)
    CommonResponse uploadMessage(@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // This deletion is mapped as PUT, not DELETE, so clients must send PUT to
    // /compare/image/{imageId}/deleteCoverImage. A DELETE to that path matches no mapping in this
    // interface.
    @ApiOperation(value = "\u5220\u9664\u5C01\u9762\u5F71\u50CF", notes = "\u5220\u9664\u5C01\u9762\u5F71\u50CF", authorizations = {
        @Authorization(value = "X-Access-Token"),
        @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "\u64A4\u9500\u7ED3\u679C") })
    @RequestMapping(value = "/compare/image/{imageId}/deleteCoverImage",
        produces = {"application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse deleteCoverImage(@ApiParam(value = "\u81EA\u589E\u4E3B\u952E",required=true) @PathVariable("imageId")  Long imageId,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);


    // Declared unlike the rest: @PostMapping with no produces list, no Swagger authorizations, no
    // @Valid, and a @RequestBody argument. CutImageRequest is therefore read from the body by a
    // message converter, and no bean validation runs on it at this boundary. CommonResponse<Long>
    // is the only return type in this interface that states its payload type.
    @ApiOperation(value = "切割影像")
    @PostMapping(value = "/compare/image/cutImage")
    CommonResponse<Long> cutImage(@ApiParam(value = "request" ,required=true )  @RequestBody CutImageRequest request);


    // Reads BillSelectAllRequest from the request body through @RequestBody, whereas deleteImage
    // and unhookImage bind the same type from parameters. There is no @Valid here, so its
    // constraints are not checked when the request is bound.
    @ApiOperation(value = "\u91CD\u65B0\u8F6C\u6362", notes = "\u91CD\u65B0\u8F6C\u6362", authorizations = {
            @Authorization(value = "X-Access-Token"),
            @Authorization(value = "X-Operation-Token")
    })
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "\u6587\u6848") })
    @RequestMapping(value = "/compare/image/reTransfromImage",
            produces = {"application/json" },
            method = RequestMethod.POST)
    CommonResponse reTransfromImage(@ApiParam(value = "request" ,required=true )  @RequestBody BillSelectAllRequest request);
}
