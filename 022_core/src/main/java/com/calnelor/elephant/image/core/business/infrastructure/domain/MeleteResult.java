package com.calnelor.elephant.image.core.business.infrastructure.domain;

import lombok.Data;

/** One task's entry in the recognition service's batch result, as MeleteFacade reads it. */
@Data
public class MeleteResult {
}
