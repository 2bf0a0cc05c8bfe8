/*
 * Supplies the properties for Spring Boot tests. Properties declared by the test are used
 * unchanged. Only when there are none, each WJeeBoot.DEFAULTS entry becomes a "key=value" string.
 * The two sources are never merged.
 */
package cn.melnorio.boot.test;

import cn.melnorio.boot.WJeeBoot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.springframework.boot.test.context.SpringBootTestContextBootstrapper;

/**
 * SpringBoot test startup
 *
 */
public class WJeeSpringBootTestContextBootstrapper extends SpringBootTestContextBootstrapper {

    @Override
    protected String[] getProperties(Class<?> testClass) {
        List<String> resultList = new ArrayList<>();
        String[] superPropertiesArray = super.getProperties(testClass);
        if (superPropertiesArray != null && superPropertiesArray.length > 0) {
            resultList.addAll(Arrays.asList(superPropertiesArray));
        } else {
            // An entry with key a and value b yields "a=b"; the order follows Properties
            // iteration.
            Properties properties = WJeeBoot.DEFAULTS;
            for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                resultList.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        return resultList.toArray(new String[0]);
    }

}
