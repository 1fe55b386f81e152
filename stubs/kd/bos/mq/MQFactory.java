// Stand-in for the host platform: the message queue; publishers of any queue, and the messages published, in order.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final List<String> published = new ArrayList<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(region, queue);
    }

    /** "region/queue: message" of each message published. */
    public List<String> published() {
        return published;
    }
}
