// Stand-in for the generator runtime com.calnelor.ultraman.bocp.gen (not served).
package com.calnelor.ultraman.bocp.gen.plugins;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

/**
 * The page a generated list endpoint binds from its query parameters (current, size).
 */
public class XfPage<T> extends Page<T> {
}
