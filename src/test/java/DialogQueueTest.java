import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Up and down scroll the dialog shown, the front one of the queue. */
public class DialogQueueTest {
    @Test
    public void scrollKeysMoveTheFrontDialog() throws Exception {
        DialogQueue queue = new DialogQueue(null);
        AlertDialog front = new AlertDialog("t", "a b c", null, null, 0);
        Vector<String> lines = new Vector<String>();
        lines.add("a");
        lines.add("b");
        lines.add("c");
        Phone.set(front, "lines", lines); // as its first paint wraps it
        queue.addItem(front);
        queue.addItem(new AlertDialog("t", "waiting", null, null, 0));
        queue.handleKey(-2);
        queue.handleKey(-2);
        queue.handleKey(-1);
        assertEquals(1, Phone.get(front, "firstLine"));
    }
}
