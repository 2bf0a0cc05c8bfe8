/*
 * Describes one capacity measurement. Implementations supply the description, current value,
 * limit, whether to warn and the warning text. Defaults supply a warning interval, an id and a
 * trace that gathers every value into one JSON string for MetricTrafficsEndpoint.
 */
package cn.melnorio.boot.autoconfigure.metrics;

import cn.melnorio.boot.commons.string.JacksonUtils;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 容量指标
 *
 */
public interface MetricTrafficsPoint {
    /**
     * 采点的描述信息
     *
     * @return
     */
    String desc();

    /**
     * 当前值
     *
     * @return
     */
    String current();

    /**
     * 值限制
     *
     * @return
     */
    String limit();

    /**
     * 是否需要预警
     *
     * @return
     */
    boolean shouldWarn();

    /**
     * 告警信息
     *
     * @return
     */
    String warnMsg();

    /**
     * 预警时间间隔
     *
     * @return
     */
    default long warnInterval() {
        // 5 × 60 × 1000 = 300000 milliseconds, which is five minutes.
        return 5L * 60L * 1000L;
    }

    /**
     * 采点ID
     *
     * @return
     */
    default String getId() {
        // Uses the runtime class name, so two instances of one class share an id and the endpoint
        // selector finds only the first.
        return this.getClass().getName();
    }

    /**
     * 采点信息
     *
     * @return
     */
    default String trace() {
        // Every call recomputes current, shouldWarn and the other values. Because the map is a
        // HashMap, the JSON key order is not fixed.
        final Map<String, Object> traceMap = Maps.newHashMap();
        traceMap.put("id", getId());
        traceMap.put("desc", desc());
        traceMap.put("current", current());
        traceMap.put("limit", limit());
        traceMap.put("shouldWarn", shouldWarn());
        traceMap.put("warnMsg", warnMsg());
        traceMap.put("warnInterval", warnInterval());
        return JacksonUtils.toJson(traceMap);
    }
}
