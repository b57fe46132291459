package com.calnelor.elephant.image.core.domain.image.bean;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of an image search: the number of matched rows and the rows of the page.
 */
@Data
@NoArgsConstructor
public class ImageListResult<T> {

    private Long total;

    private List<T> list;

    public ImageListResult(long total, List<T> list) {
        this.total = total;
        this.list = list;
    }
}
