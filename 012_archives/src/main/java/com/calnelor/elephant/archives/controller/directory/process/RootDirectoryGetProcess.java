/*
 * Returns the root archive directory of the current user's tenant. The tenant id from
 * UserInfoHolder selects the root through ArchiveDirectoryQueryFacade.getRoot, and ArchiveMapper
 * turns that entity into a client DirectoryDto for an ok response.
 */
package com.calnelor.elephant.archives.controller.directory.process;

import com.calnelor.elephant.archives.client.dto.directory.DirectoryDto;
import com.calnelor.elephant.archives.core.business.entity.ArchiveDirectoryEntity;
import com.calnelor.elephant.archives.core.facade.query.ArchiveDirectoryQueryFacade;
import com.calnelor.elephant.archives.mapper.ArchiveMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Dispatch(isDefault = true)
@Component
@AllArgsConstructor
public class RootDirectoryGetProcess extends AbstractProcess<BaseRequest, DirectoryDto> {

    private static final Logger log = LoggerFactory.getLogger(RootDirectoryGetProcess.class);
    private final ArchiveDirectoryQueryFacade archiveDirectoryQueryFacade;
    private final ArchiveMapper archiveMapper;

    /**
     * The request carries no input, so there is nothing to check here.
     */
    @Override
    protected void check(BaseRequest systemConfigRequest) throws ValidationException {

    }

    @Override
    protected CommonResponse<DirectoryDto> process(BaseRequest request) throws RuntimeException {

        // This is the same root lookup ChildrenDirectoryGetProcess makes for parent id 0, but it
        // is returned as a single DTO rather than a one-element list.
        ArchiveDirectoryEntity root = archiveDirectoryQueryFacade.getRoot(UserInfoHolder.get().getTenantId());
        return CommonResponse.ok("success", archiveMapper.map(root));
    }

}
