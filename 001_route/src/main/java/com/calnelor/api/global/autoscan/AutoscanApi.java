package com.calnelor.api.global.autoscan;

import com.calnelor.api.global.route.RouteApi;

/**
 * The route scan API under the name the tenant-security autoscan uses.
 */
public interface AutoscanApi extends RouteApi {
}
