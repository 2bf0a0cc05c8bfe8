/*
 * Declares a step that receives SecurityPermission values keyed by string; extending Ordered gives
 * each implementation a sort position.
 */
package cn.melnorio.boot.autoconfigure.security.overrides;

import cn.melnorio.boot.autoconfigure.security.userdetails.SecurityPermission;

import java.util.Map;

import org.springframework.core.Ordered;

/**
 * 权限集合处理接口
 */
public interface PermissionLoadingHandler extends Ordered {

    void execute(Map<String, SecurityPermission> securityPermissionMap);

}
