/*
 * Creates an archive directory. ArchiveMapper.to maps the client DirectoryDto into the facade's
 * own DirectoryDto, and ArchiveDirectoryFacade creates it. The returned facade object is then
 * mapped back to the client type for an ok response.
 */
package com.calnelor.elephant.archives.controller.directory.process;

import com.calnelor.elephant.archives.client.dto.directory.DirectoryDto;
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
public class DirectoryCreateProcess extends AbstractProcess<DirectoryDto, DirectoryDto> {
    private static final Logger log = LoggerFactory.getLogger(DirectoryCreateProcess.class);
    private final ArchiveDirectoryFacade archiveDirectoryFacade;
    private final ArchiveMapper archiveMapper;

    @Override
    protected void check(DirectoryDto directoryDtoRequest) throws ValidationException {

    }

    @Override
    protected CommonResponse<DirectoryDto> process(DirectoryDto request) throws RuntimeException {
        // The facade DTO is named in full because the client DirectoryDto with the same simple
        // name is imported. ArchiveMapper.to is overloaded to convert in each direction.
        com.calnelor.elephant.archives.core.facade.dto.directory.DirectoryDto directoryDto =
                archiveDirectoryFacade.createDirectory(archiveMapper.to(request));
        // The response shows what the facade returned, so values it fills in when creating the
        // directory reach the caller.
        return CommonResponse.ok("success", archiveMapper.to(directoryDto));
    }

}
