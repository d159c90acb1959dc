/*
 * Stand-in for JSR-135's javax.microedition.media.control.MetaDataControl (the emulator has none).
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MetaDataControl extends Control {
    String[] getKeys();

    String getKeyValue(String key);
}
