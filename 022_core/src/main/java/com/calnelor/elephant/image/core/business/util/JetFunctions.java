package com.calnelor.elephant.image.core.business.util;

import jetbrick.template.JetAnnotations;

/**
 * Jet模板函数注册类
 */
@JetAnnotations.Functions
public class JetFunctions {
}
