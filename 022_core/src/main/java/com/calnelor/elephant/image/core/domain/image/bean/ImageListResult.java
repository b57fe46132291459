package com.calnelor.elephant.image.core.domain.image.bean;

import com.calnelor.elephant.basecommon.process.response.ListResult;

import java.util.List;

/**
 * One page of an image search: the number of matched rows and the rows of the page.
 */
public class ImageListResult<T> extends ListResult<T> {

    public ImageListResult(long total, List<T> list) {
        super(total, list);
    }
}
