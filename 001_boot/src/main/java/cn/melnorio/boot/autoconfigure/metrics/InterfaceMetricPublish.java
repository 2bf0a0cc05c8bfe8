package cn.melnorio.boot.autoconfigure.metrics;

/**
 * 接口度量数据发布服务接口
 *
 */
public interface InterfaceMetricPublish {

    /**
     * 接口度量
     *
     * @param metricsMessage
     */
    void publish(InterfaceMetricsMessage metricsMessage);
}
