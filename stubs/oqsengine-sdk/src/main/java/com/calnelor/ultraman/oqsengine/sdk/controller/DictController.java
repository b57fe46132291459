/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.controller;

import com.calnelor.ultraman.oqsengine.sdk.service.EntityServiceEx;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Response;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** The items of dictionaries, by dictionary id. */
@RestController
public class DictController implements BaseController {

    private final EntityServiceEx entityServiceEx;

    public DictController(EntityServiceEx entityServiceEx) {
        this.entityServiceEx = entityServiceEx;
    }

    @GetMapping("/enums/options")
    public Response<Map<String, List<DictItem>>> getDicts(@RequestParam(required = false, value = "ids") String[] enumIds) {
        Map<String, List<DictItem>> dicts = new LinkedHashMap<>();
        if (enumIds != null) {
            for (String id : enumIds) {
                dicts.put(id, entityServiceEx.findDictItems(id, null));
            }
        }
        return Response.ok("OK", dicts);
    }
}
