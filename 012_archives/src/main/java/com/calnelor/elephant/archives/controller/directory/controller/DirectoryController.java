/*
 * Exposes the archive directory REST endpoints, marked with ApiV1Archives: list every directory,
 * create, edit or delete one, and read the root or the children of a parent. Each handler only
 * builds a request object, hands it to the matching process class obtained through
 * BaseController.process, and returns that class's CommonResponse unchanged. Path ids are wrapped
 * in IdRequest, and reads that take no parameters send a bare BaseRequest.
 */
package com.calnelor.elephant.archives.controller.directory.controller;

import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.client.dto.IdRequest;
import com.calnelor.elephant.archives.client.dto.directory.DirectoryDto;
import com.calnelor.elephant.archives.client.dto.directory.EditDirectoryRequest;
import com.calnelor.elephant.archives.controller.BaseController;
import com.calnelor.elephant.archives.controller.directory.process.ChildrenDirectoryGetProcess;
import com.calnelor.elephant.archives.controller.directory.process.DirectoryCreateProcess;
import com.calnelor.elephant.archives.controller.directory.process.DirectoryDeleteProcess;
import com.calnelor.elephant.archives.controller.directory.process.DirectoryEditProcess;
import com.calnelor.elephant.archives.controller.directory.process.DirectoryGetAllProcess;
import com.calnelor.elephant.archives.controller.directory.process.RootDirectoryGetProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Api(tags = "档案目录")
@ApiV1Archives
public class DirectoryController extends BaseController {

    @GetMapping(value = "/system/directory", produces = "application/json")
    @ApiOperation("所有档案目录列表")
    public CommonResponse directory() {
        // BaseRequest carries no data. DirectoryGetAllProcess scopes the list by the current
        // user's tenant instead.
        return process(DirectoryGetAllProcess.class).execute(new BaseRequest());
    }

    @PostMapping(value = "/system/directory", produces = "application/json")
    @ApiOperation("创建档案目录")
    public CommonResponse<DirectoryDto> createDirectory(@Valid @RequestBody DirectoryDto directoryDto) {
        return process(DirectoryCreateProcess.class).execute(directoryDto);
    }

    @PutMapping(value = "/system/directory", produces = "application/json")
    @ApiOperation("编辑档案目录")
    public CommonResponse<DirectoryDto> editDirectory(@Valid @RequestBody EditDirectoryRequest editDirectoryRequest) {
        // EditDirectoryRequest is validated the same way. DirectoryEditProcess adds no checks of
        // its own.
        return process(DirectoryEditProcess.class).execute(editDirectoryRequest);
    }

    @DeleteMapping(value = "/system/directory/{id}", produces = "application/json")
    @ApiOperation("删除档案目录")
    public CommonResponse deleteDirectory(@PathVariable Long id) {
        // A failure while deleting comes back as a failed CommonResponse rather than an exception,
        // because DirectoryDeleteProcess catches it.
        return process(DirectoryDeleteProcess.class).execute(new IdRequest(id));
    }

    @GetMapping(value = "/system/children-directory/{parentId}", produces = "application/json")
    @ApiOperation("父级下的子目录列表")
    public CommonResponse childrenDirectory(@PathVariable long parentId) {
        // A parentId of 0 returns a one-element list holding the tenant's root instead of
        // children, because ChildrenDirectoryGetProcess treats 0 specially.
        return process(ChildrenDirectoryGetProcess.class).execute(new IdRequest(parentId));
    }

    @GetMapping(value = "/system/root-directory", produces = "application/json")
    @ApiOperation("父级下的子目录列表")
    public CommonResponse rootDirectory() {
        // Gives the same root as the children endpoint with parent 0, but as a single DirectoryDto
        // instead of a list.
        return process(RootDirectoryGetProcess.class).execute(new BaseRequest());
    }

}
