/*
 * Declares keyed Long sequence operations: read, advance, conditional advance and set.
 */
package com.calnelor.elephant.image.core.business.application.config.common.service;

public interface SequenceService {

  Long get(String key);

  Long getNextSeq(String key);

  Long compareAndGetNextSeq(String key, Long seq);

  boolean set(String key, Long seq);
}
