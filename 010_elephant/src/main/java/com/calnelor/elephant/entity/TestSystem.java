package com.calnelor.elephant.entity;

import lombok.Data;

/**
 * Row of table test_system.
 */
@Data
public class TestSystem {
    private Long id;
}
