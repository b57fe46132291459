/*
 * Records or cancels one kind of exception against a set of archive entities; the two methods
 * differ only in whether the archive's own exception flag is also updated.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.service;

import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.ExceptionRecordData;

public interface ArchiveExceptionService {



    /**
     * 任务内部处理异常流水(处理规则为规则内有解决此异常的任务)
     * @param exceptionRecordData       异常处理追历数据
     */
    void exceptionInnerProcess(ExceptionRecordData exceptionRecordData);


    /**
     * 任务内部处理异常流水(处理规则为规则内无解决此异常的任务)
     * @param exceptionRecordData
     */
    void exceptionWithOutProcess(ExceptionRecordData exceptionRecordData);
}
