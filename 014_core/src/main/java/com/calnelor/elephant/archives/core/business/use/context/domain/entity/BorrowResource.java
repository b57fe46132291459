package com.calnelor.elephant.archives.core.business.use.context.domain.entity;

import java.util.List;

import lombok.Data;

/**
 *<pre>
 *  借阅资源附件
 *</pre>
 */
@Data
public class BorrowResource {
    /**
     * 借阅申请ID
     */
    private Long borrowId;

    /**
     * 资源地址
     */
    private List<Archive> archives;
}
