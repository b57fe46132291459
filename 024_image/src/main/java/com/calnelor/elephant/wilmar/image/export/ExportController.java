/*
 * Runs a configurable spreadsheet export for one entity type and reports the result to the caller
 * through a notification message. The request thread reads the tenant's JSON export settings for
 * the given type and evaluates SpEL expressions against the entity class and the caller's search
 * conditions. Those expressions pick the file name, the title, the sheet names and which column
 * set and extra conditions each sheet uses. It then counts the rows for every sheet and refuses
 * the export when the total is over the limit. Otherwise a task on imageThreadPool pages through
 * each sheet's query, turns enum values into dictionary text and applies the per-column render
 * expressions. The task writes everything into one in-memory workbook, uploads it and notifies the
 * user with a link. The per-sheet records built during the request are the only state handed to
 * that task, together with the captured user, ids, dictionary items and column width.
 */
package com.calnelor.elephant.wilmar.image.export;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.handler.WriteHandler;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.HorizontalCellStyleStrategy;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.alibaba.excel.write.style.column.SimpleColumnWidthStyleStrategy;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.basecommon.system.paas.UserUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.wilmar.image.controller.BaseController;
import com.calnelor.elephant.wilmar.image.core.domain.config.ConfigDictionaryService;
import com.calnelor.elephant.wilmar.image.core.domain.config.bean.ConfigDictionaryItem;
import com.calnelor.elephant.wilmar.image.core.expand.OpenapiService;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceExWrapper;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.elephant.wilmar.image.core.util.RequestParser;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.token.domain.IRole;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Conditions;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.DictItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldSort;

import io.vavr.Tuple2;
import io.vavr.Tuple6;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@ApiV1Image
public class ExportController extends BaseController {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private ConfigDictionaryService configDictionaryService;

    @Autowired
    private NotificationUtils notificationUtils;

    @Autowired
    private EntityServiceWrapper entityService;

    @Autowired
    private EntityServiceExWrapper entityServiceEx;

    @Autowired
    private UserUtils userUtils;

    @Autowired
    private OpenapiService openapiService;

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    /**
     * Runs the workbook build, upload and notification after the HTTP response has already been
     * returned.
     */
    @Autowired
    private ExecutorService imageThreadPool;

