/*
 * Pairs each operation-log code with a description template for voucher, bill and volume actions.
 * Every template holds one ? placeholder, most of them inside brackets after a number label.
 */
package com.calnelor.elephant.archives.core.business.enums;

public enum OperationLogEnums {

	/**
	 * 单据删除
	 */
	BILL_DELETE("billDelete", "单据删除:单据号[?]"),

	/**
	 * 凭证删除
	 */
	VOUCHER_DELETE("voucherDelete", "凭证删除:凭证号[?]"),

	/**
	 * 凭证提交
	 */
	VOUCHER_SUMBIT("voucherSumbit", "凭证提交:凭证号[?]"),

	/**
	 * 凭证退回
	 */
	VOUCHER_RETURN("voucherReturn", "凭证退回:凭证号[?]"),

	/**
	 * 凭证提交立卷
	 */
	VOUCHER_SUMBIT_FILING("voucherSumbitFiling", "凭证提交立卷:凭证号[?]"),

	/**
	 * 有实物标记
	 */
	VOUCHER_YES_MATERIAL("voucherYesMaterial", "有实物标记:?"),

	/**
	 * 无实物标记
	 */
	VOUCHER_NOTHING_MATERIAL("voucherNothingMaterial", "无实物标记:?"),

	/**
	 * 取消实物标记
	 */
	VOUCHER_CANCEL_MATERIAL("voucherCancelMaterial", "取消实物标记:?"),


	/**
	 * 取消敏感件标记
	 */
	VOUCHER_CANCEL_SENSITIVE("voucherCancelSensitive", "取消敏感件标记:?"),


	/**
	 * 敏感件标记
	 */
	VOUCHER_MARKING_SENSITIVE("voucherMarkingSensitive", "敏感件标记:?"),

	/**
	 * 凭证撤销待办
	 */
	VOUCHER_REVOKE("voucherRevoke", "凭证撤销待办:凭证号[?]"),

	/**
	 * 凭证加入待办
	 */
	VOUCHER_AGENCY("voucherAgency", "凭证加入待办:凭证号[?]"),

	/**
	 * 立卷接收
	 */
	VOLUME_SUMBIT_FILING("voucherSumbitFiling", "立卷接收:立卷号[?]"),

	/**
	 * 拆卷
	 */
	VOLUME_UNCOILING("voucherUncoiling", "拆卷:拆卷号[?]");
	private final String code;

	private final String description;

	public String getCode() {
		return code;
	}


	public String getDescription() {
		return description;
	}


	/**
	 * Both fields are final and set only here, so each constant's code and template are fixed.
	 */
	OperationLogEnums(String code, String description) {
		this.code = code;
		this.description = description;
	}
}
