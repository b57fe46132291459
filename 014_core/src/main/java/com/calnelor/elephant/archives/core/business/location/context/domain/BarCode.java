/*
 * Holds a storage position and turns it into barcode text by joining warehouse id, area, cabinet
 * number, column and row with no separators.
 */
package com.calnelor.elephant.archives.core.business.location.context.domain;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class BarCode {

    private Long tenantId;
    private String area;
    private String wareHouseId;
    private String cabinetNo;
    private Integer col;
    private Integer row;

    public static String generateBarCode(BarCode barCode){
        // Null fields print as null; warehouse W1, area A, cabinet C2, col 3, row 4 gives W1AC234.
        return barCode.wareHouseId+barCode.area+barCode.cabinetNo+barCode.col+barCode.row;
    }


}
