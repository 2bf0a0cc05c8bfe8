package cn.melnorio.boot.autoconfigure.webmvc;

import org.springframework.core.Ordered;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

/**
 * @ 描述：wjee-boot Web媒体拦截器/处理 接口定义
 */
public abstract class WebHandlerInterceptor extends HandlerInterceptorAdapter implements Ordered {

    /**
     * 拦截路径
     *
     * @return 返回AntPath挡板
     */
    protected abstract String[] getMapping();

}
