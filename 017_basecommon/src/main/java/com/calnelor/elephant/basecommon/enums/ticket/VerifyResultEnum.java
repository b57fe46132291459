/*
 * Maps each result code from the tax authority's invoice check to a message and to a check status,
 * where 1 means pending, 2 checked and 3 check failed. Only TXWRVC0001 maps to 2 and only
 * TXWRVC0204 maps to 1; every other listed code maps to 3.
 */
package com.calnelor.elephant.basecommon.enums.ticket;

import java.util.stream.Stream;

/**
 * 国税查验结果
 * 
 *
 */
public enum VerifyResultEnum {
    /**
     * 国税查验结果
     * checkStatus (1待查验,2已查验,3查验异常)
     * 
     */
    TXWRVC0001("TXWRVC0001", "查验成功", 2),//发票信息真实
    /**
     * Status 1 marks the result as not yet returned, so the check is to be queried again later.
     */
    TXWRVC0204("TXWRVC0204", "验真结果尚未返回、请稍后查询", 1),//重试 查验轮训
    TXWRVC0400("TXWRVC0400", "不存在相应的任务号,请检查后再试", 3),
    TXWRVC5000("TXWRVC5000", "查验请求参数格式不合法", 3),//查验请求参数格式不合法,请检查后重试
    TXWRVC5001("TXWRVC5001", "查无此票", 3),//查无此票,请检查后重试
    TXWRVC5002("TXWRVC5002", "国税验真四要素不一致，请核对发票影像信息", 3),
    TXWRVC5003("TXWRVC5003", "超过该张发票当日查验次数", 3),
    TXWRVC5010("TXWRVC5010", "国税系统升级中,请稍后再试！", 3),
    TXWRVC5011("TXWRVC5011", "国税异常、请重试", 3),
    ;
    
    private String code;
    private String name;
    private Integer checkStatus;
    
    private VerifyResultEnum(String code, String name, Integer checkStatus) {
        this.code = code;
        this.name = name;
        this.checkStatus = checkStatus;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Integer getCheckStatus() {
		return checkStatus;
	}

	/**
	 * Returns the first constant whose code matches exactly and case-sensitively, otherwise null;
	 * e.g. "TXWRVC5001" gives status 3, while an unlisted code yields null, which callers must
	 * handle.
	 */
	public static VerifyResultEnum fromCode(String code) {
        return Stream.of(VerifyResultEnum.values())
                .filter(t -> t.code.equals(code)).findFirst().orElse(null);
    }
}
