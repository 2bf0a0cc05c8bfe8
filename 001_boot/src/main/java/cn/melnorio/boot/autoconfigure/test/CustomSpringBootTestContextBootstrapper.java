/*
 * Spring Boot test bootstrapper that supplies the inline test properties. When the test class
 * declares its own properties, those are used. Otherwise every entry of WJeeBoot.PROPERTIES is
 * converted to a key=value string.
 */
package cn.melnorio.boot.autoconfigure.test;

import cn.melnorio.boot.WJeeBoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.boot.test.context.SpringBootTestContextBootstrapper;

/**
 * 自动读取测试配置文件,并没有预注入<code>properties</code>单元测试需使用<code>@SpringBootTest(properties = {})</code>
 * 测试时不能使用<code>@SpringBootTest(properties = {})</code>将会覆盖此类读取出来的属性
 *
 */
public class CustomSpringBootTestContextBootstrapper extends SpringBootTestContextBootstrapper {

    @Override
    protected String[] getProperties(Class<?> testClass) {
        List<String> resultList = new ArrayList<>();
        String[] superPropertiesArray = super.getProperties(testClass);
        // The two sources are never merged: declaring any property on the test drops the whole
        // WJeeBoot.PROPERTIES set. For example, an entry server.port with value 0 becomes
        // "server.port=0".
        if (superPropertiesArray != null && superPropertiesArray.length > 0) {
            resultList.addAll(Arrays.asList(superPropertiesArray));
        } else {
            Properties properties = WJeeBoot.PROPERTIES;
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                resultList.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        return resultList.toArray(new String[0]);
    }
}
