/*
 * At startup, collects every bean that carries @MyMqListener, keyed by the annotation's queue
 * name. Each handler is registered with the shared PubSubClient on the topic and group from
 * MqBaseConfig, and that client is then started once. Handlers marked threadPoolEnable first get a
 * pool named after their queue from PoolManager. onMessage later routes a message to the handler
 * whose key equals the message's queue name. The bean is active only when mq.enable is "true".
 */
package com.calnelor.elephant.archives.core.mq.dispatch;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.mq.annotation.MyMqListener;
import com.calnelor.elephant.archives.core.mq.client.PubSubClient;
import com.calnelor.elephant.archives.core.mq.config.rocket.MqBaseConfig;
import com.calnelor.elephant.archives.core.mq.dto.MqMessage;
import com.calnelor.elephant.archives.core.mq.pool.PoolManager;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name="mq.enable", havingValue = "true")
public class MyMqDispatcher {

   private static final Logger log = LoggerFactory.getLogger(MyMqDispatcher.class);

   /**
    * Maps queue name to handler. If two listeners declare the same value, the later put replaces
    * the earlier one here.
    */
   private final Map<String, MyMqHandler> handlerMap = Maps.newHashMap();

   @Autowired
   private MqBaseConfig config;

   @PostConstruct
   public void listenerRegister() {
      Map<String, Object> listenerHandlers = SpringContextUtils.getBeansOfAnnotation(MyMqListener.class);
      for (Map.Entry<String, Object> entry : listenerHandlers.entrySet()) {
         // Reads the annotation from the bean's runtime class. The casts below throw
         // ClassCastException if an annotated bean does not implement MyMqHandler.
         MyMqListener listener = entry.getValue().getClass().getAnnotation(MyMqListener.class);
         if (null != listener) {
            log.info("register CompensationInterface handler,CompensationInterface:{}",listener);
            handlerMap.put(listener.value(), (MyMqHandler) entry.getValue());
            if (listener.threadPoolEnable()) {
               PoolManager.getInstance().registerPool(listener.value());
            }
            PubSubClient.getInstance().registerListener(config.getTopicName(),config.getGroupId(),
                  listener.value(), (MyMqHandler) entry.getValue(), listener.threadPoolEnable());
         }
      }
      // Called once, after the loop has registered every annotated handler and its pool.
      PubSubClient.getInstance().start();
   }

   public boolean isExist(String listenerName){
      return handlerMap.containsKey(listenerName);
   }

   public MyMqHandler getListenerHandlers(String listenerName){
      MyMqHandler myMqHandler = handlerMap.get(listenerName);
      // Passes the null check and a message naming the missing queue to
      // ValidateUtils.checkArgument before returning the handler.
      ValidateUtils.checkArgument(myMqHandler==null, String.format("监听 :%s,未找到对应未配置!", listenerName));
      return myMqHandler;
   }

   public void onMessage(MqMessage message) {
      getListenerHandlers(message.getQueueName()).onMessage(message);
   }
}
