/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service.operation.tenant.provider.extractor;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;

/**
 * Gives the value of a user's tenant information (such as the org codes a user may see) for a field
 * whose data permission names the key. The engine's data-permission rules live on its server, which
 * this stand-in does not have, so no query here asks an extractor.
 */
public interface TenantInfoExtractor {

    boolean require(String key);

    Object extract(IAuthorizedUser user, IEntityField entityField, String fieldKey);
}
