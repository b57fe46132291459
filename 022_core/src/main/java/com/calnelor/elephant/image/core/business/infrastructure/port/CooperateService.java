/*
 * A port for cooperation checks. One call derives a flag from a request object, and the other
 * fetches relations by buyer tax number and org code.
 */
package com.calnelor.elephant.image.core.business.infrastructure.port;

import com.calnelor.elephant.image.core.business.infrastructure.domain.coop.CoopRelationsDTO;
import com.calnelor.elephant.image.core.business.infrastructure.domain.cooperate.CooperateRequest;

public interface CooperateService {

    /**
     * The result is a boxed Boolean, so it may be null; unbox with care.
     */
    Boolean getCooperateFlag(CooperateRequest cooperateRequest);

    CoopRelationsDTO getCoopRelations(String destBuyerTaxNo, String orgCode);

}
