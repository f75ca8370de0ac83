// Stand-in for the Flutter event channel's stream handler: setCallback on listen, onCancel on cancel.
package stream;

public interface EventStreamHandler {
    void setCallback(Object arguments, BatchCallback sink);

    void onCancel();
}
