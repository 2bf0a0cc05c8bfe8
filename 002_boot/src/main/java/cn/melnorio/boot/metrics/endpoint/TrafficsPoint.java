/*
 * Defines one traffic check point. Implementors report a description, current and limit values,
 * whether to warn, and the warning text. Default methods add an id, a warn interval, and a JSON
 * trace that combines all of these.
 */
package cn.melnorio.boot.metrics.endpoint;

import cn.melnorio.commons.extra.lang.JacksonUtils;

import java.util.HashMap;
import java.util.Map;

public interface TrafficsPoint {

    String desc();

    String current();

    String limit();

    boolean shouldWarn();

    String warnMsg();

    default long warnInterval() {
        // 5 * 60 * 1000 = 300000 ms, five minutes, computed as an int and widened to long.
        return 5 * 60 * 1000;
    }

    default String getId() {
        // Two instances of the same class get the same default id.
        return getClass().getName();
    }

    /**
     * Calls each reporting method once, so the JSON reflects values at the moment the trace is
     * built.
     */
    default String trace() {
        Map<String, Object> traceMap = new HashMap<>();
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
