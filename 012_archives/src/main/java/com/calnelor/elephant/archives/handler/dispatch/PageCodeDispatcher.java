/*
 * Routes condition searches to the PageCodeHandler registered for a page code. At startup Spring
 * passes in the application context, and every bean annotated with @PageCode is stored under its
 * annotation value. After that, lookups only read that map.
 */
package com.calnelor.elephant.archives.handler.dispatch;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.constant.PageCode;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class PageCodeDispatcher implements ApplicationContextAware {

  /**
   * Written only in setApplicationContext. If two beans share a page code, the one visited last in
   * the bean map wins.
   */
  private Map<com.calnelor.elephant.archives.constant.PageCode, PageCodeHandler> handlerMap = Maps
      .newHashMap();

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    Map<String, Object> pageCodeHandlers = applicationContext
        .getBeansWithAnnotation(com.calnelor.elephant.archives.handler.annotation.PageCode.class);
    for (Map.Entry<String, Object> entry : pageCodeHandlers.entrySet()) {
      // Reading the annotation from the runtime class relies on @Inherited when the bean is a
      // subclass proxy. Beans where the annotation is not found are skipped.
      com.calnelor.elephant.archives.handler.annotation.PageCode pageCode = entry.getValue().getClass()
          .getAnnotation(com.calnelor.elephant.archives.handler.annotation.PageCode.class);
      if (null != pageCode) {
        log.info("register pagecode handler,pageCode:{}", pageCode);
        handlerMap.put(pageCode.value(), (PageCodeHandler) entry.getValue());
      }
    }
  }

    public PageCodeHandler getPageHandler(com.calnelor.elephant.archives.constant.PageCode pageCode){
        PageCodeHandler pageCodeHandler = handlerMap.get(pageCode);
        if(pageCodeHandler == null){
            log.warn("pagecode:{} not register handler",pageCode);
            return null;
        }

        return pageCodeHandler;
    }

    /**
     * The page code must have a registered handler, because getPageHandler returns null otherwise
     * and the result is used directly.
     */
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(com.calnelor.elephant.archives.constant.PageCode pageCode, ConditionSearchCmd cmd){
        return getPageHandler(pageCode).conditionSearch(cmd);
    }




}
