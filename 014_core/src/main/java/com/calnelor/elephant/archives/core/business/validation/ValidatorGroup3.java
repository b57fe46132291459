package com.calnelor.elephant.archives.core.business.validation;

/**
 * Empty marker interface that declares no members of its own.
 */
public interface ValidatorGroup3 {
}
