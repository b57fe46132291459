/*
 * Port that clears cached data for one named domain.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.port;

public interface CacheService {

  void clearCache(String domain);

}
