/*
 * Exposes an actuator read operation that encrypts the value given in the path with the Jasypt
 * StringEncryptor. It returns the result in a standard response map with a code, a message and the
 * ciphertext as data.
 */
package cn.melnorio.boot.autoconfigure.properties;

import cn.melnorio.boot.support.BaseController;
import cn.melnorio.commons.constants.enums.ApiStatusEnum;
import cn.melnorio.commons.lang.StringUtils;

import java.util.Map;

import org.jasypt.encryption.StringEncryptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.annotation.Selector;

/**
 * 对敏感信息进行加密
 */
@Endpoint(id = "propertiesEncode")
public class PropertiesEncodeEndpoint {

    /**
     * Injection is optional, so the field stays null when no encryptor bean exists.
     */
    @Autowired(required = false)
    private StringEncryptor stringEncryptor;

    @ReadOperation
    public Map<String, Object> encode(@Selector String value) {
        // A blank value gets the 403 code and warning message back, and the encryptor is never
        // called.
        if (StringUtils.isAnyBlank(value)) {
            return BaseController.buildResponseMap(ApiStatusEnum.FAILURE_403.getCode(), ApiStatusEnum.FAILURE_403
                    .getWarnMsg(), null);
        }

        // This step needs an encryptor bean to be present.
        String encryptedValue = stringEncryptor.encrypt(value);
        return BaseController.buildResponseMap(ApiStatusEnum.SUCCESS.getCode(), "success", encryptedValue);
    }

    public StringEncryptor getStringEncryptor() {
        return stringEncryptor;
    }
}
