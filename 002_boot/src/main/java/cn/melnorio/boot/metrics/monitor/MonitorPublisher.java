package cn.melnorio.boot.metrics.monitor;

/**
 * Monitor publisher
 * <ul>
 *     <li>implement this interface to publish monitor message.</li>
 *     <li>put your publisher into spring ioc,it will run automatically.</li>
 * </ul>
 */
public interface MonitorPublisher {

    void publish(MonitorMessage monitorMessage);
}
