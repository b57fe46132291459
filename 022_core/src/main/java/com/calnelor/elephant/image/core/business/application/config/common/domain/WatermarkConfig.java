/*
 * Builds the watermark text for one image from configured items. The top-level watermark method
 * keeps the items whose match passes and picks the one with the highest image-type priority. That
 * item's rules are then joined into one string. WaterItem.match writes its subtype and conditions
 * into the shared context before ImageTypeEnum.match reads them back. Each condition is evaluated
 * as a SpEL expression against the bill or ticket map.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.util.ExpressionUtils;
import com.calnelor.imagesaas.dict.YesNo;
import com.calnelor.imagesaas.metadata.EntityMeta;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * 水印配置类
 */
@Data
public class WatermarkConfig implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(WatermarkConfig.class);

    /**
     * 是否启用水印
     */
    private String enable;
    /**
     * 水印项配置
     */
    private List<WaterItem> items = new ArrayList<>();

    /**
     * 是否启用水印（水印服务的配置：1 是，0 否）
     */
    private Integer waterMarkEnable;

    /**
     * 水印内容表达式
     */
    private String waterMarkContent;

    /**
     * 水印条件表达式
     */
    private String watermarkExpression;

    /**
     * 是否启用水印
     */
    public boolean enable() {
        // True only when enable equals the YesNo._1 code; null or any other value gives false.
        return YesNo._1.getCode().equals(enable);
    }

    /**
     * 每份发票自己处理
     */
    public String watermark(WatermarkContext context) {
        // The reduce keeps the later item when priorities tie: for matching items all(0),
        // ticket(2), ticket(2), the second ticket item wins. A null item list or no match yields
        // an empty string.
        return Optional.ofNullable(items)
                .map(items ->
                        items.stream().filter(item -> item.match(context)) //先匹配
                                .reduce((f, s) -> ((s.imageType.priority >= f.imageType.priority) ? s : f)) //拿出优先级最高的
                                .map(item -> item.watermark(context))//取出水印
                                .orElse(""))
                .orElse("");
    }

    /**
     * 条件操作符
     */
    public enum Option {
        /**
         * The in and ni operators take a comma-separated value list; nil and nNil ignore value.
         */
        eq, ne, gt, ge, lt, le, in, ni, nil, nNil
    }

    /**
     * 水印条件
     */
    @Data
    public static class WaterCondition implements Serializable {
        public WaterCondition(String field, Option op, String value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }

        private String field;
        private Option op;
        private String value;

        /**
         * Returns false without evaluating when field is blank or op is null, and also when
         * building or evaluating the expression throws, after logging the error.
         */
        public boolean match(Map<String, Object> entity) {
            if (StringUtils.isBlank(field) || op == null) {
                return false;
            }
            try {
                // 表达式中拼接了配置值，只允许实例方法调用，禁止类型引用和构造器
                EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();
                // The entity value is bound as a string by default; the ordering operators below
                // rebind it as a Double.
                context.setVariable("field", MapUtils.getString(entity, field));
                StringBuilder sb = new StringBuilder();
                switch (op) {
                    case eq:
                    case ne:
                        // The value is quoted, so this is a string comparison: field status, op
                        // eq, value A gives #field eq 'A'.
                        sb.append("#field ").append(op.name()).append(" '").append(value).append("'");
                        break;
                    case gt:
                    case ge:
                    case lt:
                    case le:
                        // The value is appended unquoted and must read as a SpEL number literal:
                        // op gt with value 100 gives #field gt 100.
                        context.setVariable("field", MapUtils.getDouble(entity, field));
                        sb.append("#field ").append(op.name()).append(" ").append(value);
                        break;
                    case nil:
                        sb.append("#field == null");
                        break;
                    case nNil:
                        sb.append("#field != null");
                        break;
                    case ni:
                        // StringUtils.split drops empty tokens, so value A,,B becomes A','B and
                        // the expression !{'A','B'}.contains(#field).
                        String nitem = StringUtils.join(StringUtils.split(value, ","), "','");
                        sb.append("!{'").append(nitem).append("'}.contains(#field)");
                        break;
                    case in:
                        String inItem = StringUtils.join(StringUtils.split(value, ","), "','");
                        sb.append("{'").append(inItem).append("'}.contains(#field)");
                        break;
                }
                // ExpressionUtils.expression is asked for a boolean result of the assembled
                // expression.
                return ExpressionUtils.expression(sb.toString(), context, boolean.class);
            } catch (Exception e) {
                log.error("匹配失败", e);
            }
            return false;
        }
    }

    public enum RuleKeyEnum {
        text, // 普通文本
        currDate, // 当前日期
        userInfo // 获取用户信息
    }

    @Data
    public static class WaterRule implements Serializable {
        private RuleKeyEnum key;
        private List<String> value;

        public String watermark(WatermarkContext context) {
            // A null key or an empty value list produces an empty string.
            if (key == null || CollectionUtils.isEmpty(value)) return "";
            switch (key) {
                case text:
                    // Text entries are concatenated with no separator.
                    return value.stream().collect(Collectors.joining());
                case currDate:
                    return value.stream().map(v -> {
                        // Each entry is used as a SimpleDateFormat pattern on the current time,
                        // with a new formatter per entry; an invalid pattern throws out of this
                        // method.
                        SimpleDateFormat sdf = new SimpleDateFormat(v);
                        return sdf.format(new Date());
                    }).collect(Collectors.joining());
                case userInfo:
                    // The user object is written to JSON and parsed back into a map, ignoring
                    // getters that have no backing field. Each entry is a key in that map, and
                    // missing keys contribute an empty string.
                    JSONObject user = JSON.parseObject(JSON.toJSONString(context.getUserInfo(), SerializerFeature.IgnoreNonFieldGetter));
                    return Optional.ofNullable(user).map(userInfo ->
                            value.stream().map(v -> MapUtils.getString(userInfo, v, ""))
                                    .collect(Collectors.joining())
                    ).orElse("");
                default:
                    return "";
            }
        }
    }

    /**
     * 图片种类
     */
    public static enum ImageTypeEnum {
        /**
         * The priority passed here decides which matching item wins in WatermarkConfig.watermark;
         * all ranks lowest at 0.
         */
        all(0) {
            @Override
            boolean match(WatermarkContext context) {
                return true;
            }
        }, // 全部
        bill(1) {
            @Override
            boolean match(WatermarkContext context) {
                // For both code and type, the ticket's value is preferred over the image's, and
                // the image value is used only when the ticket value is blank.
                String imageSubType = context.getImageSubType();
                String imageBillCode = MapUtils.getString(context.getImage(), EntityMeta.Ticket.BILL_CODE.code());
                String ticketBillCode = MapUtils.getString(context.getTicket(), EntityMeta.Ticket.BILL_CODE.code());
                String billCode = StringUtils.firstNonBlank(ticketBillCode, imageBillCode);

                String imageBillTypeCode = MapUtils.getString(context.getImage(), EntityMeta.Ticket.BILL_TYPE_CODE.code());
                String ticketBillTypeCode = MapUtils.getString(context.getTicket(), EntityMeta.Ticket.BILL_TYPE_CODE.code());
                String billTypeCode = StringUtils.firstNonBlank(ticketBillTypeCode, imageBillTypeCode);

                // The item matches only when a bill code is present and the subtype is all or
                // equals the bill type code. Every condition must also hold against the bill map.
                // An empty condition list passes because allMatch on an empty stream is true.
                return ValidatorUtil.isNotEmpty(billCode)
                        && (isAll(imageSubType) || StringUtils.equals(imageSubType, billTypeCode))
                        && context.getConditions().stream().allMatch(condition -> condition.match(context.getBill()));
            }
        },
        ticket(2) {
            @Override
            boolean match(WatermarkContext context) {
                String imageSubType = context.getImageSubType();
                String ticketCode = MapUtils.getString(context.getTicket(), EntityMeta.Ticket.TICKET_CODE.code());
                String invoiceType = MapUtils.getString(context.getTicket(), EntityMeta.Ticket.INVOICE_TYPE.code());
                // Only the ticket map is consulted here: the ticket code must be non-blank and the
                // subtype must be all or equal the invoice type. The conditions are checked
                // against the ticket map.
                return StringUtils.isNotBlank(ticketCode)
                        && (isAll(imageSubType) || StringUtils.equals(imageSubType, invoiceType))
                        && context.getConditions().stream().allMatch(condition -> condition.match(context.getTicket()));
            }
        };
        private int priority;

        ImageTypeEnum(int priority) {
            this.priority = priority;
        }

        abstract boolean match(WatermarkContext context);

        private static boolean isAll(String value) {
            // Only the literal all counts. A null subtype then falls through to
            // StringUtils.equals, which is true only when the type code is also null.
            return "all".equals(value);
        }
    }

    /**
     * 水印项
     */
    @Data
    public static class WaterItem implements Serializable {
        private ImageTypeEnum imageType;
        private String imageSubType;
        private List<WaterCondition> conditions = new ArrayList<>();
        private List<WatermarkScene> scene = new ArrayList<>();
        private List<WaterRule> rules = new ArrayList<>();

        /**
         * 图片类型、子类型及条件适配
         * 场景适配
         */
        public boolean match(WatermarkContext context) {
            // These must be set before imageType.match, which reads them from the context. After
            // filtering, the context holds the values of the last item checked.
            context.setImageSubType(imageSubType);
            context.setConditions(conditions);
            // An empty scene list never matches, so an item must name at least one scene.
            return imageType != null
                    && imageType.match(context)
                    && scene.contains(context.getScene());
        }

        public String watermark(WatermarkContext context) {
            // Rule outputs are joined in list order with no separator; a null rule list gives an
            // empty string.
            return Optional.ofNullable(rules)
                    .map(rules -> rules.stream().map(rule -> rule.watermark(context))
                            .collect(Collectors.joining()))
                    .orElse("");
        }
    }
}