    /**
     * 导出数据
     *
     * @param entityCode：实体编号
     * @param type：导出类型
     * @param exportRequest：导出请求
     */
    @PostMapping("/export/{entityCode}/{type}")
    public CommonResponse<String> export(@PathVariable("entityCode") String entityCode, @PathVariable("type") String type, @RequestBody ExportRequest exportRequest) {

        // Captured here and reused inside the async task, which needs the tenant id and user id
        // for the upload and the notification.
        IAuthorizedUser user = UserInfoHolder.get();

        IEntityClass entityClass = entityClass(entityCode);

        // 获取要导出的id
        List<Long> ids = exportRequest.getIds();

        // 获取搜索条件
        List<FieldCondition> fieldConditions = exportRequest.getFieldConditions();

        // 获取导出配置
        String scanExportSettings = configDictionaryService.selectItem(user.getTenantId(), "export_settings", type);
        // Stays null when the stored setting cannot be parsed, so the empty check below turns both
        // a missing and a malformed config into the same failure response.
        JSONObject exportSettings = null;
        try {
            exportSettings = JSONObject.parseObject(scanExportSettings);
        } catch (Exception e) {
            this.logger.error("导出配置格式化失败");
        }
        if (ValidatorUtil.isEmpty(exportSettings)) {
            return CommonResponse.failed("没有导出配置，暂时无法导出");
        }

        // One parser and one context serve the file name, the title, the sheet names and every
        // sheet's condition expressions, so they all see the same #entityClass and #request
        // variables.
        ExpressionParser parser = new SpelExpressionParser();
        EvaluationContext context = new StandardEvaluationContext();

        // 配置变量
        context.setVariable("entityClass", entityClass);
        // Holds only the caller's search conditions; every sheet's RequestBuilder starts from this
        // same request.
        ConditionQueryRequest request = new ConditionQueryRequest();
        Conditions conditions = new Conditions();
        conditions.setFields(fieldConditions);
        request.setConditions(conditions);

        // Exposed as #request so config expressions can test which conditions the caller searched
        // with.
        context.setVariable("request", RequestParser.parse(request));

        // 获取最大导出量
        int maxTotal = Math.min(exportSettings.getIntValue("maxTotal"), 15000);

        // 获取最大单次查询量Max
        int pageSize = defaultValue(exportSettings.getIntValue("pageSize"), 500);

        // 获取文件名称
        String fileName = null;
        // Any failure falls back to a millisecond-timestamp name such as "<millis>.xlsx". A
        // missing fileNameEl makes parseExpression fail as well, and so does an evaluation error.
        try {
            String fileNameEl = exportSettings.getString("fileNameEl");
            fileName = parser.parseExpression(fileNameEl).getValue(context, String.class);
        } catch (Exception e) {
            fileName = String.format("%s.xlsx", System.currentTimeMillis());
        }

        // 根据el表达式获取消息标题
        String title = null;
        // Same fallback pattern as the file name: a missing or failing titleEl gives the fixed
        // default title.
        try {
            String titleEl = exportSettings.getString("titleEl");
            title = parser.parseExpression(titleEl).getValue(context, String.class);
        } catch (Exception e) {
            title = "数据导出";
        }

        // The first slot takes the uploaded file URL and the second takes the file name shown as
        // the link text.
        String contentTemplate = "<a href=\"%s\">%s</a>";

        // 获取excel列宽
        int columnWidth = exportSettings.getIntValue("columnWidth");

        // 获取sheet配置
        JSONArray sheets = exportSettings.getJSONArray("sheets");
        // At least one sheet entry is required; without it nothing would be written.
        if (ValidatorUtil.isEmpty(sheets)) {
            return CommonResponse.failed("缺少sheet导出配置，暂时无法导出");
        }

        // 获取字段对应的字典项
        Map<String, List<DictItem>> fieldDictItems = entityClass.fields().stream().filter(entityField -> entityField.type() == FieldType.ENUM).collect(Collectors.toMap(entityField -> entityField.name(), entityField -> entityServiceEx.findDictItems(entityField.dictId(), null)));
        // Enum fields of the extension entity class are merged in, so a field of the same name
        // replaces the base class's dictionary list.
        if (entityClass.extendEntityClass() != null) {
            fieldDictItems.putAll(entityClass.extendEntityClass().fields().stream().filter(entityField -> entityField.type() == FieldType.ENUM).collect(Collectors.toMap(entityField -> entityField.name(), entityField -> entityServiceEx.findDictItems(entityField.dictId(), null))));
        }


        // 全部数据总量
        int sum = 0;

        // 待导出数据
        List<Tuple6<String, LinkedHashMap<String, String>, JSONObject, RequestBuilder, Integer, JSONArray>> records = new ArrayList<>();

        // 逐个处理sheet
        for (int i = 0; i < sheets.size(); i++) {

            // 获取sheet配置
            JSONObject sheet = sheets.getJSONObject(i);

            // 获取sheet名称
            String sheetName = null;
            // A missing or failing sheetNameEl gives the default sheet name.
            try {
                String sheetNameEl = sheet.getString("sheetNameEl");
                sheetName = parser.parseExpression(sheetNameEl).getValue(context, String.class);
            } catch (Exception e) {
                sheetName = "数据";
            }

            // 获取目标字段
            String itemsStr = defaultValue(sheet.getString("items"), "{}");
            // Used only when the sheet has no fixed items. The first conditionItems entry whose
            // condition evaluates to true supplies the columns, and later matches are ignored. A
            // missing condition defaults to "false" and never matches. If nothing matches,
            // itemsStr stays "{}" and the sheet gets no columns.
            if ("{}".equals(itemsStr)) {
                JSONArray conditionItems = defaultValue(sheet.getJSONArray("conditionItems"), new JSONArray());
                for (int j = 0; j < conditionItems.size(); j++) {
                    JSONObject conditionItem = conditionItems.getJSONObject(j);
                    String condition = defaultValue(conditionItem.getString("condition"), "false");
                    String items = defaultValue(conditionItem.getString("items"), "{}");
                    boolean match = parser.parseExpression(condition).getValue(context, boolean.class);
                    if (match) {
                        itemsStr = items;
                        break;
                    }
                }
            }

            // Keys are the field codes to query and values are the header texts. Parsing into a
            // LinkedHashMap keeps the JSON order, so the data columns line up with the headers
            // built from the same map.
            LinkedHashMap<String, String> itemMap = JSONObject.parseObject(itemsStr, LinkedHashMap.class);

            // 获取移除字段
            String[] removeFields = defaultValue(sheet.getString("removeFields"), "").split(",");

            // 获取必须的搜索条件
            String fieldsStr = defaultValue(sheet.getString("fields"), "[]");
            // Unlike items, every conditionFields entry whose condition is true is appended, so
            // several groups can add conditions to the same sheet.
            List<FieldCondition> fields = JSON.parseArray(fieldsStr, FieldCondition.class);
            JSONArray conditionFields = defaultValue(sheet.getJSONArray("conditionFields"), new JSONArray());
            for (int j = 0; j < conditionFields.size(); j++) {
                JSONObject conditionField = conditionFields.getJSONObject(j);
                String condition = defaultValue(conditionField.getString("condition"), "false");
                String conditionFieldsStr = defaultValue(conditionField.getString("fields"), "[]");
                boolean match = parser.parseExpression(condition).getValue(context, boolean.class);
                if (match) {
                    fields.addAll(JSON.parseArray(conditionFieldsStr, FieldCondition.class));
                }
            }

            // 获取排序
            String sortsStr = defaultValue(sheet.getString("sorts"), "[]");
            // Sort entries are applied in the order they appear in the config.
            List<FieldSort> sorts = JSON.parseArray(sortsStr, FieldSort.class);

            // 获取字段渲染模板，el表达式，则传入该行数据data和value，其中data为行数据，value为当前字段值
            JSONObject render = defaultValue(sheet.getJSONObject("render"), new JSONObject());

            // 移除字段字典项
            JSONArray removeDictEnumFields = defaultValue(sheet.getJSONArray("removeDictEnumFields"), new JSONArray());

            // Starts from the caller's conditions and drops the configured removeFields. It
            // queries only the itemMap keys and always pins tenant_id to the user's tenant, so the
            // sheet cannot read another tenant's rows. When removeFields is absent the split
            // yields a single empty string.
            RequestBuilder builder = new RequestBuilder(request)
                    .removeField(removeFields)
                    .item(new ArrayList<>(itemMap.keySet()))
                    .field("tenant_id", ConditionOp.eq, user.getTenantId())
                    .pageSize(pageSize);

            // A value is treated as a placeholder when its string form contains "$", and only its
            // first element is resolved. For example ["$userId$"] becomes a condition on a list
            // holding the current user's id. If the resolved tuple's flag is true, the condition
            // is skipped entirely; the return only ends this element of forEach.
            fields.forEach(fieldCondition -> {
                if (fieldCondition.getValue().toString().contains("$")) {
                    Tuple2<Boolean, ? extends List> tuple = patch(fieldCondition.getValue().get(0));
                    if (Boolean.FALSE.equals(tuple._1)) {
                        builder.field(fieldCondition.getCode(), fieldCondition.getOperation(), tuple._2);
                        return;
                    }
                } else {
                    builder.field(fieldCondition.getCode(), fieldCondition.getOperation(), fieldCondition.getValue());
                }
            });

            // Each configured sort is passed to the builder as a field and order pair.
            sorts.forEach(sort -> {
                builder.sort(sort.getField(), sort.getOrder());
            });

            // 获取单sheet数据总量
            int total = 0;
            // With explicit ids, each sheet counts ids.size() toward the sum, so three sheets over
            // 100 ids add 300 to the limit check.
            if (ValidatorUtil.isEmpty(ids)) {
                total = entityService.count(entityClass, builder.build());
            } else {
                total = ids.size();
            }
            sum += total;

            // 获取总页数
            int page = (total - 1) / pageSize + 1;

            // The page count is ceil(total / pageSize) through integer division. Total 1200 with
            // pageSize 500 gives 1199/500 = 2, plus 1, so 3 pages. Total 0 gives -1/500 = 0 in
            // Java, plus 1, so one page and one query still run. The tuple order here must match
            // how the async task unpacks record._1 to record._6.
            records.add(new Tuple6<>(sheetName, itemMap, render, builder, page, removeDictEnumFields));

        }

        // 超过导出上限
        if (sum > maxTotal) {
            // The sum covers every sheet. maxTotal is the configured value capped at 15000, and a
            // missing maxTotal reads as 0, so any non-empty export is refused.
            return CommonResponse.failed(String.format("超过导出上限%s，无法导出", maxTotal));
        }

        // Effectively final copies so the async lambda can capture the reassigned locals.
        String finalFileName = fileName;
        String finalTitle = title;
        // The caller gets the "in progress" response at once; success or failure is only reported
        // later through the message centre.
        CompletableFuture.runAsync(() -> {
            try {
                // 输出流
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // 文件流
                ExcelWriter excelWriter = EasyExcel.write(baos).build();

                // Sheets are written in config order into the same writer, and all must be written
                // before finish() produces the workbook bytes.
                records.forEach(record -> {
                    export(excelWriter, entityClass, columnWidth, fieldDictItems, record._1, record._2, record._3, record._4, record._5, ids, record._6);
                });

                // 导出
                excelWriter.finish();

                // 文件上传
                String fileKey = saveFile(user.getTenantId(), finalFileName, baos.toByteArray());

                // 封装消息
                String content = String.format(contentTemplate, fileKey, finalFileName);

                // 发送消息
                notificationUtils.sendSingleMessage(user.getTenantId(), Arrays.asList(user.getId()), finalTitle, content);

            } catch (Exception e) {
                // Any failure in building, uploading or sending the link is logged, and the
                // exception message is sent to the user under the same title.
                this.logger.error("导出失败", e);
                notificationUtils.sendSingleMessage(user.getTenantId(), Arrays.asList(user.getId()), finalTitle, "导出失败，失败原因：" + e.getMessage());
            }
        }, imageThreadPool);

        return CommonResponse.ok("文件正在导出......导出结果请通过消息中心查看！");
    }


