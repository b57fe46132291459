/*
 * Lists the directories below a parent for the current user's tenant, taken from UserInfoHolder.
 * An id of 0 selects the tenant root itself, returned as a single-element list, while any other id
 * lists that directory's children. Either way ArchiveMapper converts the entities into client
 * DirectoryDto objects.
 */
package com.calnelor.elephant.archives.controller.directory.process;

import com.calnelor.elephant.archives.client.dto.IdRequest;
import com.calnelor.elephant.archives.client.dto.directory.DirectoryDto;
import com.calnelor.elephant.archives.core.facade.query.ArchiveDirectoryQueryFacade;
import com.calnelor.elephant.archives.mapper.ArchiveMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.Collections;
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
public class ChildrenDirectoryGetProcess extends AbstractProcess<IdRequest, List<DirectoryDto>> {

    private static final Logger log = LoggerFactory.getLogger(ChildrenDirectoryGetProcess.class);
    private final ArchiveDirectoryQueryFacade archiveDirectoryQueryFacade;
    private final ArchiveMapper archiveMapper;

    /**
     * No checks are made, so any id, including a negative one, goes straight to the facade lookup.
     */
    @Override
    protected void check(IdRequest systemConfigRequest) throws ValidationException {

    }

    @Override
    protected CommonResponse<List<DirectoryDto>> process(IdRequest request) throws RuntimeException {
        List<DirectoryDto> result;
        // id 0 stands for the tenant's root directory
        if (request.getId() == 0) {
            // singletonList gives an immutable list of exactly one element, so the root answer has
            // the same list shape as the children answer.
            result = Collections.singletonList(
                    archiveMapper.map(
                            archiveDirectoryQueryFacade.getRoot(UserInfoHolder.get().getTenantId())
                    )
            );
        } else {
            // For example, parent id 5 with three children yields three mapped DTOs in the order
            // the facade returns them. A parent with no children yields an empty list.
            result = archiveDirectoryQueryFacade
                    .listChildren(UserInfoHolder.get().getTenantId(), request.getId())
                    .stream()
                    .map(s -> archiveMapper.map(s))
                    .collect(Collectors.toList());
        }
        return CommonResponse.ok("success", result);
    }

}
