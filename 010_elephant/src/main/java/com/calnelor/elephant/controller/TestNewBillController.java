/*
 * Serves REST endpoints under /testnewbills to page through, read, create, replace, partly update
 * and delete TestNewBill rows, plus a condition query. Each handler hands its input to the
 * injected ITestNewBillService and wraps the result with XfR.ok. The body and path id are combined
 * before any write, so the URL decides which row changes.
 */
package com.calnelor.elephant.controller;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.calnelor.elephant.entity.TestNewBill;
import com.calnelor.elephant.service.ITestNewBillService;
import com.calnelor.ultraman.bocp.gen.api.XfR;
import com.calnelor.ultraman.bocp.gen.plugins.XfPage;
import com.calnelor.ultraman.bocp.gen.sql.pojo.ConditionQueryRequest;
import com.calnelor.ultraman.bocp.gen.util.ObjectCopyUtils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>
 *
 * 接口
 * </p>
 *
 */
@RestController
public class TestNewBillController {

    @Autowired
    private ITestNewBillService testNewBillServiceImpl;

    @GetMapping("/testnewbills")
    public XfR getTestNewBills(XfPage page, TestNewBill testNewBill) {
        // Wrappers.query uses the bound TestNewBill as the entity condition, so request parameters
        // filled into its fields narrow the result, and the page argument passes straight to page.
        return XfR.ok(testNewBillServiceImpl.page(page, Wrappers.query(testNewBill)));
    }

    @GetMapping("/testnewbills/{id}")
    public XfR getById(@PathVariable Long id) {
        return XfR.ok(testNewBillServiceImpl.getById(id));
    }

    @PostMapping("/testnewbills")
    public XfR save(@RequestBody TestNewBill testNewBill) {
        return XfR.ok(testNewBillServiceImpl.save(testNewBill));
    }

    @PutMapping("/testnewbills/{id}")
    public XfR putUpdate(@RequestBody TestNewBill testNewBill, @PathVariable Long id) {
        // The path id overwrites any id in the body, so updateById writes the row named in the
        // URL.
        testNewBill.setId(id);
        return XfR.ok(testNewBillServiceImpl.updateById(testNewBill));
    }

    @PatchMapping("/testnewbills/{id}")
    public XfR patchUpdate(@RequestBody TestNewBill testNewBill, @PathVariable Long id) {
        // The stored row is loaded first so only properties taken from the body change it, and the
        // id is set again after the copy so the path id wins.
        TestNewBill uptestNewBill = testNewBillServiceImpl.getById(id);
        if (uptestNewBill != null) {
            uptestNewBill = (TestNewBill) ObjectCopyUtils.copyProperties(testNewBill, uptestNewBill, true);
            uptestNewBill.setId(id);
        }
        return XfR.ok(testNewBillServiceImpl.updateById(uptestNewBill));
    }

    @DeleteMapping("/testnewbills/{id}")
    public XfR removeById(@PathVariable Long id) {
        return XfR.ok(testNewBillServiceImpl.removeById(id));
    }

    @PostMapping("/testnewbills/query")
    public XfR querys(@RequestBody ConditionQueryRequest condition) {
        Map<String, Object> params = new HashMap<>();
        // The table name is fixed here, and the caller's condition travels under the key request.
        params.put("tableName", "test_new_bill");
        params.put("request", condition);
        return XfR.ok(testNewBillServiceImpl.querys(params));
    }

}
