/*
 * Declares the sorting operations on an electronic voucher: adding, editing and removing manually
 * uploaded attachments, then submitting vouchers or sending them back. Each method takes a request
 * object marked @Valid. The first four are marked OqsTransactional; back is not.
 */
package com.calnelor.elephant.archives.core.facade.application.sorting;

import com.calnelor.elephant.archives.core.facade.dto.IdsRequest;
import com.calnelor.elephant.archives.core.facade.dto.sort.AddManualResourceDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.RemoveManualResourceDto;
import com.calnelor.elephant.archives.core.facade.dto.sort.UpdateManualResourceDto;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;

import javax.validation.Valid;

public interface ElecVoucherSortingFacade {

	@OqsTransactional
	void addManualResource(@Valid AddManualResourceDto dto);

	@OqsTransactional
	void updateManualResource(@Valid UpdateManualResourceDto dto);

	@OqsTransactional
	void removeManualResource(@Valid RemoveManualResourceDto dto);

	@OqsTransactional
	void submit(@Valid IdsRequest dto);

	void back(@Valid IdsRequest dto);
}
