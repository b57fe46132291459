/*
 * Deletes an archive directory by id through ArchiveDirectoryFacade and reports the outcome as a
 * CommonResponse. Any failure is turned into a failed response instead of an exception.
 */
package com.calnelor.elephant.archives.controller.directory.process;

import com.calnelor.elephant.archives.client.dto.IdRequest;
import com.calnelor.elephant.archives.core.facade.entity.ArchiveDirectoryFacade;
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
public class DirectoryDeleteProcess extends AbstractProcess<IdRequest, String> {
    private static final Logger log = LoggerFactory.getLogger(DirectoryDeleteProcess.class);
    private final ArchiveDirectoryFacade archiveDirectoryFacade;

    @Override
    protected void check(IdRequest systemConfigRequest) throws ValidationException {

    }

    @Override
    protected CommonResponse<String> process(IdRequest request) throws RuntimeException {
        // Every Exception from the facade is caught, so callers see only its message in a failed
        // response, and that message may be null. On success, ok is called with just a message,
        // matching the String payload type.
        try {
            archiveDirectoryFacade.deleteDirectory(request.getId());
        } catch (Exception e) {
            return CommonResponse.failed(e.getMessage());
        }
        return CommonResponse.ok("success");
    }

}
