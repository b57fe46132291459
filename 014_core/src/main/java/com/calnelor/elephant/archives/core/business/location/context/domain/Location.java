package com.calnelor.elephant.archives.core.business.location.context.domain;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A storage location of a warehouse: area, cabinet, column and row. Two locations at the same
 * place are equal whatever their ids.
 */
@Getter
@EqualsAndHashCode(of = {"area", "cabinetNo", "col", "row"})
public class Location {

    /** 0 until the location is saved: the warehouse saves the locations with id 0. */
    @Setter
    private Long id = 0L;
    // Only these four fields decide equality, so id and orgIds may differ between equal locations,
    // and setting id after a location is in a set does not change its hash.
    private final String area;
    private final String cabinetNo;
    private final int col;
    private final int row;
    // Kept as the list passed in.
    private final List<Long> orgIds;

    public Location(String area, String cabinetNo, int col, int row, List<Long> orgIds) {
        this.area = area;
        this.cabinetNo = cabinetNo;
        this.col = col;
        this.row = row;
        this.orgIds = orgIds;
    }

    /** The code the location's organisation links carry: its barcode. */
    public String getLocationCode() {
        // Same value as genericBarcode.
        return genericBarcode();
    }

    /** The barcode of this place, as BarCode builds it. */
    public String genericBarcode() {
        // Built from the same four fields as equality, so equal locations share a barcode.
        return BarCode.generateBarCode(BarCode.builder().area(area).cabinetNo(cabinetNo).col(col).row(row).build());
    }
}
