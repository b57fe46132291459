// Stand-in for the xplat data library (com.calnelor.xplatdata), which is not served.
package com.calnelor.xplatdata.base;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.executor.keygen.Jdbc3KeyGenerator;
import org.apache.ibatis.executor.keygen.NoKeyGenerator;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultFlag;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.JdbcType;
import org.mybatis.spring.mapper.MapperFactoryBean;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Adds the statements of the standard generated methods to every BaseDao mapper that its mapper
 * XML does not define. Example methods use the generated example class (oredCriteria, and where it
 * has them distinct, orderByClause, rows, offset); the entity methods (countByEntity, selectByEntity)
 * match the request's non-null properties that are entity properties, and selectByEntity pages by
 * the request's offset and rows and sorts by its orderByClause (entity columns with asc/desc only).
 */
public class BaseDaoStatements implements BeanPostProcessor {

    private static final String WHERE = "<where><foreach collection=\"%1$soredCriteria\" item=\"criteria\" separator=\"or\">"
            + "<if test=\"criteria.valid\"><trim prefix=\"(\" suffix=\")\" prefixOverrides=\"and\">"
            + "<foreach collection=\"criteria.criteria\" item=\"criterion\"><choose>"
            + "<when test=\"criterion.noValue\"> and ${criterion.condition}</when>"
            + "<when test=\"criterion.singleValue\"> and ${criterion.condition} #{criterion.value}</when>"
            + "<when test=\"criterion.betweenValue\"> and ${criterion.condition} #{criterion.value} and #{criterion.secondValue}</when>"
            + "<when test=\"criterion.listValue\"> and ${criterion.condition}"
            + "<foreach collection=\"criterion.value\" item=\"listItem\" open=\"(\" close=\")\" separator=\",\">#{listItem}</foreach>"
            + "</when></choose></foreach></trim></if></foreach></where>";

    private static final Set<String> PAGING = Set.of("rid", "pageNo", "pageSize", "orderByClause", "rows", "offset", "class");

