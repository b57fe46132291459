/*
 * Declares one GET endpoint that returns a received third-party file as a raw octet stream,
 * selected by a numeric id and a file extension taken from the URL. The return type is Object, so
 * an implementation may return any body Spring can write for that media type.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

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
 * The {id:[0-9]+} pattern admits only digits before the dot. So /receiveFiles/42.pdf yields id 42
 * and fileExt "pdf", while /receiveFiles/abc.pdf matches no mapping here rather than failing in
 * Long conversion.
 */
@Api(value = "receiveFiles", tags = "receiveFiles", description = "the receiveFiles API")
public interface ReceiveFilesApi {

    /**
     * 第三方文件接收下载
     * @param id
     * @param fileExt
     * @param request
     * @return
     */
    @ApiOperation(value = "获取第三方文件接收数据流", notes = "", authorizations = {@Authorization(value = "X-Access-Token"),@Authorization(value = "X-Operation-Token")})
    @ApiResponses(value = { @ApiResponse(code = 200, message = "response") })
    @RequestMapping(value = "/receiveFiles/{id:[0-9]+}.{fileExt}",
            produces = { "application/octet-stream" },
            method = RequestMethod.GET)
    Object download(
            @ApiParam(value = "自增主键",required=true )  @PathVariable("id") Long id
            ,@ApiParam(value = "文件类型",required=true )  @PathVariable("fileExt") String fileExt
            ,@ApiParam(value = "request" ,required=true )  @Valid BaseRequest request);

}
