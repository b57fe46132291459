/*
 * Lists the ids of the borrow grants to cancel as strings, held in any Collection type such as a
 * list or a set.
 */
package com.calnelor.elephant.archives.client.dto.borrow;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import java.util.Collection;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * BorrowCancelGrantRequest
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BorrowCancelGrantRequest extends BaseRequest {
    private Collection<String> ids;
}
