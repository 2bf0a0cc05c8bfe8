package cn.melnorio.boot.cache;

import cn.melnorio.boot.autoconfigure.cache.hazelcast.HazelCastConfigCustomizer;

import com.hazelcast.config.Config;

/** Keeps the embedded Hazelcast member of a test application on 127.0.0.1, in its own cluster. */
public class LocalHazelcastMember implements HazelCastConfigCustomizer {
    @Override
    public void customize(Config config) {
        config.setClusterName("wjee-test");
        config.getNetworkConfig().getJoin().getAutoDetectionConfig().setEnabled(false);
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);
        config.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
    }
}
