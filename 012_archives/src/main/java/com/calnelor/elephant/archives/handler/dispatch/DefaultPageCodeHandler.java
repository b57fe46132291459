/*
 * Registers the inherited handler behaviour, unchanged, as the handler for PageCode.NONE.
 */
package com.calnelor.elephant.archives.handler.dispatch;

import com.calnelor.elephant.archives.handler.annotation.PageCode;

import org.springframework.stereotype.Component;

@Component
@PageCode(com.calnelor.elephant.archives.constant.PageCode.NONE)
public class DefaultPageCodeHandler extends AbstractPageCodeHandler {


}
