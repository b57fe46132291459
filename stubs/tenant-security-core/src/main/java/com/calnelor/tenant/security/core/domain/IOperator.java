// Stand-in for the tenant-security core library (not served): only what the folders call.
package com.calnelor.tenant.security.core.domain;

import java.util.Date;

/** Who created and last updated a record, and when. */
public interface IOperator {
    String getCreaterId();

    void setCreaterId(String createrId);

    String getCreaterName();

    void setCreaterName(String createrName);

    Date getCreateTime();

    void setCreateTime(Date createTime);

    String getUpdaterId();

    void setUpdaterId(String updaterId);

    String getUpdaterName();

    void setUpdaterName(String updaterName);

    Date getUpdateTime();

    void setUpdateTime(Date updateTime);
}
