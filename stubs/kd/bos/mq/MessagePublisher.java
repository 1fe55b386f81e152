// Stand-in for the host platform: publishes messages to one queue; MQFactory keeps what is published.
package kd.bos.mq;

public class MessagePublisher {
    private final String region;
    private final String queue;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    /** Publishes when the database transaction of the route commits; the stand-in has no open transaction. */
    public void publishInDbTranscation(String routeKey, Object message) {
        MQFactory.get().published().add(region + "/" + queue + ": " + standin.Json.text(message));
    }

    public void close() {
    }
}
