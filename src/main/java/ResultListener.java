/**
 * Callback that receives a command string and the menu item it belongs to.
 */
public interface ResultListener {
    void onResponse(String command, MenuItem item);
}
