/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.calnelor.elephant.archives.core.facade.entity;

public class AccountVoucherFacade {
}
