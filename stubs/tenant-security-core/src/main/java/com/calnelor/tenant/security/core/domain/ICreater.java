// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.domain;

import java.util.Date;

public interface ICreater {
    String getCreaterId();

    void setCreaterId(String createrId);

    String getCreaterName();

    void setCreaterName(String createrName);

    Date getCreateTime();

    void setCreateTime(Date createTime);
}
