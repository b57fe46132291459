/*
 * Contract for one check point: its category, its unique code, and a check that returns a result
 * string.
 */
package com.calnelor.elephant.basecommon.check;

/**
 * @Description 检测，代表某个检测点
 * <br/>检测点之间不能形成环路
 */
public interface Check {

    String PASS = "";

    /**
     * 检测点所属分类
     */
    String category();

    /**
     * 检测点唯一标识
     */
    String checkCode();

    /**
     * 检测
     */
    String check(CheckParams checkParams);
}