    /**
     * 获取实体
     */
    private IEntityClass entityClass(String entityCode) {
        // Whatever loadByCode returns is unwrapped with get(); every later step relies on a loaded
        // class.
        return entityService.loadByCode(entityCode).get();
    }


    /**
     * 空判断 兜底
     */
    private <T> T defaultValue(T obj, T defaultValue) {
        // Returns the fallback whenever ValidatorUtil.isEmpty accepts the value, such as a missing
        // string or JSON array from the config.
        if (ValidatorUtil.isEmpty(obj)) {
            return defaultValue;
        }
        return obj;
    }

    /**
     * 占位符处理，返回是否为空和获取值
     */
    private Tuple2<Boolean, ? extends List> patch(String cmd) {
        // Runs in the request thread, so it reads the same user as export(). An unknown
        // placeholder yields an unflagged empty list, so its condition is still added but with no
        // values. A null cmd makes the String switch throw.
        IAuthorizedUser user = UserInfoHolder.get();
        switch (cmd) {
            case "$userId$":
                return new Tuple2<Boolean, List>(false, Arrays.asList(user.getId()));
            case "$getOrgIds$":
                return getOrgIds();
            case "$getUserIds$":
                return new Tuple2<Boolean, List>(false, getUserIds());
            default:
                return new Tuple2<Boolean, List>(false, new ArrayList());
        }
    }

