package com.calnelor.elephant.archives.core.facade.dto.sort;

import lombok.Data;

/**
 * BillIdDto
 */
@Data
public class BillIdDto {
    private Long id;
}
