/*
 * Edits an archive directory. ArchiveMapper.to converts the EditDirectoryRequest into the facade
 * DirectoryDto, and ArchiveDirectoryFacade applies the edit. The directory it returns is mapped
 * back into the client DirectoryDto for an ok response.
 */
package com.calnelor.elephant.archives.controller.directory.process;

import com.calnelor.elephant.archives.client.dto.directory.DirectoryDto;
import com.calnelor.elephant.archives.client.dto.directory.EditDirectoryRequest;
import com.calnelor.elephant.archives.core.facade.entity.ArchiveDirectoryFacade;
import com.calnelor.elephant.archives.mapper.ArchiveMapper;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import javax.validation.ValidationException;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
@AllArgsConstructor
public class DirectoryEditProcess extends AbstractProcess<EditDirectoryRequest, DirectoryDto> {
    private static final Logger log = LoggerFactory.getLogger(DirectoryEditProcess.class);
    private final ArchiveDirectoryFacade archiveDirectoryFacade;
    private final ArchiveMapper archiveMapper;

    @Override
    protected void check(EditDirectoryRequest editDirectoryRequest) throws ValidationException {

    }

    @Override
    protected CommonResponse<DirectoryDto> process(EditDirectoryRequest request) throws RuntimeException {
        // The response reflects what the facade returns, not the request, so the values the facade
        // sets or keeps are what the caller sees.
        com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryDto directoryDto =
                archiveDirectoryFacade.editDirectory(archiveMapper.to(request));
        return CommonResponse.ok("success", archiveMapper.to(directoryDto));
    }

}
