/*
 * Lists every archive directory of the current user's tenant, read from UserInfoHolder. The
 * directories are fetched through ArchiveDirectoryQueryFacade, and ArchiveMapper turns each entity
 * into a client DirectoryDto. They are returned in the facade's order inside an ok response.
 */
package com.calnelor.elephant.archives.controller.directory.process;

import com.calnelor.elephant.archives.client.dto.directory.DirectoryDto;
import com.calnelor.elephant.archives.core.facade.query.ArchiveDirectoryQueryFacade;
import com.calnelor.elephant.archives.mapper.ArchiveMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Dispatch(isDefault = true)
@Component
@AllArgsConstructor
public class DirectoryGetAllProcess extends AbstractProcess<BaseRequest, List<DirectoryDto>> {

    private static final Logger log = LoggerFactory.getLogger(DirectoryGetAllProcess.class);
    private final ArchiveDirectoryQueryFacade archiveDirectoryQueryFacade;
    private final ArchiveMapper archiveMapper;

    /**
     * BaseRequest carries no input to check. The tenant comes from the user context, not from the
     * request.
     */
    @Override
    protected void check(BaseRequest systemConfigRequest) throws ValidationException {

    }

    @Override
    protected CommonResponse<List<DirectoryDto>> process(BaseRequest request) throws RuntimeException {

        // The stream maps entities one to one: a tenant with no directories yields an empty list,
        // and ten entities yield ten DTOs in the same order.
        List<DirectoryDto> configResponses = archiveDirectoryQueryFacade
                .findAllDirectories(UserInfoHolder.get().getTenantId())
                .stream()
                .map(s -> archiveMapper.map(s))
                .collect(Collectors.toList());

        return CommonResponse.ok("success", configResponses);
    }

}
