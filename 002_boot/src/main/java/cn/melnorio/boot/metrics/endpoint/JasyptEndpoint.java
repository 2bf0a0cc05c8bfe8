/*
 * Exposes a read-only actuator endpoint with id "encodings". It takes the selector path segment as
 * plain text and returns it, wrapped in R, encrypted by the optional Jasypt StringEncryptor.
 */
package cn.melnorio.boot.metrics.endpoint;

import cn.melnorio.boot.web.R;
import cn.melnorio.commons.enums.ApiStatusEnum;
import cn.melnorio.commons.lang.StringUtils;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.annotation.Selector;

/**
 * 自定义metrics 中的Endpoint 示例
 *
 */
@Endpoint(id = "encodings")
public class JasyptEndpoint {

    @Autowired(required = false)
    private StringEncryptor stringEncryptor;

    @ReadOperation
    public R<String> encode(@Selector String value) {
        // Blank or missing input is refused with the 403 status before any encryption is tried.
        if (StringUtils.isAnyBlank(value)) {
            return R.fail(ApiStatusEnum.FAILURE_403);
        }
        // The encryptor bean is optional, so without one the call fails with the generic failure
        // status.
        if (stringEncryptor == null) {
            return R.fail(ApiStatusEnum.FAILURE);
        }
        String textValue = stringEncryptor.encrypt(value);
        return R.ok(textValue);
    }

    public StringEncryptor getStringEncryptor() {
        return stringEncryptor;
    }
}
