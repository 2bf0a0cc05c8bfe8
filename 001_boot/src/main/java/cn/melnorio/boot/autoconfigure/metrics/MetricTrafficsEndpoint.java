/*
 * Exposes every MetricTrafficsPoint bean through the actuator endpoint "traffics". A plain read
 * returns a summary list with one entry per point. A selector read returns one point's full trace
 * JSON. Points are injected optionally, so when none exist the list read answers an empty list and
 * the selector read answers null.
 */
package cn.melnorio.boot.autoconfigure.metrics;

import cn.melnorio.commons.lang.StringUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.annotation.Selector;

/**
 * 容量指标端点
 *
 */
@Endpoint(id = "traffics")
public class MetricTrafficsEndpoint {
    /**
     * With required = false the field stays null when no point beans exist; both read operations
     * check for that.
     */
    @Autowired(required = false)
    private MetricTrafficsPoint[] points;

    @ReadOperation
    public List<Map<String, Object>> traffics() {
        final List<Map<String, Object>> result = Lists.newArrayList();
        if (points == null || points.length == 0) {
            return result;
        }
        // Entries follow the injected array order. interval comes from warnInterval, which is
        // 300000 ms unless a point overrides it.
        for (MetricTrafficsPoint point : points) {
            final Map<String, Object> item = Maps.newHashMap();
            item.put("id", point.getId());
            item.put("interval", point.warnInterval());
            item.put("desc", point.desc());
            result.add(item);
        }
        return result;
    }

    /**
     * Matches on getId, which defaults to the implementing class name, and answers the point's
     * trace JSON. Returns null when nothing matches; on duplicate ids the first point wins.
     */
    @ReadOperation
    public String trafficPoint(@Selector String pointKey) {
        if (points != null && points.length > 0) {
            return Arrays.stream(points)
                    .filter(point -> StringUtils.equals(point.getId(), pointKey))
                    .findFirst()
                    .map(MetricTrafficsPoint::trace)
                    .orElse(null);
        }
        return null;
    }

    /**
     * Returns the injected array itself, which is null when no points are registered.
     */
    public MetricTrafficsPoint[] getPoints() {
        return points;
    }
}
