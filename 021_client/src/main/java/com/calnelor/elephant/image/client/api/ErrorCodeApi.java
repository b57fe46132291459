/*
 * Declares two endpoints under /project-api: one lists error codes and the other edits the message
 * shown for one error code of an API, both returning CommonResponse as JSON.
 */
package com.calnelor.elephant.image.client.api;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

public interface ErrorCodeApi {

    /**
     * A GET with no parameters that returns the full error-code list.
     */
    @ApiOperation(value = "错误码列表", notes = "错误码列表")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "数据列表")
    })
    @RequestMapping(value = "/project-api/error-codes", produces = MediaType.APPLICATION_JSON_VALUE ,method = RequestMethod.GET)
    CommonResponse listErrorCodes();

    @ApiOperation(value = "更新错误码提示语")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "数据列表")
    })
    @RequestMapping(value = "/project-api/{apiId}/{errorCode}/message", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    CommonResponse editErrorCodeMessage(
            @PathVariable("apiId") Long apiId,
            @PathVariable("errorCode") String errorCode,
            @RequestParam String message);
}
