package com.calnelor.elephant.image.core.business.infrastructure.domain.bizorder;

import java.util.List;
import lombok.Data;

/** One page of rows of a batch query. */
@Data
public class DataListResult<T> {
    private List<T> data;
}
