package cn.melnorio.boot.autoconfigure.security.overrides;

import org.springframework.security.core.userdetails.UserDetailsService;

/**
 * 用户和授权接口
 */
public interface ProviderUserDetailsService extends UserDetailsService {


}
