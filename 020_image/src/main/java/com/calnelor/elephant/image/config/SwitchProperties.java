/*
 * Binds the boolean under the image.switch configuration prefix into a Spring bean that other
 * components can inject.
 */
package com.calnelor.elephant.image.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("image.switch")
@Data
public class SwitchProperties {
	/**
	 * 是否开启新的图片保存、对比
	 */
	private boolean newCompareSaveImage;
}
