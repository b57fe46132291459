/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk;

import akka.grpc.GrpcSingleResponse;
import akka.grpc.javadsl.SingleResponseRequestBuilder;
import akka.util.ByteString;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.store.MemoryStore;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

/**
 * The engine's request client. selectBySql runs the SQL on a private in-memory H2 table holding the
 * entity class's rows: column L&lt;field id&gt; a field's value as a number, S&lt;field id&gt; as text.
 */
public class EntityServiceClient {

    private final MemoryStore store;

    public EntityServiceClient(MemoryStore store) {
        this.store = store;
    }

    public SingleResponseRequestBuilder<SelectBySql, OperationResult> selectBySql() {
        return new SingleResponseRequestBuilder<SelectBySql, OperationResult>() {
            @Override
            public SingleResponseRequestBuilder<SelectBySql, OperationResult> addHeader(String key, String value) {
                return this;
            }

            @Override
            public SingleResponseRequestBuilder<SelectBySql, OperationResult> addHeader(String key, ByteString value) {
                return this;
            }

            @Override
            public CompletionStage<OperationResult> invoke(SelectBySql request) {
                return CompletableFuture.completedFuture(select(request));
            }

            @Override
            public CompletionStage<GrpcSingleResponse<OperationResult>> invokeWithMetadata(SelectBySql request) {
                CompletableFuture<GrpcSingleResponse<OperationResult>> failed = new CompletableFuture<>();
                failed.completeExceptionally(new UnsupportedOperationException("no response metadata in process"));
                return failed;
            }
        };
    }

    private static String columns(String sql) {
        return sql.replaceAll("(?i)jsonfields\\.([0-9]+)([SL])[0-9]?", "$2$1");
    }

    private static BigDecimal number(Object value) {
        try {
            return value == null ? null : new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private OperationResult select(SelectBySql request) {
        IEntityClass entityClass = request.getEntity().getEntityClass();
        List<IEntityField> fields = new ArrayList<>();
        for (IEntityClass c = entityClass; c != null; c = c.extendEntityClass()) {
            fields.addAll(c.fields());
        }
        List<Record> rows = store.query(entityClass, null, null, null, null, null, null).getRows();
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            try (Statement create = connection.createStatement()) {
                create.execute("CREATE TABLE T (id BIGINT" + fields.stream()
                        .map(f -> ", L" + f.id() + " DECIMAL(38, 10), S" + f.id() + " VARCHAR").collect(Collectors.joining()) + ")");
            }
            String insert = "INSERT INTO T VALUES (?" + fields.stream().map(f -> ", ?, ?").collect(Collectors.joining()) + ")";
            try (PreparedStatement st = connection.prepareStatement(insert)) {
                for (Record row : rows) {
                    st.setLong(1, row.getId());
                    for (int i = 0; i < fields.size(); i++) {
                        Object value = row.get(fields.get(i).name()).orElse(null);
                        st.setBigDecimal(2 + 2 * i, number(value));
                        st.setString(3 + 2 * i, value == null ? null : value.toString());
                    }
                    st.executeUpdate();
                }
            }
            List<Long> ids = new ArrayList<>();
            String sql = "SELECT id" + columns(request.getSelectSegmentSql()) + " FROM T WHERE 1=1 " + columns(request.getWhereSql());
            try (Statement select = connection.createStatement(); ResultSet rs = select.executeQuery(sql)) {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            }
            Map<Long, Record> byId = rows.stream().collect(Collectors.toMap(Record::getId, r -> r));
            int from = request.getPageSize() > 0 ? Math.max(request.getPageNo() - 1, 0) * request.getPageSize() : 0;
            int to = request.getPageSize() > 0 ? Math.min(from + request.getPageSize(), ids.size()) : ids.size();
            List<Map<String, Object>> page = ids.subList(Math.min(from, ids.size()), to).stream()
                    .map(id -> new LinkedHashMap<>(byId.get(id).toMap(null))).collect(Collectors.toList());
            return new OperationResult(OperationResult.Code.OK, "", ids.size(), page);
        } catch (SQLException e) {
            return new OperationResult(OperationResult.Code.FAILED, e.getMessage(), 0, null);
        }
    }
}
