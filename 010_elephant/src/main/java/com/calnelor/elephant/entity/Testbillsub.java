package com.calnelor.elephant.entity;

import lombok.Data;

/**
 * Row of table testbillsub.
 */
@Data
public class Testbillsub {
    private Long id;
}
