package com.calnelor.domain.account;

/**
 * 帐号信息
 */
public class AccountDto {
}
