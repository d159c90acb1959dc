public interface ResponseListener {
    /**
     * Called with a command string and the SingerItem it belongs to.
     */
    public abstract void onResponse(String command, SingerItem item);
}
