import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The menu frame is cut from scaled pixel arrays: each must hold exactly dstW * dstH pixels. */
public class ImageDrawerTest {
    @Test
    public void scaleGivesDestinationSize() {
        int[] src = {1, 2, 3, 4, 5, 6}; // 3 x 2
        int[] up = ImageDrawer.scale(src, 3, 2, 7, 5);
        assertEquals(35, up.length);
        assertEquals(1, up[0]);
        assertEquals(6, up[34]);
        assertEquals(2, ImageDrawer.scale(src, 3, 2, 2, 1).length);
    }
}