    /**
     * 输出文件流
     */
    private void export(ExcelWriter excelWriter, IEntityClass entityClass, int columnWidth, Map<String, List<DictItem>> fieldDictItems, String sheetName, LinkedHashMap<String, String> itemMap, JSONObject render, RequestBuilder builder, int page, List<Long> ids, JSONArray removeDictEnumFields) {

        // A new parser for each sheet, with a fresh evaluation context per row below so #data and
        // #value never leak between rows.
        ExpressionParser parser = new SpelExpressionParser();

        // 表头
        List<List<String>> heads = itemMap.values().stream().map(head -> Arrays.asList(head)).collect(Collectors.toList());

        // 是否自适应列宽
        WriteHandler sizeStyleStrategy = new LongestMatchColumnWidthStyleStrategy();
        // A positive configured width fixes every column to that width; zero or less keeps the
        // longest-content auto width.
        if (columnWidth > 0) {
            sizeStyleStrategy = new SimpleColumnWidthStyleStrategy(columnWidth);
        }

        // Each itemMap value becomes a one-row header cell, in the same key order used for the row
        // data.
        WriteSheet sheet = EasyExcel.writerSheet(sheetName).head(heads)
                .registerWriteHandler(horizontalCellStyleStrategy())
                .registerWriteHandler(sizeStyleStrategy).build();

        // 分次追加写入
        for (int i = 0; i < page; i++) {

            // 分页获取实体数据
            List<Map<String, Object>> datas;
            // With explicit ids each page fetches by those ids. Otherwise it runs the sheet's
            // conditions, with pageNo counting from 1.
            if (ValidatorUtil.isEmpty(ids)) {
                datas = builder.pageNo(i + 1).with(entityService, entityClass).list();
            } else {
                datas = builder.pageNo(i + 1).with(entityService, entityClass).byIds(ids);
            }

            // 处理字典数据、自定义渲染生成List
            List<List> data = datas.stream().map(map -> {

                // 创建el表达式变量空间
                EvaluationContext context = new StandardEvaluationContext();

                // 推入数据
                context.setVariable("data", map);

                // Builds each row in itemMap key order as strings, so a field missing from the row
                // map becomes whatever safeToString gives for null.
                return itemMap.keySet().stream().map(it -> {

                    String value = StringHelp.safeToString(map.get(it));
                    String result = value;

                    // 字典项转换，已移除字典项的字段除外
                    if (fieldDictItems.containsKey(it) && !removeDictEnumFields.contains(it)) {

                        // Matches the raw string against each dictionary item's value and takes
                        // the first hit. When nothing matches or the text is null, the raw value
                        // is kept.
                        String temp = fieldDictItems.get(it).stream().filter(dictItem -> dictItem.getValue().equals(value)).findFirst().orElse(new DictItem()).getText();

                        if (temp != null) {

                            result = temp;

                        }
                    }

                    // 自定义渲染
                    if (render.containsKey(it)) {

                        // #value holds the possibly dictionary-translated text, while #data holds
                        // the untranslated row map.
                        context.setVariable("value", result);

                        try {

                            // If the expression fails, result keeps the value it had before
                            // rendering and only an error is logged.
                            result = parser.parseExpression(render.getString(it)).getValue(context, String.class);

                        } catch (Exception e) {

                            this.logger.error("el表达式解析异常：el:{},context:{},value:{}", render.getString(it), context, result);

                        }

                    }

                    return result;
                }).collect(Collectors.toList());

            }).collect(Collectors.toList());

            // Each page is appended below the previous rows of the same sheet.
            excelWriter.write(data, sheet);

        }
    }

