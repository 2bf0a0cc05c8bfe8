/*
 * Holds the settings bound from the wjee.logging prefix: service identity fields, plus three
 * nested sections for detailed HTTP I/O logging, standard output and Kafka output. The constructor
 * fills each section with its defaults, so reading a section needs no null check unless
 * configuration sets it to null.
 */
package cn.melnorio.boot.logging;

import cn.melnorio.commons.enums.HttpHeaderEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "wjee.logging")
@Data
public class LoggingProperties {
    /**
     * 服务名
     */
    private String svName;

    /**
     * 该服务所属业务组
     */
    private String bizGroup;

    /**
     * 环境设置
     */
    private String env;

    /**
     * 输出HTTP请求、响应内容详细日志 [AOP]
     */
    private IoLogConfig ioLog;

    /**
     * 输出标准日志
     */
    private StdLogConfig stdLog;

    /**
     * 将指定输出日志，输出配置kafka
     */
    private KafkaLog kafka;

    /**
     * Without these, a section would be created only when its keys appear, and getIoLog could
     * return null to the filter.
     */
    public LoggingProperties() {
        this.ioLog = new IoLogConfig();
        this.stdLog = new StdLogConfig();
        this.kafka = new KafkaLog();
    }

    /**
     * The default header blacklist holds the authorization header code, cookie and token, and the
     * default security fields are password and repassword. Header output is off by default. The
     * Arrays.asList defaults are fixed-size, so adding to them in place throws; configured lists
     * replace them instead.
     */
    @Getter
    @Setter
    public static class IoLogConfig {
        /**
         * 是否启用IO详细日志
         */
        private boolean enabled = true;

        /**
         * 白名单设置
         */
        private List<String> whiteUriList = new ArrayList<>();

        /**
         * 黑名单设置
         */
        private List<String> blackUriList = new ArrayList<>();

        /**
         * 是否支持输出header
         */
        private boolean enableHeaders = false;

        /**
         * header黑名单
         */
        private List<String> blackHeaders = Arrays.asList(HttpHeaderEnum.AUTHORIZATION.getCode(), "cookie", "token");

        /**
         * header白名单
         */
        private List<String> whiteHeaders = new ArrayList<>();

        /**
         * 安全字段
         */
        private List<String> securityFields = Arrays.asList("password", "repassword");
    }

    /**
     * Standard output is off unless the enabled flag is set to true.
     */
    @Getter
    @Setter
    public static class StdLogConfig {
        /**
         * 是否启用标准输出
         */
        private boolean enabled = false;
    }

    /**
     * Kafka output is off by default. Logs go to the topic logs and I/O logs to api_logs, with an
     * empty log key.
     */
    @Data
    public static class KafkaLog {
        /**
         * 是否启用kafka输出
         */
        private boolean enabled = false;

        /**
         * 配置连接地址，多个用逗号隔开
         */
        private String bootstrapServers;

        /**
         * 输出logs日志，到指定的topic（非IO请求日志）
         */
        private String logsTopic = "logs";

        /**
         * 输出IO请求日志，到指定的topic
         */
        private String ioLogsTopic = "api_logs";

        /**
         * 输出日志key，默认为空
         */
        private String logKey = "";
    }

}
