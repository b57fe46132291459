/*
 * Reads and writes the oqsengine_om_audit_log table over plain JDBC, opening a new DriverManager
 * connection on each call with the constructor's URL and credentials. page builds one WHERE clause
 * and reuses it, with the same bound parameters, for both the row query and the count query, then
 * returns the rows together with the total. insert writes one entry and lets the database stamp
 * operate_time with now(). Both methods catch SQLException, print its stack trace and return an
 * empty result: an empty page with count 0, or 0 rows.
 */
package com.calnelor.ultraman.oqsengine.data.om.audit;

import com.google.common.collect.Lists;
import com.calnelor.ultraman.oqsengine.data.om.vo.QPageInfo;
import com.calnelor.ultraman.oqsengine.data.om.vo.QPageVo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OmAuditLogDao {
    /**
     * The three %s slots take, in order, the WHERE clause, the ORDER BY clause and the
     * LIMIT/OFFSET clause.
     */
    private final String selectSql = "select id, operate_type, operator_code, operator_name, " +
            "operate_time, tenant_id, tenant_code, tenant_name, app_id, app_code, bo_id, bo_code, bo_name, " +
            "entity_id, request_data, response_data, remark, operator_id " +
            "from oqsengine_om_audit_log %s %s %s ";

    private final String countSql = "select count(1) from oqsengine_om_audit_log %s ";

    /**
     * operate_time is set by now() instead of a placeholder, so 17 columns need only 16
     * parameters, and every index after operator_name is one lower than its column position.
     */
    private final String insertSql = "insert into oqsengine_om_audit_log (operate_type, " +
            "operator_code, operator_name, operate_time, tenant_id, tenant_code, tenant_name, app_id, app_code, bo_id, " +
            "bo_code, bo_name, entity_id, request_data, response_data, remark, operator_id) " +
            "values (?, ?, ?, now(), ?, ?, ?, ?, ?, ?, ?, ?, " +
            "?, ?, ?, ?, ?)";

    private String url;
    private String username;
    private String password;

    public OmAuditLogDao(String driver, String url, String username, String password) throws ClassNotFoundException {
        super();
        // Loads the driver class so that DriverManager can find it; an unknown class name makes
        // construction fail with ClassNotFoundException.
        Class.forName(driver);
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /**
     * getWhereSql fills params as a side effect, so it must run before either statement is bound.
     * getPageSql also rewrites the size and current of page in place.
     */
    public QPageInfo page(QPageVo page, OmAuditLog auditLog) {
        List<String> params = Lists.newArrayList();
        String whereSql = getWhereSql(auditLog, params);
        final String selectListSql = String.format(selectSql,
                whereSql,
                getOrderSql(),
                getPageSql(page));

        Connection connection = null;
        PreparedStatement statement = null;
        PreparedStatement countStatement = null;
        ResultSet rs = null;
        ResultSet countRs = null;

        try {
            connection = DriverManager.getConnection(url, username, password);
            statement = connection.prepareStatement(selectListSql);
            setParams(statement, params);
            rs = statement.executeQuery();

            List<OmAuditLog> logs = Lists.newArrayList();

            while (rs.next()) {
                // Columns are read by position, so this order must match selectSql. A null
                // operate_time becomes an empty string, while getLong returns 0 for SQL NULL.
                logs.add(new OmAuditLog(
                        rs.getLong(1),
                        rs.getString(2),
                        rs.getString(3),
                        rs.getString(4),
                        rs.getTimestamp(5) == null ?
                                "" : rs.getTimestamp(5).toLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                        rs.getLong(6),
                        rs.getString(7),
                        rs.getString(8),
                        rs.getLong(9),
                        rs.getString(10),
                        rs.getLong(11),
                        rs.getString(12),
                        rs.getString(13),
                        rs.getString(14),
                        rs.getString(15),
                        rs.getString(16),
                        rs.getString(17),
                        rs.getLong(18)
                ));
            }

            countStatement = connection.prepareStatement(String.format(countSql, whereSql));
            setParams(countStatement, params);
            countRs = countStatement.executeQuery();
            // count(1) always returns exactly one row, so the cursor is advanced without a check.
            countRs.next();
            int count = countRs.getInt(1);

            return new QPageInfo(logs, count);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Closes the result sets first, then the statements, then the connection. A failure
            // here is printed and does not replace the page that is already being returned.
            try {
                if (countRs != null) countRs.close();
                if (rs != null) rs.close();
                if (countStatement != null) countStatement.close();
                if (statement != null) statement.close();
                if (connection != null) connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return new QPageInfo(Lists.newArrayList(), 0);
    }

    public int insert(OmAuditLog auditLog) {
        Connection connection = null;
        PreparedStatement st = null;

        try {
            connection = DriverManager.getConnection(url, username, password);
            st = connection.prepareStatement(insertSql);

            st.setString(1, auditLog.getOperateType());
            st.setString(2, auditLog.getOperatorCode());
            st.setString(3, auditLog.getOperatorName());
            // A null tenant id is written as SQL NULL instead of being unboxed.
            if (auditLog.getTenantId() == null) {
                st.setNull(4, Types.NUMERIC);
            } else {
                st.setLong(4, auditLog.getTenantId());
            }
            st.setString(5, auditLog.getTenantCode());
            st.setString(6, auditLog.getTenantName());
            st.setLong(7, auditLog.getAppId());
            st.setString(8, auditLog.getAppCode());
            st.setLong(9, auditLog.getBoId());
            st.setString(10, auditLog.getBoCode());
            st.setString(11, auditLog.getBoName());
            // Only an all-digit id is stored. For example, "123" is stored as 123, while null, ""
            // or "abc" becomes NULL.
            if (auditLog.getEntityId() != null && StringUtils.isNumeric(auditLog.getEntityId())) {
                st.setLong(12, Long.valueOf(auditLog.getEntityId()));
            } else {
                st.setNull(12, Types.NUMERIC);
            }
            st.setString(13, auditLog.getRequestData());
            st.setString(14, auditLog.getResponseData());
            st.setString(15, auditLog.getRemark());
            st.setLong(16, auditLog.getOperatorId());

            return st.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                if (st != null) st.close();
                if (connection != null) connection.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    // Binds the string conditions collected by getWhereSql, in order.
    private void setParams(PreparedStatement st, List<String> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            st.setString(i + 1, params.get(i));
        }
    }

    /**
     * Only string values use ? placeholders and are collected into params in clause order; numeric
     * ids are formatted straight into the SQL. For example, tenantCode "t1" and operatorName "bob"
     * give params ["t1", "%bob%"], which are bound at positions 1 and 2.
     */
    private String getWhereSql(OmAuditLog auditLog, List<String> params) {
        String sql = String.format(" where app_id = %d ", auditLog.getAppId());

        if (!StringUtils.isEmpty(auditLog.getTenantCode())) {
            sql += "and tenant_code = ? ";
            params.add(auditLog.getTenantCode());
        } else {

            // An empty tenant code limits the results to rows that have no tenant; it does not
            // match all tenants.
            sql += String.format("and (tenant_code is null or tenant_code = '')");
        }

        if (auditLog.getBoId() != null) {
            sql += String.format("and bo_id = %d ", auditLog.getBoId());
        }

        if (auditLog.getEntityId() != null && StringUtils.isNumeric(auditLog.getEntityId())) {
            sql += String.format("and entity_id = %d ", Long.valueOf(auditLog.getEntityId()));
        }

        if (!StringUtils.isEmpty(auditLog.getOperateType())) {
            sql += "and operate_type = ? ";
            params.add(auditLog.getOperateType());
        }

        if (!StringUtils.isEmpty(auditLog.getOperatorName())) {
            sql += "and operator_name like ? ";
            params.add("%" + auditLog.getOperatorName() + "%");
        }

        return sql;
    }

    private String getOrderSql() {
        return "order by operate_time desc";
    }

    /**
     * Treats current as one-based and writes the zero-based value back into page. For example, a
     * null size and current 3 become size 10 and current 2, giving "limit 10 offset 20". A null or
     * 0 current gives offset 0.
     */
    private String getPageSql(QPageVo page) {
        page.setSize(page.getSize() != null && page.getSize() > 0 ? page.getSize() : 10);
        page.setCurrent(page.getCurrent() != null && page.getCurrent() > 0 ? page.getCurrent() - 1 : 0);
        return String.format("limit %d offset %d ", page.getSize(), page.getSize() * page.getCurrent());
    }
}
