// Stand-in for the tower file storage client (com.calnelor.tower): switches on the StorageFactory bean.
package com.calnelor.tower.storage.config;

import com.calnelor.tower.storage.StorageFactory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(StorageFactory.class)
public @interface EnableFileService {
}
