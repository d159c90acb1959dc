import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Touches on the soft-key icons act as the soft keys; a touch before the skin is loaded does nothing. */
public class TouchTest {
    @Test
    public void softKeyIconsAnswerTouches() throws Exception {
        Phone.clearCards();
        Phone.start();
        Object canvas = Phone.get("KuGouPlayer", "canvas");
        Phone.touch(10, (Integer) Phone.call(canvas, "getHeight") - 10); // on the splash
        assertEquals(1, Phone.get(canvas, "screen"));
        Phone.unlock();
        Phone.waitForPlayerScreen(30000);
        Phone.key(-5); // keys still work: closes the scan box
        assertTrue(((java.util.Vector<?>) Phone.get(Phone.get("AppConfig", "dialogQueue"), "items")).isEmpty());

        int[] at = (int[]) Phone.get("SkinLoader", "bottombarMenuiconValues");
        Object[] icons = (Object[]) Phone.get("SkinLoader", "menuIcons");
        int left = (Integer) Phone.call(icons[0], "getWidth");
        int right = (Integer) Phone.call(icons[6], "getWidth");
        int y = at[1] + (Integer) Phone.call(icons[0], "getHeight") / 2;
        Object menu = Phone.get("AppConfig", "popupMenu");
        Phone.touch(at[0] + left / 2, y);
        assertTrue("the left icon opens the popup menu", (Boolean) Phone.get(menu, "active"));
        Phone.touch((Integer) Phone.call(canvas, "getWidth") - at[0] - right / 2, y);
        assertFalse("the right icon closes it", (Boolean) Phone.get(menu, "active"));
    }
}
