/*
 * Collects permissions declared through annotations at startup and passes them to registered
 * handlers. It runs after injection, only when scanning is enabled and at least one
 * PermissionLoadingHandler exists. It finds classes carrying ManagedPermissionCategory under the
 * base class's config locations. It turns each class into a category node whose children come from
 * ManagedPermission and ManagedPermissions on the class and on its public methods. Categories are
 * merged by code, and the resulting map goes to every handler in array order.
 */
package cn.melnorio.boot.autoconfigure.security.config;

import cn.melnorio.boot.autoconfigure.WJeeProperties;
import cn.melnorio.boot.autoconfigure.annotation.ManagedPermission;
import cn.melnorio.boot.autoconfigure.annotation.ManagedPermissionCategory;
import cn.melnorio.boot.autoconfigure.annotation.ManagedPermissions;
import cn.melnorio.boot.autoconfigure.security.overrides.DefaultPermissionLoadingHandler;
import cn.melnorio.boot.autoconfigure.security.overrides.PermissionLoadingHandler;
import cn.melnorio.boot.autoconfigure.security.userdetails.SecurityPermission;
import cn.melnorio.boot.autoconfigure.webmvc.AbstractBeanFactory;
import cn.melnorio.boot.autoconfigure.webmvc.SpringContextTemplate;
import cn.melnorio.boot.commons.reflect.ReflectUtils;
import cn.melnorio.boot.commons.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Active only when a DataSource class is on the classpath and wjee.security.basic.scan-permission
 * is "true".
 */
@Configuration
@ConditionalOnClass(DataSource.class)
@ConditionalOnProperty(prefix = "wjee.security.basic", name = "scan-permission", havingValue = "true")
public class PermissionLoadingConfiguration extends AbstractBeanFactory implements InitializingBean {

    /**
     * Not required, so this stays null when no handler beans exist, which afterPropertiesSet
     * checks before doing any work.
     */
    @Autowired(required = false)
    private PermissionLoadingHandler[] handlers;

    @Autowired
    private WJeeProperties wJeeProperties;

    /**
     * Registered only when with-default-permission-handler is "true".
     */
    @Bean
    @ConditionalOnProperty(prefix = "wjee.security.basic", name = "with-default-permission-handler", havingValue = "true")
    public PermissionLoadingHandler defaultPermissionLoadingHandler() {
        return new DefaultPermissionLoadingHandler();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (handlers == null || handlers.length == 0) {
            return;
        }
        // Checks again the same flag the class-level condition tests, reading it from the bound
        // properties.
        if (!wJeeProperties.getSecurity().getBasic().isScanPermission()) {
            return;
        }

        String[] configLocation = getConfigLocation();
        Class<ManagedPermissionCategory> categoryAnnotationClz = ManagedPermissionCategory.class;
        Set<Class<?>> scanClzSet = SpringContextTemplate.findAllClasses(configLocation, categoryAnnotationClz);
        if (CollectionUtils.isEmpty(scanClzSet)) {
            return;
        }

        Map<String, SecurityPermission> securityPermissionMap = new HashMap<>();
        for (Class<?> clz : scanClzSet) {
            // Only classes that carry the category annotation directly are parsed, whatever
            // findAllClasses returns.
            if (!clz.isAnnotationPresent(categoryAnnotationClz)) {
                continue;
            }
            SecurityPermission securityPermission = parseClz(clz);
            String securityPermissionCode = securityPermission.getCode();
            // When two classes share a category code, the first one's name and description are
            // kept and the later one only adds its children. For example, two classes with code
            // "sys" give one "sys" node holding both classes' permissions.
            if (!securityPermissionMap.containsKey(securityPermissionCode)) {
                securityPermissionMap.put(securityPermissionCode, securityPermission);
            } else {
                securityPermissionMap.get(securityPermissionCode).addChildren(securityPermission.getChildren());
            }
        }
        // Every handler gets the same mutable map, so a change made by one handler is seen by the
        // handlers after it.
        Arrays.asList(handlers).stream().forEach(handler -> handler.execute(securityPermissionMap));
    }

    private SecurityPermission parseClz(Class<?> clz) {
        ManagedPermissionCategory categoryAnnotation = clz.getAnnotation(ManagedPermissionCategory.class);
        SecurityPermission categoryNode = new SecurityPermission();
        categoryNode.setCode(categoryAnnotation.code());
        categoryNode.setName(categoryAnnotation.name());
        categoryNode.setDesc(categoryAnnotation.desc());
        // A set, so duplicates collapse only as far as SecurityPermission's equals and hashCode
        // allow; the order of the children is unspecified.
        Set<SecurityPermission> children = new HashSet<SecurityPermission>();
        if (clz.isAnnotationPresent(ManagedPermissions.class)) {
            treatManagedPermissions(children, clz.getAnnotation(ManagedPermissions.class));
        }
        if (clz.isAnnotationPresent(ManagedPermission.class)) {
            children.add(managedPermission2SecurityPermission(clz.getAnnotation(ManagedPermission.class)));
        }
        // 多个相同Method根节点去重

        Arrays.asList(clz.getMethods()).stream().forEach(m -> {
            // getMethods() returns only public methods, including inherited ones, so annotations
            // on non-public methods are not collected.
            if (ReflectUtils.isAnyAnnotationPresent(m, ManagedPermissions.class)) {
                treatManagedPermissions(children, m.getAnnotation(ManagedPermissions.class));
            }
            if (ReflectUtils.isAnyAnnotationPresent(m, ManagedPermission.class)) {
                children.add(managedPermission2SecurityPermission(m.getAnnotation(ManagedPermission.class)));
            }
        });
        // Wraps the set in a list for addChildren, so the children's order follows HashSet
        // iteration.
        categoryNode.addChildren(new ArrayList<>(children));
        return categoryNode;
    }

    /**
     * Expands a ManagedPermissions container into one child node per contained ManagedPermission.
     */
    private void treatManagedPermissions(Set<SecurityPermission> children, ManagedPermissions managedPermissions) {
        ManagedPermission[] managedPermissionArray = managedPermissions.value();
        Arrays.asList(managedPermissionArray).stream().forEach(item -> children.add(managedPermission2SecurityPermission(item)));
    }

    /**
     * Copies code, name and description into a new leaf node that has no children of its own.
     */
    private SecurityPermission managedPermission2SecurityPermission(ManagedPermission managedPermission) {
        SecurityPermission permissionNode = new SecurityPermission();
        permissionNode.setCode(managedPermission.code());
        permissionNode.setName(managedPermission.name());
        permissionNode.setDesc(managedPermission.desc());
        return permissionNode;
    }

}
