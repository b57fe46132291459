package com.calnelor.elephant.entity;

import lombok.Data;

/**
 * Row of table testbill.
 */
@Data
public class Testbill {
    private Long id;
}
