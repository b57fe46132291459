package com.calnelor.elephant.entity;

import lombok.Data;

/**
 * Row of table test_bill_ext.
 */
@Data
public class TestBillExt {
    private Long id;
}
