/*
 * Builds a batch listener container factory under a fixed bean name. It starts from the consumer
 * properties bound by Spring Boot and turns auto-commit off, so offsets move only when a listener
 * acknowledges. Listeners opt in by naming KAFKA_BATCH_CONTAINER_FACTORY as their container
 * factory. The bean is skipped when another bean already has that name.
 */
package cn.melnorio.boot.message;

import java.util.Map;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.ContainerProperties;

/**
 * 自定义Kafka配置
 */
@Configuration
@EnableAutoConfiguration
@EnableConfigurationProperties(KafkaProperties.class)
@ConditionalOnClass(ConcurrentKafkaListenerContainerFactory.class)
public class KafkaConfiguration {

    public static final String KAFKA_BATCH_CONTAINER_FACTORY = "kafkaBatchContainerFactory";

    /**
     * 自定义批处理消息监听容器
     *
     * @param properties spring-kafka properties
     * @return kafka listener container factory
     */
    @Bean(KAFKA_BATCH_CONTAINER_FACTORY)
    @ConditionalOnMissingBean(name = KAFKA_BATCH_CONTAINER_FACTORY)
    public ConcurrentKafkaListenerContainerFactory<?, ?> kafkaBatchContainerFactory(KafkaProperties properties) {
        ConcurrentKafkaListenerContainerFactory<?, ?> container = new ConcurrentKafkaListenerContainerFactory<>();
        // The map holds the bound spring.kafka consumer settings; the put below overrides any
        // enable.auto.commit value configured there.
        Map<String, Object> consumerProperties = properties.buildConsumerProperties();
        // 屏蔽autoCommitOffset
        consumerProperties.put("enable.auto.commit", false);
        // Every consumer this factory creates receives the modified map, auto-commit off included.
        container.setConsumerFactory(new DefaultKafkaConsumerFactory<>(consumerProperties));

        // 监听的Topic不存在时,消费者启动失败
        container.setMissingTopicsFatal(true);
        // 线程池数量
        container.setConcurrency(2);
        // 批量处理
        container.setBatchListener(true);
        // 拉取超时
        container.getContainerProperties().setPollTimeout(5000L);
        // ACK为手动立即提交,区别于kafka原生的自动提交
        container.getContainerProperties().setAckMode(ContainerProperties.AckMode.MANUAL_IMMEDIATE);

        // Listeners using this factory receive a List of records per poll. With MANUAL_IMMEDIATE,
        // offsets are committed when the listener calls acknowledge, not on a timer.
        return container;
    }
}
