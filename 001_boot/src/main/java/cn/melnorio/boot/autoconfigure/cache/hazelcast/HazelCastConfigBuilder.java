/*
 * Creates a fresh Config named wjee-hazelcast-instance, then hands it to each customizer bean in
 * list order, so a customizer may still change the name.
 */
package cn.melnorio.boot.autoconfigure.cache.hazelcast;

import com.hazelcast.config.Config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;

/**
 * @Description: 构建 Hazelcast Config 并应用所有自定义配置
 **/
public class HazelCastConfigBuilder {

    public static Config build(ObjectProvider<List<HazelCastConfigCustomizer>> customizerProviders) {
        Config config = new Config();
        config.setInstanceName("wjee-hazelcast-instance");
        // Without customizer beans an empty list is used.
        customizerProviders.getIfAvailable(ArrayList::new).forEach(customizer -> customizer.customize(config));
        return config;
    }
}
