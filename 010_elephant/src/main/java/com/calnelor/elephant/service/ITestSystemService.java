/*
 * Service contract for TestSystem: MyBatis-Plus IService CRUD plus querys, which takes a parameter
 * map and returns rows as maps.
 */
package com.calnelor.elephant.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.calnelor.elephant.entity.TestSystem;

import java.util.List;
import java.util.Map;

/**
 * <p>
 *  服务类
 * </p>
 *
 */
public interface ITestSystemService extends IService<TestSystem> {
     List<Map> querys(Map<String, Object> params);
}
