/*
 * Holds borrow status and situation strings, plus paper versions. Lombok generates accessors,
 * equality, toString, and no-argument and all-argument constructors.
 */
package com.calnelor.elephant.archives.core.business.management.context.domain.valobj;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ArchiveBorrowValObj {
    private String borrowStatus;
    private String borrowSituation;
    private String paperBorrowStatus;
    private String paperBorrowSituation;
}
