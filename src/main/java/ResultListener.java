/**
 * Callback that receives a result string and the menu item it belongs to.
 */
public interface ResultListener {
    void onResult(String arg0, MenuItem arg1);
}
