/*
 * Port for raising a warning on a named event, from an exception or an error text.
 */
package com.calnelor.elephant.archives.core.business.infrastructure.port;

public interface AlarmService {

  void warning(String eventName, Exception exception, Object... args) ;

  void warning(String eventName, String errorDesc, Object... args) ;


}
