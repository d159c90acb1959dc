/**
 * Callback for state changes on an alert box.
 */
public interface EventListener {
    void onStateChanged(AlertBox arg0, int arg1);
}