    private static final Pattern ORDER_ITEM = Pattern.compile("\\s*(\\w+)(\\s+(?i:asc|desc))?\\s*");

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        if (bean instanceof MapperFactoryBean && BaseDao.class.isAssignableFrom(((MapperFactoryBean<?>) bean).getMapperInterface())) {
            MapperFactoryBean<?> factory = (MapperFactoryBean<?>) bean;
            register(factory.getSqlSession().getConfiguration(), factory.getMapperInterface());
        }
        return bean;
    }

    void register(Configuration cfg, Class<?> mapper) {
        Class<?> entity = entityOf(mapper);
        if (entity == null) {
            return;
        }
        TableModel model = new TableModel(entity);
        String resultMapId = mapper.getName() + ".BaseDaoResultMap";
        if (!cfg.hasResultMap(resultMapId)) {
            List<ResultMapping> mappings = new ArrayList<>();
            for (String[] c : model.columns) {
                ResultMapping.Builder b = new ResultMapping.Builder(cfg, c[1], c[0], model.propertyType(c[1]));
                if (c[0].equals(model.keyColumn)) {
                    b.flags(Collections.singletonList(ResultFlag.ID));
                }
                mappings.add(b.build());
            }
            cfg.addResultMap(new ResultMap.Builder(cfg, resultMapId, entity, mappings).build());
        }
        for (Method m : mapper.getMethods()) {
            String id = mapper.getName() + "." + m.getName();
            if (m.isDefault() || cfg.hasStatement(id, false)) {
                continue;
            }
            String script = script(model, m);
            if (script == null) {
                continue;
            }
            String name = m.getName();
            SqlCommandType type = name.startsWith("select") || name.startsWith("count") ? SqlCommandType.SELECT
                    : name.startsWith("insert") ? SqlCommandType.INSERT
                    : name.startsWith("update") ? SqlCommandType.UPDATE : SqlCommandType.DELETE;
            Class<?> paramType = m.getParameterCount() == 1 && m.getParameters()[0].getAnnotation(Param.class) == null
                    ? m.getParameterTypes()[0] : Object.class;
            SqlSource source = name.endsWith("ByEntity")
                    ? new ByEntitySqlSource(cfg, model, name.startsWith("count"))
                    : cfg.getDefaultScriptingLanguageInstance().createSqlSource(cfg, "<script>" + script + "</script>", paramType);
            MappedStatement.Builder b = new MappedStatement.Builder(cfg, id, source, type)
                    .resource(mapper.getName() + " (BaseDao)")
                    .flushCacheRequired(type != SqlCommandType.SELECT)
                    .keyGenerator(NoKeyGenerator.INSTANCE);
            if (type == SqlCommandType.SELECT) {
                ResultMap rm = name.startsWith("count")
                        ? new ResultMap.Builder(cfg, id + "-Inline", Long.class, new ArrayList<>()).build()
                        : cfg.getResultMap(resultMapId);
                b.resultMaps(Collections.singletonList(rm));
            }
            if (type == SqlCommandType.INSERT && has(entity, model.keyProperty)) {
                b.keyGenerator(Jdbc3KeyGenerator.INSTANCE).keyProperty(model.keyProperty).keyColumn(model.keyColumn);
            }
            cfg.addMappedStatement(b.build());
        }
    }

    /** The entity a mapper stores: insert's parameter, or what selectByPrimaryKey or selectOneByExample returns. */
    private static Class<?> entityOf(Class<?> mapper) {
        for (Method m : mapper.getMethods()) {
            if (("insert".equals(m.getName()) || "insertSelective".equals(m.getName())) && m.getParameterCount() == 1) {
                return m.getParameterTypes()[0];
            }
        }
        for (Method m : mapper.getMethods()) {
            if ("selectByPrimaryKey".equals(m.getName()) || "selectOneByExample".equals(m.getName())) {
                return m.getReturnType();
            }
            Type t = m.getGenericReturnType();
            if ("selectByExample".equals(m.getName()) && t instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) t).getActualTypeArguments()[0];
            }
        }
        return null;
    }

    /** The statement of a standard method, or null for any other method. */
    private static String script(TableModel t, Method m) {
        String name = m.getName();
        String all = t.columns.stream().map(c -> c[0]).collect(Collectors.joining(", "));
        String cols = name.endsWith("Selective") && name.startsWith("select")
                ? "<choose><when test=\"selective != null and selective.length > 0\">"
                + "<foreach collection=\"selective\" item=\"column\" separator=\",\">${column.escapedColumnName}</foreach>"
                + "</when><otherwise>" + all + "</otherwise></choose>"
                : all;
        String key = m.getParameterCount() > 0 ? paramName(m, 0, t.keyProperty) : t.keyProperty;
        String byKey = " where " + t.keyColumn + " = #{" + key + "}";
        String p = m.getParameterCount() > 1 || (m.getParameterCount() == 1 && m.getParameters()[0].getAnnotation(Param.class) != null)
                ? paramName(m, 0, "example") + "." : "";
        switch (name) {
            case "countByExample":
                return "select count(*) from " + t.table + String.format(WHERE, p);
            case "deleteByExample":
                return "delete from " + t.table + String.format(WHERE, p);
            case "deleteByPrimaryKey":
                return "delete from " + t.table + byKey;
            case "selectByPrimaryKey":
            case "selectByPrimaryKeySelective":
                return "select " + cols + " from " + t.table + byKey;
            case "selectByExample":
            case "selectByExampleSelective":
            case "selectOneByExample":
                return selectByExample(t, m, cols, p, name.startsWith("selectOne"));
            case "insert":
                return "insert into " + t.table + " (" + all + ") values ("
                        + t.columns.stream().map(c -> value("", c)).collect(Collectors.joining(", ")) + ")";
            case "insertSelective":
                return "insert into " + t.table + " <trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">"
                        + t.columns.stream().map(c -> ifSet("", c, c[0] + ",")).collect(Collectors.joining())
                        + "</trim> values <trim prefix=\"(\" suffix=\")\" suffixOverrides=\",\">"
                        + t.columns.stream().map(c -> ifSet("", c, value("", c) + ",")).collect(Collectors.joining()) + "</trim>";
            case "updateByExample":
                return "update " + t.table + " set " + t.columns.stream().map(c -> c[0] + " = " + value("record.", c))
                        .collect(Collectors.joining(", ")) + String.format(WHERE, "example.");
            case "updateByExampleSelective":
                return "update " + t.table + " <set>" + t.columns.stream().map(c -> ifSet("record.", c, c[0] + " = " + value("record.", c) + ","))
                        .collect(Collectors.joining()) + "</set>" + String.format(WHERE, "example.");
            case "updateByPrimaryKey":
                return "update " + t.table + " set " + t.columns.stream().filter(c -> !c[0].equals(t.keyColumn))
                        .map(c -> c[0] + " = " + value("", c)).collect(Collectors.joining(", "))
                        + " where " + t.keyColumn + " = #{" + t.keyProperty + "}";
            case "updateByPrimaryKeySelective":
                return "update " + t.table + " <set>" + t.columns.stream().filter(c -> !c[0].equals(t.keyColumn))
                        .map(c -> ifSet("", c, c[0] + " = " + value("", c) + ",")).collect(Collectors.joining())
                        + "</set> where " + t.keyColumn + " = #{" + t.keyProperty + "}";
            case "countByEntity":
            case "selectByEntity":
                return "";
            default:
                return null;
        }
    }

    private static String selectByExample(TableModel t, Method m, String cols, String p, boolean one) {
        Class<?> example = m.getParameterTypes()[0];
        StringBuilder sql = new StringBuilder("select ");
        if (has(example, "distinct")) {
            sql.append("<if test=\"").append(p).append("distinct\">distinct </if>");
        }
        sql.append(cols).append(" from ").append(t.table).append(String.format(WHERE, p));
        if (has(example, "orderByClause")) {
            sql.append("<if test=\"").append(p).append("orderByClause != null\"> order by ${").append(p).append("orderByClause}</if>");
        }
        if (one) {
            sql.append(" limit 1");
        } else if (has(example, "rows")) {
            sql.append("<if test=\"").append(p).append("rows != null\"> limit ");
            if (has(example, "offset")) {
                sql.append("<if test=\"").append(p).append("offset != null\">#{").append(p).append("offset}, </if>");
            }
            sql.append("#{").append(p).append("rows}</if>");
        }
        return sql.toString();
    }

    private static boolean has(Class<?> type, String property) {
        return BeanUtils.getPropertyDescriptor(type, property) != null;
    }

    private static String paramName(Method m, int index, String fallback) {
        Param param = m.getParameters()[index].getAnnotation(Param.class);
        return param != null ? param.value() : fallback;
    }

    private static String value(String prefix, String[] c) {
        return "#{" + prefix + c[1] + (jdbcType(c[2]) ? ",jdbcType=" + c[2] : "") + "}";
    }

    private static String ifSet(String prefix, String[] c, String text) {
        return "<if test=\"" + prefix + c[1] + " != null\">" + text + "</if>";
    }

    private static boolean jdbcType(String name) {
        try {
            return name != null && JdbcType.valueOf(name) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** countByEntity and selectByEntity: the statement is built per request class on first use. */
    static class ByEntitySqlSource implements SqlSource {

        private final Configuration cfg;
        private final TableModel model;
        private final boolean count;
        private final Map<Class<?>, SqlSource> sources = new ConcurrentHashMap<>();

        ByEntitySqlSource(Configuration cfg, TableModel model, boolean count) {
            this.cfg = cfg;
            this.model = model;
            this.count = count;
        }

        @Override
        public BoundSql getBoundSql(Object request) {
            Class<?> type = request == null ? Object.class : request.getClass();
            SqlSource source = sources.computeIfAbsent(type, this::build);
            if (!count && has(type, "orderByClause")) {
                String order = (String) org.apache.ibatis.reflection.SystemMetaObject.forObject(request).getValue("orderByClause");
                if (order != null) {
                    return withOrder(source.getBoundSql(request), order);
                }
            }
            return source.getBoundSql(request);
        }

        private SqlSource build(Class<?> type) {
            StringBuilder sql = new StringBuilder(count ? "select count(*)" : "select "
                    + model.columns.stream().map(c -> c[0]).collect(Collectors.joining(", ")));
            sql.append(" from ").append(model.table).append(" <where>");
            for (String[] c : model.columns) {
                if (!PAGING.contains(c[1]) && has(type, c[1])) {
                    sql.append(ifSet("", c, " and " + c[0] + " = " + value("", c)));
                }
            }
            sql.append("</where>");
            if (!count && has(type, "rows")) {
                sql.append("<if test=\"rows != null\"> limit ");
                if (has(type, "offset")) {
                    sql.append("<if test=\"offset != null\">#{offset}, </if>");
                }
                sql.append("#{rows}</if>");
            }
            return cfg.getDefaultScriptingLanguageInstance().createSqlSource(cfg, "<script>" + sql + "</script>", type);
        }

        /** Puts the order before any limit; each item must be an entity column or property with asc/desc. */
        private BoundSql withOrder(BoundSql bound, String order) {
            List<String> items = new ArrayList<>();
            for (String item : order.split(",")) {
                java.util.regex.Matcher matcher = ORDER_ITEM.matcher(item);
                String column = matcher.matches() ? model.column(matcher.group(1)) : null;
                if (column == null) {
                    throw new IllegalArgumentException("cannot order by " + item);
                }
                items.add(column + (matcher.group(2) == null ? "" : matcher.group(2)));
            }
            String sql = bound.getSql();
            int limit = sql.lastIndexOf(" limit ");
            String orderBy = " order by " + String.join(", ", items);
            sql = limit < 0 ? sql + orderBy : sql.substring(0, limit) + orderBy + sql.substring(limit);
            BoundSql result = new BoundSql(cfg, sql, bound.getParameterMappings(), bound.getParameterObject());
            bound.getAdditionalParameters().forEach(result::setAdditionalParameter);
            return result;
        }
    }
}
