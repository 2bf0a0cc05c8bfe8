/*
 * Callback that adjusts the Hazelcast Config during HazelCastConfigBuilder.build.
 */
package cn.melnorio.boot.autoconfigure.cache.hazelcast;

import com.hazelcast.config.Config;

public interface HazelCastConfigCustomizer {
    void customize(Config hazelcastConfig);
}
