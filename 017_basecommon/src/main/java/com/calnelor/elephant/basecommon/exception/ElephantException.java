/*
 * Unchecked exception whose messages use {} placeholders filled from trailing arguments, and which
 * skips stack-trace capture.
 */
package com.calnelor.elephant.basecommon.exception;

import org.apache.commons.lang3.StringUtils;

public class ElephantException extends RuntimeException {

	public ElephantException() {
	}

	public ElephantException(Throwable cause) {
		super(cause);
	}

	private static String formatMessage(String format, Object[] objects){
		// Each {} becomes %s so String.format fills the placeholders in order; e.g. "user {}
		// missing" with "7" gives "user 7 missing". A literal % in the format is also read by
		// String.format.
		String formatStr = StringUtils.replace(format,"{}","%s");
		return String.format(formatStr, objects );
	}
	public ElephantException(String format, Object...objects) {
		super(formatMessage(format,objects));
	}

	public ElephantException(String format, Throwable throwable, Object...objects) {
		super(formatMessage(format,objects), throwable);
	}
	
	/**
	 * Returning this without filling in the trace makes construction cheaper, but the exception
	 * then carries no stack trace in logs.
	 */
	@Override
	public Throwable fillInStackTrace(){
		return this;
	}
}
