/*
 * Declares the attachment sorting operations: group attachments, cancel or submit a grouping, and
 * add attachments to or remove them from a voucher. Each method is annotated @OqsTransactional,
 * and both DTO parameters are marked @Valid.
 */
package com.calnelor.elephant.archives.core.facade.application.sorting;

import com.calnelor.elephant.archives.core.facade.dto.sort.AttachmentOperateDto;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import java.util.List;

import javax.validation.Valid;

public interface AttachmentSortFacade {
    @OqsTransactional
    void combination(List<Long> ids);
    @OqsTransactional
    String cancelCombination(List<Long> ids);
    @OqsTransactional
    void submit(List<Long> ids);
    @OqsTransactional
    void add(@Valid AttachmentOperateDto dto);
    @OqsTransactional
    void remove(@Valid AttachmentOperateDto dto);
}
