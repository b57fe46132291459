package com.calnelor.elephant.wilmar.image.core.repository.model;

import lombok.Data;

/**
 * One row of the bill re-push Excel import.
 */
@Data
public class BillPushEntity {
    /**
     * The single value a re-push row carries. No table mapping is declared.
     */
    private String billCode;

}
