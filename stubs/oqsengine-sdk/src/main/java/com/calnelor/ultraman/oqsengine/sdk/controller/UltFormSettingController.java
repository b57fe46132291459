/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.controller;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.sdk.service.EntityService;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

/** The form settings of an entity class: its fields with their own and its parent's, as form items. */
@RestController
public class UltFormSettingController implements BaseController {

    private final EntityService entityService;

    public UltFormSettingController(EntityService entityService) {
        this.entityService = entityService;
    }

    private static Response<List<FieldItem>> settings(Optional<IEntityClass> entityClass, String key) {
        if (!entityClass.isPresent()) {
            return Response.Error("entity class " + key + " not found");
        }
        List<FieldItem> items = new ArrayList<>();
        for (IEntityClass c = entityClass.get(); c != null; c = c.extendEntityClass()) {
            for (IEntityField f : c.fields()) {
                FieldItem item = new FieldItem();
                item.setCode(f.name());
                item.setName(f.cnName() == null ? f.name() : f.cnName());
                item.setType(f.type().getType());
                item.setDefaultValue(f.defaultValue());
                item.setDictId(f.dictId());
                item.setRequired(f.config().isRequired() ? "1" : "0");
                item.setPrecision(String.valueOf(f.config().getPrecision()));
                item.setMaxLength(String.valueOf(f.config().getMax()));
                items.add(item);
            }
        }
        return Response.ok("OK", items);
    }

    @GetMapping("/form-settings/{id}")
    public Response<List<FieldItem>> pageBoSeetings(HttpServletRequest request, @PathVariable String id) {
        return settings(entityService.load(id), id);
    }

    @GetMapping("/form-settings/codes/{code}")
    public Response<List<FieldItem>> pageBoSeetingsByCode(HttpServletRequest request, @PathVariable String code) {
        return settings(entityService.loadByCode(code), code);
    }
}
