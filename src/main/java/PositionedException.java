/**
 * Builds an exception message from up to three parts: the message followed by a space, the parser
 * position in the form "(position:...) ", and "caused by: " plus the cause. Any part whose source
 * is null is left out. printStackTrace prints that message and the cause's own trace while holding
 * the lock on System.err.
 */
public final class PositionedException
extends Exception {
    private Throwable cause;

    public PositionedException(String message, org.xmlpull.v1.XmlPullParser xmlr, Throwable cause) {
        super(new StringBuffer().append(message == null ? "" : new StringBuffer().append(message).append(" ").toString()).append(xmlr == null ? "" : new StringBuffer().append("(position:").append(xmlr.getPositionDescription()).append(") ").toString()).append(cause == null ? "" : new StringBuffer().append("caused by: ").append(cause).toString()).toString());
        this.cause = cause;
    }

    public final void printStackTrace() {
        if (null == this.cause) {
            super.printStackTrace();
            return;
        }
        synchronized (System.err) {
            System.err.println(new StringBuffer().append(super.getMessage()).append("; nested exception is:").toString());
            this.cause.printStackTrace();
        }
    }
}
