/*
 * Exposes the actuator endpoint "traffics" over every TrafficsPoint bean. A plain read lists each
 * point's id, warn interval and description. A read with a selector returns one point's JSON
 * trace. The point array is injected optionally, so the endpoint also answers when no points are
 * registered.
 */
package cn.melnorio.boot.metrics.endpoint;

import cn.melnorio.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.annotation.Selector;

@Endpoint(id = "traffics")
public class TrafficsEndpoint {

    /**
     * Stays null when the context has no TrafficsPoint bean; both read operations check for that.
     */
    @Autowired(required = false)
    private TrafficsPoint[] points;

    @ReadOperation
    public List<Map<String, Object>> traffics() {
        List<Map<String, Object>> list = new ArrayList<>();
        if (points == null) {
            // With no points the result is an empty list rather than null, so the response is
            // still a JSON array.
            return list;
        }

        for (TrafficsPoint point : points) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", point.getId());
            map.put("interval", point.warnInterval());
            map.put("desc", point.desc());
            list.add(map);
        }
        return list;
    }

    @ReadOperation
    public String trafficPoint(@Selector String pointKey) {
        if (points == null || points.length == 0) {
            // A null result from an actuator read operation is answered with 404; this holds for
            // both no points and an unknown key.
            return null;
        }
        // Exact id match, answered as the point's trace. If several points share an id, the first
        // one in array order wins.
        return Arrays.stream(points).filter(p -> StringUtils.equals(p.getId(), pointKey)).findFirst()
                .map(TrafficsPoint::trace).orElse(null);
    }

    public TrafficsPoint[] getPoints() {
        return points;
    }
}
