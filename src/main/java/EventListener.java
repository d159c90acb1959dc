/**
 * Callback that receives the AlertBox whose state changed, together with the key code.
 */
public interface EventListener {
    void onStateChanged(AlertBox box, int keyCode);
}
