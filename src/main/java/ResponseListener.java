public interface ResponseListener {
    /**
     * Called with a result string and the SingerItem it belongs to.
     */
    public abstract void onResponse(String result, SingerItem singerItem);
}
