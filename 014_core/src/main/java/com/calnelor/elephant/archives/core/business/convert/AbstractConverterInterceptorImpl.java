/*
 * Concrete, empty Spring component, giving the abstract after-mapping hook an instance that can be
 * injected.
 */
package com.calnelor.elephant.archives.core.business.convert;

import org.springframework.stereotype.Component;

@Component
class AbstractConverterInterceptorImpl extends AbstractConverterInterceptor {
}
