package com.calnelor.elephant.entity;

import lombok.Data;

/**
 * Row of table test_new_bill.
 */
@Data
public class TestNewBill {
    /**
     * Only the id is mapped, which the CRUD sample test saves, reads and deletes.
     */
    private Long id;
}
