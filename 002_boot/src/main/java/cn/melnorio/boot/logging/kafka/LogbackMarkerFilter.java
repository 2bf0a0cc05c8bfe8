/*
 * Logback filter that accepts an event only when a threshold level is set and the event is at or
 * above it. The configured marker must also be the DEFAULT marker or the same instance as the
 * event's marker; anything else is denied.
 */
package cn.melnorio.boot.logging.kafka;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.AbstractMatcherFilter;
import ch.qos.logback.core.spi.FilterReply;

import cn.melnorio.commons.lang.StringUtils;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class LogbackMarkerFilter extends AbstractMatcherFilter<ILoggingEvent> {

    private static final Marker MARKER_DEFAULT = MarkerFactory.getMarker("DEFAULT");
    private Marker marker;
    private Level level;

    @Override
    public FilterReply decide(ILoggingEvent event) {
        // Markers are compared by reference; if no marker was set and the event carries none, null
        // equals null and the event is accepted.
        if (level != null && event.getLevel().isGreaterOrEqual(level)) {
            if (marker == MARKER_DEFAULT || marker == event.getMarker()) {
                return FilterReply.ACCEPT;
            } else {
                return FilterReply.DENY;
            }
        } else {
            return FilterReply.DENY;
        }
    }

    public void setMarker(String markerName) {
        // Blank names are ignored, leaving any earlier marker in place.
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
