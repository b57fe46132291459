/*
 * Pairs a cover image URL with a flag that tells the caller how the URL was obtained.
 */
package com.calnelor.elephant.image.core.business.application.cover.domain;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 封面图结果：direct 为 true 时地址可直接取得，否则为转换所得或租户配置的空白地址
 */
@Data
@AllArgsConstructor
public class CoverResult {

    private boolean direct;

    private String imageUrl;
}
