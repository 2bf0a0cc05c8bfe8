package cn.melnorio.boot.autoconfigure.properties;

import com.ulisesbocchio.jasyptspringboot.annotation.EnableEncryptableProperties;

import org.springframework.context.annotation.Configuration;

/**
 * 启用Properties加密
 */
@Configuration
@EnableEncryptableProperties
public class PropertiesConfiguration {


}
