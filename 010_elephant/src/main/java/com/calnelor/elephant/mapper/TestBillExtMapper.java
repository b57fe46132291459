/*
 * MyBatis-Plus mapper for TestBillExt: inherits BaseMapper CRUD and adds querys, whose SQL
 * MybatisSQLTemplate's querys method builds from the params map, returning one map per row.
 */
package com.calnelor.elephant.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.calnelor.elephant.entity.TestBillExt;
import com.calnelor.ultraman.bocp.gen.sql.MybatisSQLTemplate;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.SelectProvider;

/**
 * <p>
 *  Mapper 接口
 * </p>
 *
 */
public interface TestBillExtMapper extends BaseMapper<TestBillExt> {

    @SelectProvider(type = MybatisSQLTemplate.class, method = "querys")
    List<Map> querys(Map<String, Object> params);

}
