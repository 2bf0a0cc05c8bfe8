/*
 * Passes a logback event only when its level is at or above the configured level and its marker
 * matches the configured one. A null level rejects every event, and a configured marker named
 * "DEFAULT" accepts any marker.
 */
package cn.melnorio.boot.logging.kafka;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.AbstractMatcherFilter;
import ch.qos.logback.core.spi.FilterReply;

import cn.melnorio.commons.lang.StringUtils;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * 按日志级别与 Marker 过滤日志事件
 */
public class LogMarkerFilter extends AbstractMatcherFilter<ILoggingEvent> {
    private static final Marker MARKER_DEFAULT = MarkerFactory.getMarker("DEFAULT");
    private Marker marker;
    private Level level;

    @Override
    public FilterReply decide(final ILoggingEvent event) {
        if (level == null || !event.getLevel().isGreaterOrEqual(level)) {
            return FilterReply.DENY;
        }
        // Markers are compared by reference. MarkerFactory returns one instance per name, so a
        // marker set by name matches events tagged with that same name.
        if (marker != MARKER_DEFAULT && marker != event.getMarker()) {
            return FilterReply.DENY;
        }
        return FilterReply.ACCEPT;
    }

    public void setMarker(final String markerName) {
        if (StringUtils.isNotBlank(markerName)) {
            this.marker = MarkerFactory.getMarker(markerName);
        }
    }

    public Marker getMarker() {
        return marker;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(final Level level) {
        this.level = level;
    }
}
