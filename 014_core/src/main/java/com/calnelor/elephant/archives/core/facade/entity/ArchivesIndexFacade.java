/*
 * Declares one operation that removes archive index entries tied to a voucher id and returns an
 * int.
 */
package com.calnelor.elephant.archives.core.facade.entity;

public interface ArchivesIndexFacade {

    //根据电子会计凭证删除全宗号索引（单据）
    int deleteArchivesIndexByVoucherId(long voucherId);
}
