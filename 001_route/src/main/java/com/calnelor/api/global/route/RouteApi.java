/*
 * Declares a Spring MVC contract that triggers scans of global routes, either one route by id via
 * GET or several via a POST body.
 */
package com.calnelor.api.global.route;

import com.calnelor.tenant.security.autoscan.model.AutoScanBody;
import com.calnelor.tenant.security.core.api.response.ResponseEntity;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public interface RouteApi {


    interface Path {
        /**
         * Spring property placeholder; the text after the colon is the default used when the
         * property is unset, and API_VERSION defaults to empty.
         */
        String PATH_PREFIX = "${xforce.tenant.service.url.prefix:/api}";
        String API_VERSION = "${xforce.tenant.service.version:}";
        String PATH_GLOBAL = "/global";
        /**
         * With both defaults this resolves to /api/global/routes, and SCAN to
         * /api/global/routes/{routeId}/scan.
         */
        String PATH_GLOBAL_PREFIX = PATH_PREFIX + PATH_GLOBAL + API_VERSION + "/routes";
        String SCAN = PATH_PREFIX + PATH_GLOBAL + API_VERSION + "/routes/{routeId}/scan";
        String BATCH_SCAN = PATH_PREFIX + PATH_GLOBAL + API_VERSION + "/routes/batchScan";
    }

    @ResponseBody
    @RequestMapping(name = "根据路由id扫描接口", value = Path.SCAN, method = RequestMethod.GET)
    ResponseEntity<String> scan(@PathVariable("routeId") Long routeId);

    /**
     * Takes the scan parameters from the JSON request body, not the path.
     */
    @ResponseBody
    @RequestMapping(name = "批量扫描接口", value = Path.BATCH_SCAN, method = RequestMethod.POST)
    ResponseEntity<String> batchScan(@RequestBody AutoScanBody autoScanBody);
}
