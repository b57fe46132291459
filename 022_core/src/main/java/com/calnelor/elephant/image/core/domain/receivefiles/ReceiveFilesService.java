/*
 * Contract for storing a received-file record, returning its Long id, and reading one back by id.
 */
package com.calnelor.elephant.image.core.domain.receivefiles;

import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.ReceiveFiles;

/**
 * @description:
 *  ReceiveFiles,接收文件信息表 服务类
 */
public interface ReceiveFilesService {

    Long insertBaseReceiveFiles(ReceiveFiles baseReceiveFiles);

    ReceiveFiles selectBillByReceiveFiles(Long id);
}
