/*
 * Static helpers for the current servlet request and response, cookies, timestamps and tags,
 * approval steps, entity property maps and audit fields, and loose conversion of map values to
 * Long, Integer and String. Request-bound helpers read Spring's thread-bound request attributes,
 * so outside a request thread they return null or do nothing. Several helpers build on each other:
 * isEmptyTime goes through getLong, and the typed-field getters look up a key before delegating to
 * the Object converters. The class cannot be instantiated.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;
import com.calnelor.elephant.archives.core.business.infrastructure.contract.approval.ApprovalUser;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephantarchives.dict.ArchiveTags;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.token.domain.UserType;
import com.calnelor.ultraman.bocp.gen.typed.TypedField;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.WebUtils;

public final class CommonTools {
    private static final Logger log = LoggerFactory.getLogger(CommonTools.class);

    public static HttpServletRequest getRequest() {
        ServletRequestAttributes attribute = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return Optional.ofNullable(attribute).map(ServletRequestAttributes::getRequest).orElse(null);
    }

    public static HttpServletResponse getResponse() {
        ServletRequestAttributes attribute = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return Optional.ofNullable(attribute).map(ServletRequestAttributes::getResponse).orElse(null);
    }

    public static void addCookieIfAbsent(Cookie cookie) {
        ServletRequestAttributes attribute = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // With no bound request, such as on a background thread, no cookie is written.
        Optional.ofNullable(attribute).ifPresent(attributes -> {
            HttpServletRequest servletRequest = attributes.getRequest();
            HttpServletResponse servletResponse = attributes.getResponse();
            if (null != servletResponse) {
                boolean exists = false;
                // If the request already carries a cookie with this name, that request cookie
                // takes the new value, path, max age, domain and secure flag and is sent back.
                // Otherwise the given cookie is sent as is. In both cases one cookie goes to the
                // response.
                if (null != servletRequest.getCookies()){
                    for (Cookie ck : servletRequest.getCookies()) {
                        if (ck.getName().equals(cookie.getName())) {
                            ck.setValue(cookie.getValue());
                            ck.setPath(cookie.getPath());
                            ck.setMaxAge(cookie.getMaxAge());
                            ck.setDomain(cookie.getDomain());
                            ck.setSecure(cookie.getSecure());
                            servletResponse.addCookie(ck);
                            exists = true;
                            log.info("设置cookie 替换:{}", ck.getName());
                            break;
                        }
                    }
                }

                if (!exists) {
                    log.info("设置cookie:{}", cookie.getName());
                    servletResponse.addCookie(cookie);
                }
            }
        });
    }

    /**
     * 不是空的时间戳 true；否则为false
     */
    public static boolean isNotEmptyTime(Object timestampObj) {
        return !isEmptyTime(timestampObj);
    }
    /**
     * 是空的时间戳 true；否则为false
     */
    public static boolean isEmptyTime(Object timestampObj) {
        Long timestamp = getLong(timestampObj);
        if (null == timestamp) {
            return true;
        }
        // A null value or one whose string form is empty counts as empty. Anything else must parse
        // as a long, or Long.valueOf throws, and is empty only when it equals
        // Constants.EMPTY_TIMESTAMP.
        return Constants.EMPTY_TIMESTAMP.equals(getLong(timestampObj));
    }

    /**
     * The predicate keeps state: it passes an element only the first time its key is seen, so a
     * new predicate is needed for each stream. The key set is concurrent, so parallel streams may
     * share it. A null key throws, because ConcurrentHashMap key sets reject nulls.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> keySet = ConcurrentHashMap.newKeySet();
        return t -> keySet.add(keyExtractor.apply(t));
    }

    public static ApprovalUser nextApprovalUser(List<ApprovalUser> processInfos, String accountId) {
        return nextApprovalUser(processInfos, accountId, u ->{});
    }

    /**
     * Finds the first step for this account that has no approval time yet, stamps it with the
     * current time, and hands it to the consumer. It returns the step after it, or null when that
     * step was the last. Example: for steps [A, B, C] with A done, account B returns C. No pending
     * match throws BusinessException.
     */
    public static ApprovalUser nextApprovalUser(List<ApprovalUser> processInfos, String accountId, Consumer<ApprovalUser> consumer) {
        int lastIndex = processInfos.size() - 1;
        int i = 0;
        for (ApprovalUser user : processInfos) {
            if (user.getAccountId().equals(accountId) && null == user.getApprovalTime()) {
                user.setApprovalTime(DateUtil.now().getTime());
                consumer.accept(user);
                if (i == lastIndex) {
                    return null;
                } else {
                    return processInfos.get(i + 1);
                }
            } else {
                i++;
            }
        }
        throw new BusinessException("账号:" + accountId + "非法");
    }

    /**
     * A blank source yields just this tag's code. A source whose text already contains the code
     * comes back unchanged. Otherwise the code is appended after a comma.
     */
    public static String addTag(ArchiveTags tags, String sourceTags) {
        if (StringUtils.isBlank(sourceTags)) {
            return tags.getCode();
        }
        if (sourceTags.contains(tags.getCode())) {
            return sourceTags;
        }

        return sourceTags+","+tags.getCode();
    }

    /**
     * Splits on commas, drops every entry equal to the tag code, and rejoins. Removing the only
     * tag gives an empty string, but a blank source gives null.
     */
    public static String removeTag(ArchiveTags tags, String sourceTags) {
        if (StringUtils.isBlank(sourceTags)) {
            return null;
        }
        List<String> sourceTagList = Lists.newArrayList(StringUtils.split(sourceTags, ","));
        sourceTagList.removeIf(s -> s.equals(tags.getCode()));

        return Joiner.on(",").join(sourceTagList);
    }


    public static String addText(String text, String source, String separatorChars) {
        if (StringUtils.isBlank(source)) {
            return text;
        }
        return source.contains(text) ? source : source + separatorChars + text;
    }

    public static String removeText(String text, String source, String separatorChars) {
        if (StringUtils.isBlank(source)) {
            return null;
        }
        // StringUtils.split treats each character of separatorChars as a delimiter and drops empty
        // tokens, while the join uses the whole separator string. Example: removeText("b",
        // "a,b,c", ",") gives "a,c".
        List<String> sourceList = Lists.newArrayList(StringUtils.split(source, separatorChars));
        sourceList.removeIf(s -> s.equals(text));
        return Joiner.on(separatorChars).join(sourceList);
    }

    /**
     * Describes the entity into a map, using the lower-underscore case format. The "ext" entry is
     * then flattened: its own entries move to the top level and overwrite any keys with the same
     * name. A non-Map "ext" value throws ClassCastException.
     */
    public static Map<String, Object> toUltraManMap(Object entity) {
        Map<String, Object> entityMap = BeanUtilsBean3.getInstance().describe(entity, CaseFormat.LOWER_UNDERSCORE);
        Object extObj = entityMap.get("ext");
        if (null != extObj) {
            Map<String, Object> extMap = (Map)extObj;
            entityMap.remove("ext");
            entityMap.putAll(extMap);
        }
        return  entityMap;
    }

    /**
     * The cookie takes priority. The header with the same key name is read only when no such
     * cookie exists.
     */
    public static String getToken(HttpServletRequest servletRequest) {
        Cookie tokenCookie = WebUtils.getCookie(servletRequest, UserType.USER.tokenKey());
        return tokenCookie != null ? tokenCookie.getValue() : servletRequest.getHeader(UserType.USER.tokenKey());
    }

    /**
     * Does nothing when no user is held for the current context. Each field is set on its own, so
     * an entity lacking one of them only gets a logged error for that field.
     */
    public static void setCreateFromAuthorizedUser(Object entity){
        Optional.ofNullable(UserInfoHolder.get()).ifPresent(user->{
            setProperty(entity,"createUserId", user.getId());
            setProperty(entity,"createUserName", user.getUserName());
            setProperty(entity,"tenantId", user.getTenantId());
            setProperty(entity,"tenantCode", user.getTenantCode());
            setProperty(entity,"createTime", LocalDateTime.now());
        });
    }

    public static void setUpdatedFromAuthorizedUser(Object entity){
        Optional.ofNullable(UserInfoHolder.get()).ifPresent(user->{
            setProperty(entity,"updateUserId", user.getId());
            setProperty(entity,"updateUserName", user.getUserName());
            setProperty(entity,"updateTime", LocalDateTime.now());
        });
    }

    /**
     * Errors are logged and swallowed, never thrown. Callers cannot tell whether the value was
     * set.
     */
    public static void setProperty(Object entity, String filedName, Object value){
        try{
            BeanUtilsBean3.getInstance().setPropertyWithParent(entity, filedName, value);
        } catch (Exception e){
            log.error("设置字段:{} 值:{}异常:", filedName, value, e);
        }
    }

    public static Object getProperty(Object entity, String filedName){
        return BeanUtilsBean3.getInstance().getPropertyObj(entity, filedName);
    }

    /**
     * Removes one trailing occurrence of the suffix. Example: trimEnd("a,b,", ",") gives "a,b". A
     * null source returns null.
     */
    public static String trimEnd(String source, CharSequence suffix) {
        if (StringUtils.endsWith(source, suffix)) {
            return StringUtils.substring(source, 0, StringUtils.length(source) - StringUtils.length(suffix));
        }
        return source;
    }

    public static Long getLong(Map<String, Object> map, TypedField<Long> field) {
        return getLong(map.get(field.code()));
    }

    public static Long getLong(Object obj) {
        return getLongIfNull(obj, null);
    }

    /**
     * Returns the default only for null or an empty string form. Other text goes straight to
     * Long.valueOf, so " " or "1.5" throws NumberFormatException.
     */
    public static Long getLongIfNull(Object value , Long defaultValue) {
        if (null == value || StringUtils.isEmpty(String.valueOf(value))) {
            return defaultValue;
        }
        return Long.valueOf(value.toString());
    }

    public static Integer getInteger(Map<String, Object> map, TypedField<String> field) {
        return getInteger(map.get(field.code()));
    }

    public static Integer getInteger(Object obj) {
        return getIntegerIfNull(obj, null);
    }

    /**
     * A missing or empty value becomes 0, not null.
     */
    public static int getInt(Object obj) {
        return getIntegerIfNull(obj, 0);
    }


    public static Integer getIntegerIfNull(Object value, Integer defaultValue) {
        if (null == value || StringUtils.isEmpty(String.valueOf(value))) {
            return defaultValue;
        }
        return Integer.valueOf(value.toString());
    }

    /**
     * A null or empty input returns an immutable empty list. Any non-numeric element throws
     * NumberFormatException.
     */
    public static List<Long> getLongs(Collection<String> strList) {
        if (CollectionUtils.isEmpty(strList)) {
            return Collections.emptyList();
        }

        return strList.stream().map(Long::valueOf).collect(Collectors.toList());
    }

    public static String getString(Map<String, Object> map, TypedField<String> field) {
        return getString(map.get(field.code()));
    }

    public static String getString(Object obj) {
        return null == obj ? null : obj.toString();
    }

    public static List<String> getStrings(Collection<Long> longList) {
        if (CollectionUtils.isEmpty(longList)) {
            return Collections.emptyList();
        }

        return longList.stream().map(String::valueOf).collect(Collectors.toList());
    }

    public static String join(Collection<String> values, String separator) {
       // A null or empty collection gives "". Guava's Joiner throws on null elements.
       return CollectionUtils.isEmpty(values) ? "" : Joiner.on(separator).join(values);
    }

    /**
     * Passes a zero-based position along with each element, in iteration order.
     */
    public static <T> void forEach(Iterable<? extends T> elements, BiConsumer<Integer, ? super T> action) {
        Objects.requireNonNull(elements);
        Objects.requireNonNull(action);

        int index = 0;
        for (T element : elements) {
            action.accept(index++, element);
        }
    }


    /**
     * Throwing here also blocks creating an instance through reflection.
     */
    private CommonTools(){
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
