package com.calnelor.api.common.response;

/**
 * Answer of the batch operations: the outcome in result, typed by the items E that were sent.
 */
public class ResponseBoolenEntity<T, E> extends ResponseEntity<T> {
}
