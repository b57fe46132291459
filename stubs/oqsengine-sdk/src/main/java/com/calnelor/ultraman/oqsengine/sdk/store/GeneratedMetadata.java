/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.store;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.FieldType;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.impl.EntityField;
import com.calnelor.ultraman.oqsengine.sdk.store.repository.MetadataRepository;

import java.beans.Introspector;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * The fields, with their types, that the service's generated code gives its entity classes: each generated
 * entity (a MetadataConvertable; its class name is the entity code, a field's code its name with "_" before
 * each capital, in small letters) and each entity of a generated EntityMeta that has a code() (its TypedField
 * constants). A class takes the fields its parents lack.
 */
final class GeneratedMetadata {

    private static final String ENTITY = "com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable";

    private GeneratedMetadata() {
    }

    static void learn(MetadataRepository metadata) {
        Map<String, Map<String, FieldType>> found = new TreeMap<>();
        ClassPathScanningCandidateComponentProvider scan = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition definition) {
                return true;
            }
        };
        scan.addIncludeFilter((reader, factory) -> reader.getClassMetadata().getClassName().matches(".*\\.EntityMeta\\$\\w+")
                || Arrays.asList(reader.getClassMetadata().getInterfaceNames()).contains(ENTITY));
        for (BeanDefinition definition : scan.findCandidateComponents("com.calnelor")) {
            Class<?> type = ClassUtils.resolveClassName(definition.getBeanClassName(), GeneratedMetadata.class.getClassLoader());
            Method code = ReflectionUtils.findMethod(type, "code");
            boolean entity = !type.getName().contains("$");
            if (!entity && (code == null || !Modifier.isStatic(code.getModifiers()))) {
                continue;
            }
            Map<String, FieldType> fields = found.computeIfAbsent(entity ? Introspector.decapitalize(type.getSimpleName())
                    : (String) ReflectionUtils.invokeMethod(code, null), k -> new LinkedHashMap<>());
            for (Field f : type.getDeclaredFields()) {
                if (entity && !Modifier.isStatic(f.getModifiers())) {
                    fields.put(f.getName().replaceAll("([A-Z])", "_$1").toLowerCase(), FieldType.of(f.getType()));
                } else if (!entity && f.getType().getSimpleName().equals("TypedField")) {
                    Object typed = ReflectionUtils.getField(f, null);
                    fields.put((String) ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(f.getType(), "code"), typed),
                            FieldType.of((Class<?>) ReflectionUtils.invokeMethod(ReflectionUtils.findMethod(f.getType(), "type"), typed)));
                }
            }
        }
        found.keySet().stream().sorted(Comparator.comparingInt(c -> depth(metadata.loadByCode(c)))).forEach(c -> {
            IEntityClass entityClass = metadata.loadByCode(c);
            found.get(c).forEach((name, type) -> {
                if (!"id".equals(name) && !entityClass.field(name).isPresent()) {
                    entityClass.fields().add(new EntityField(IdGenerator.next(), name, type));
                }
            });
        });
    }

    private static int depth(IEntityClass entityClass) {
        return entityClass.extendEntityClass() == null ? 0 : 1 + depth(entityClass.extendEntityClass());
    }
}
