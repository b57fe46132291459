/*
 * Empty logistics postcode service contract that declares no methods.
 */
package com.calnelor.elephant.wilmar.image.core.domain.logistics;

public interface LogisticsPostcodeService {
}