    /**
     * 表样式
     */
    public HorizontalCellStyleStrategy horizontalCellStyleStrategy() {
        // 头的策略
        WriteCellStyle headWriteCellStyle = new WriteCellStyle();
        // 背景色
        headWriteCellStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());
        // Header cells get a pale blue fill colour and a 10 pt font.
        WriteFont headWriteFont = new WriteFont();
        headWriteFont.setFontHeightInPoints((short) 10);
        headWriteCellStyle.setWriteFont(headWriteFont);
        // 内容的策略
        WriteCellStyle contentWriteCellStyle = new WriteCellStyle();
        WriteFont contentWriteFont = new WriteFont();
        // 内容字体大小
        contentWriteFont.setFontHeightInPoints((short) 10);
        // 字体
        contentWriteFont.setFontName("宋体");
        // Content cells use a 10 pt font with the configured font name, no wrapping and vertical
        // centring.
        contentWriteCellStyle.setWriteFont(contentWriteFont);
        // 关闭自动换行
        contentWriteCellStyle.setWrapped(false);
        // 设置 垂直居中
        contentWriteCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // Header style goes to header rows and content style to data rows.
        return new HorizontalCellStyleStrategy(headWriteCellStyle, contentWriteCellStyle);
    }

    /**
     * Resolves "$getUserIds$". The team_relation dictionary's checkScan item is a JSON object
     * mapping a role id to comma-separated role ids. For example {"10":"20, 21"} with the user
     * holding role 10 gives roles [20, 21], and the method returns the distinct users holding
     * those roles. A missing config or no matching roles returns an empty list.
     */
    private List<Long> getUserIds() {
        IAuthorizedUser user = UserInfoHolder.get();
        Set<IRole> roles = user.getRoles();
        if (ValidatorUtil.isEmpty(roles)) {
            return new ArrayList<>();
        }

        List<ConfigDictionaryItem> dictionaryItemList = configDictionaryService.selectItems(user.getTenantId(), "team_relation");
        if (ValidatorUtil.isEmpty(dictionaryItemList)) {
            return new ArrayList<>();
        }

        Map<String, String> dictionaryMap = dictionaryItemList.stream().collect(
                Collectors.toMap(ConfigDictionaryItem::getItemCode, ConfigDictionaryItem::getItemValue));
        String leaderScan = dictionaryMap.get("checkScan");
        // If checkScan is missing or unparsable to a non-empty object, the empty check returns no
        // users.
        JSONObject configRoles = JSONArray.parseObject(leaderScan);
        if (ValidatorUtil.isEmpty(configRoles)) {
            return new ArrayList<>();
        }

        List<Long> queryRoles = new ArrayList<>();
        for (IRole role : roles) {
            String roleId = String.valueOf(role.getId());
            String realRoles = configRoles.getString(roleId);
            if (ValidatorUtil.isEmpty(realRoles)) {
                continue;
            }
            // Each entry is trimmed before parsing, so "20, 21" works, but a non-numeric entry
            // throws NumberFormatException out of the request.
            queryRoles.addAll(Arrays.asList(realRoles.split(",")).stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList()));
        }

        //去重
        queryRoles = queryRoles.stream().distinct().collect(Collectors.toList());
        if (ValidatorUtil.isEmpty(queryRoles)) {
            return new ArrayList<>();
        }

        // Several target roles can share a user, so the returned ids are de-duplicated again
        // below.
        List<Long> queryIds = userUtils.getUserIds(user.getTenantId(), queryRoles);

        //去重
        queryIds = queryIds.stream().distinct().collect(Collectors.toList());
        return queryIds;
    }

    private Tuple2<Boolean, List<Long>> getOrgIds() {
        IAuthorizedUser user = UserInfoHolder.get();

        // The Boolean is used by the caller to skip the condition when true, so this is the only
        // placeholder that can drop a sheet condition.
        return openapiService.getCurrentUserOrgIds(user.getTenantId(), user.getId());
    }

    /**
     * 文件保存
     */
    private String saveFile(Long tenantId, String fileName, byte[] bytes) {

        // Request body for the upload call: a type code, the file name and the raw workbook bytes.
        Map<String, Object> map = new HashMap<>();

        map.put("imageType", 100);
        map.put("fileName", fileName);
        map.put("imageBase64", bytes);

        // The blank string arguments are passed through unchanged to the upload utility.
        String response = openapiWilmarUtils.syncImageUploadInfo(tenantId, "", "", "", map);

        JSONObject json = JSONObject.parseObject(response);

        JSONArray imageArray = null;
        // The upload counts as failed unless the response parses, has code 1 and carries a
        // non-empty result array. The thrown exception reaches the async catch, which notifies the
        // user.
        if (ValidatorUtil.isEmpty(json) || json.getIntValue("code") != 1 || ValidatorUtil.isEmpty(imageArray = json.getJSONArray("result"))) {
            throw new ElephantException("上传SharePoint时失败");
        }

        JSONObject image = imageArray.getJSONObject(0);

        if (ValidatorUtil.isNotEmpty(image)) {

            // The link sent to the user is the configured prefix followed by the first result's
            // imgUrl.
            return openapiWilmarSettings.getMkImageUrlPrefix() + image.getString("imgUrl");

        } else {

            throw new ElephantException("SharePoint返回地址为空");

        }
    }
}
