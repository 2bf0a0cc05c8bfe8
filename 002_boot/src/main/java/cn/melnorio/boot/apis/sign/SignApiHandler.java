package cn.melnorio.boot.apis.sign;

import org.springframework.core.Ordered;

public interface SignApiHandler extends Ordered {
    /**
     * 验签
     *
     * @param content requestBody
     * @return 业务参数
     */
    String sign(String content);

    /**
     * 认证
     *
     * @param token 认证Token
     * @return 通过
     */
    boolean token(String token);

    /**
     * 分组
     *
     * @return 注解分组
     */
    default Class<?> group() {
        // Handlers that don't override this belong to the Void.class group.
        return Void.class;
    }
}
