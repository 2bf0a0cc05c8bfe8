/*
 * Supplies a permission loading handler whose execute leaves the given map unchanged and whose
 * order sorts ahead of, or level with, any other Ordered value.
 */
package cn.melnorio.boot.autoconfigure.security.overrides;

import cn.melnorio.boot.autoconfigure.security.userdetails.SecurityPermission;

import java.util.Map;

/**
 * 鉴权信息加载默认处理器
 */
public class DefaultPermissionLoadingHandler implements PermissionLoadingHandler {

    @Override
    public void execute(Map<String, SecurityPermission> securityPermissionMap) {
    }

    @Override
    public int getOrder() {
        return Integer.MIN_VALUE;
    }
}
