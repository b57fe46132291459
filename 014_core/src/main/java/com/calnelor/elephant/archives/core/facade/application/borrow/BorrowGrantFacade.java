package com.calnelor.elephant.archives.core.facade.application.borrow;

import com.calnelor.elephant.archives.core.business.entity.BorrowCancelResourceEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowGrantResourceEntity;

import io.vavr.control.Either;

/**
 * 创建借阅授权服务接口
 */
public interface BorrowGrantFacade {

    /**
     * 创建授权服务接口
     * @param borrowGrantResourceEntity 授权资源实体对象
     */
    void create(BorrowGrantResourceEntity borrowGrantResourceEntity);

    /**
     * 撤销授权信息
     * @param borrowCancelResourceEntity 授权取消实体
     * @return 保存结果
     */
    Either<String, Integer> cancel(BorrowCancelResourceEntity borrowCancelResourceEntity);
}
