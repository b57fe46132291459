package com.calnelor.elephant.image.core.business.infrastructure.domain.coop;

import lombok.Data;

/** The cooperation relations of a buyer tenant with a seller tax number. */
@Data
public class CoopRelationsDTO {
}
