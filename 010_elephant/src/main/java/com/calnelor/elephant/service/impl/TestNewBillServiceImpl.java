/*
 * Spring service for TestNewBill rows whose CRUD comes from MyBatis-Plus ServiceImpl. Its one
 * extra query hands the parameter map straight to the mapper.
 */
package com.calnelor.elephant.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calnelor.elephant.entity.TestNewBill;
import com.calnelor.elephant.mapper.TestNewBillMapper;
import com.calnelor.elephant.service.ITestNewBillService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * <p>
 *  服务实现类
 * </p>
 */
@Service
public class TestNewBillServiceImpl extends ServiceImpl<TestNewBillMapper, TestNewBill> implements ITestNewBillService {

    @Override
    public List<Map> querys(Map<String, Object> params) {
        // baseMapper is the TestNewBillMapper that ServiceImpl is given, and the rows come back as
        // untyped maps.
        return baseMapper.querys(params);
    }
}
