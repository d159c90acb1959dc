/*
 * Stand-in for the phone's audio player (a JSR-135 Player), handed out by the stand-in Manager. It keeps the
 * MMAPI states (UNREALIZED, REALIZED, PREFETCHED, STARTED, CLOSED), media time, duration and the
 * listener events, and offers a VolumeControl and a MetaDataControl. Java Sound decodes to 16-bit PCM
 * (mp3spi adds MP3) and a thread writes it to a SourceDataLine, paced by the wall clock: with no line at all
 * the player still keeps time, so the program runs without a sound card.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.microedition.media.control.MetaDataControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.microemu.MIDletBridge;

final class SoundPlayer implements Player {
    private static final String CONTROLS = "javax.microedition.media.control.";

    /** Microseconds of sound written ahead of the clock before the writer waits. */
    private static final long LEAD = 250000L;

    private static final Vector events = new Vector();

    private static Thread dispatcher;

    private final byte[] data;
    private String type;
    private int state = UNREALIZED;
    private final Vector listeners = new Vector();
    private AudioFormat format;
    private long duration = TIME_UNKNOWN;
    /** Media time while no part is playing. */
    private long time;
    private boolean atEnd;
    /** Held from prefetch to deallocate; null when Java Sound has no line. */
    private SourceDataLine line;
    /** The part being played, while STARTED. */
    private Part part;
    private Thread lastThread;
    private final Volume volume = new Volume();
    private final MetaData metaData = new MetaData();

    SoundPlayer(byte[] data, String type) {
        this.data = data;
        this.type = type;
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state != UNREALIZED) {
            return;
        }
        try {
            AudioFileFormat f = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
            AudioInputStream in = decode();
            format = in.getFormat();
            in.close();
            Map p = f.properties();
            boolean mpeg = p.containsKey("mp3.framerate.fps");
            if (f.getFrameLength() > 0 && f.getFormat().getFrameRate() > 0) {
                duration = (long) (f.getFrameLength() * 1000000.0 / f.getFormat().getFrameRate());
            } else if (mpeg) {
                duration = mpegLength();
            }
            metaData.read(p);
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state != REALIZED) {
            return;
        }
        try {
            line = AudioSystem.getSourceDataLine(format);
            line.open(format, (int) (format.getFrameRate() / 2) * format.getFrameSize());
        } catch (Exception e) {
            line = null; // no sound device: time is kept by the clock alone
        }
        state = PREFETCHED;
        MIDletBridge.addMediaPlayer(this); // the emulator closes it when the MIDlet ends
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (atEnd) {
            time = 0;
            atEnd = false;
        }
        play();
        state = STARTED;
        post(PlayerListener.STARTED, new Long(time));
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state != STARTED) {
            return;
        }
        halt();
        state = PREFETCHED;
        post(PlayerListener.STOPPED, new Long(time));
    }

    public synchronized void deallocate() {
        checkOpen();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            if (line != null) {
                line.close();
                line = null;
            }
            state = REALIZED;
            MIDletBridge.removeMediaPlayer(this);
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        if (part != null) {
            halt();
        }
        if (line != null) {
            line.close();
            line = null;
        }
        state = CLOSED;
        post(PlayerListener.CLOSED, null);
        MIDletBridge.removeMediaPlayer(this);
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkRealized();
        if (now < 0) {
            now = 0;
        }
        if (duration != TIME_UNKNOWN && now > duration) {
            now = duration;
        }
        atEnd = false;
        if (part != null) {
            halt();
            time = now;
            play();
        } else {
            time = now;
        }
        return now;
    }

    public synchronized long getMediaTime() {
        checkOpen();
        return part != null ? part.position() : time;
    }

    public int getState() {
        return state;
    }

    public synchronized long getDuration() {
        checkOpen();
        return duration;
    }

    /**
     * A player made with a null type gives null here, while a JSR-135 player reports the content
     * type of the media it plays.
     */
    public synchronized String getContentType() {
        checkRealized();
        return type;
    }

    /** Nothing calls it: every start plays the media once. */
    public void setLoopCount(int count) {
    }

    public synchronized void addPlayerListener(PlayerListener l) {
        checkOpen();
        if (l != null && !listeners.contains(l)) {
            listeners.addElement(l);
        }
    }

    public synchronized void removePlayerListener(PlayerListener l) {
        checkOpen();
        listeners.removeElement(l);
    }

    public Control[] getControls() {
        checkRealized();
        return new Control[] {volume, metaData};
    }

    /** Takes "VolumeControl" or "MetaDataControl", with or without the package. */
    public Control getControl(String name) {
        checkRealized();
        if (name.indexOf('.') < 0) {
            name = CONTROLS + name;
        }
        if (name.equals(CONTROLS + "VolumeControl")) {
            return volume;
        }
        return name.equals(CONTROLS + "MetaDataControl") ? metaData : null;
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    private void checkRealized() {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("unrealized");
        }
    }

    private AudioInputStream decode() throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
        AudioFormat f = in.getFormat();
        return AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), in);
    }

    /** MP3 length from the frame headers (no decoding), in microseconds. */
    private long mpegLength() throws Exception {
        Bitstream bs = new Bitstream(new ByteArrayInputStream(data));
        double ms = 0;
        for (Header h; (h = bs.readFrame()) != null; bs.closeFrame()) {
            ms += h.ms_per_frame();
        }
        bs.close();
        return (long) (ms * 1000);
    }

    /** Starts a part from the current media time (lock held). */
    private void play() {
        part = new Part(time, line, lastThread);
        lastThread = new Thread(part, "SoundPlayer");
        lastThread.setDaemon(true);
        lastThread.start();
    }

    /** Stops the part being played and keeps its position (lock held). */
    private void halt() {
        time = part.position();
        part = null;
        if (line != null) {
            line.stop();
            line.flush();
        }
        lastThread.interrupt();
    }

    /** Called by a part that played to its end. */
    private synchronized void ended(Part p) {
        if (part != p) {
            return;
        }
        time = p.position();
        post(PlayerListener.END_OF_MEDIA, new Long(time));
        part = null;
        if (line != null) {
            line.stop();
        }
        atEnd = true;
        state = PREFETCHED;
    }

    /** Events go out in order on one thread, outside the player's lock. */
    private void post(String event, Object data) {
        if (listeners.isEmpty()) {
            return;
        }
        Object[] e = {this, listeners.toArray(), event, data};
        synchronized (events) {
            events.addElement(e);
            if (dispatcher == null) {
                dispatcher = new Thread(new Runnable() {
                    public void run() {
                        while (true) {
                            Object[] ev;
                            synchronized (events) {
                                while (events.isEmpty()) {
                                    try {
                                        events.wait();
                                    } catch (InterruptedException x) {
                                    }
                                }
                                ev = (Object[]) events.elementAt(0);
                                events.removeElementAt(0);
                            }
                            Object[] ls = (Object[]) ev[1];
                            for (int i = 0; i < ls.length; i++) {
                                try {
                                    ((PlayerListener) ls[i]).playerUpdate((Player) ev[0], (String) ev[2], ev[3]);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        }
                    }
                }, "PlayerListener events");
                dispatcher.setDaemon(true);
                dispatcher.start();
            }
            events.notify();
        }
    }

    /** One stretch of playing, from a media time to the end or to halt(). */
    private final class Part implements Runnable {
        final long from;
        final SourceDataLine out;
        final Thread before;
        volatile long frames;
        volatile long began;

        Part(long from, SourceDataLine out, Thread before) {
            this.from = from;
            this.out = out;
            this.before = before;
        }

        long position() {
            long played = frames * 1000000L / (long) format.getFrameRate();
            long now = began == 0 ? 0 : (System.currentTimeMillis() - began) * 1000L;
            long t = from + Math.min(played, now);
            return duration != TIME_UNKNOWN && t > duration ? duration : t;
        }

        public void run() {
            AudioInputStream in = null;
            try {
                if (before != null) {
                    before.join();
                }
                in = decode();
                int size = format.getFrameSize();
                long skip = from * (long) format.getFrameRate() / 1000000L * size;
                byte[] buf = new byte[4096 - 4096 % size];
                for (int n; skip > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, skip))) > 0; skip -= n) {
                }
                if (out != null) {
                    out.flush();
                    out.start();
                }
                began = System.currentTimeMillis();
                for (int n; part == this && (n = in.read(buf)) > 0;) {
                    volume.scale(buf, n);
                    if (out != null) {
                        out.write(buf, 0, n);
                    }
                    frames += n / size;
                    long ahead = frames * 1000000L / (long) format.getFrameRate() - (System.currentTimeMillis() - began) * 1000L;
                    if (ahead > LEAD) {
                        Thread.sleep((ahead - LEAD / 2) / 1000L);
                    }
                }
                long rest = frames * 1000000L / (long) format.getFrameRate() - (System.currentTimeMillis() - began) * 1000L;
                if (rest > 0 && part == this) {
                    Thread.sleep(rest / 1000L); // let the last of it sound
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace(); // a broken stream ends the media where it broke
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e) {
                }
            }
            ended(this);
        }
    }

    private final class Volume implements VolumeControl {
        int level = 100;
        boolean muted;

        public int setLevel(int level) {
            level = Math.max(0, Math.min(100, level));
            if (level != this.level) {
                this.level = level;
                post(PlayerListener.VOLUME_CHANGED, this);
            }
            return level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            if (mute != muted) {
                muted = mute;
                post(PlayerListener.VOLUME_CHANGED, this);
            }
        }

        public boolean isMuted() {
            return muted;
        }

        /** Scales the 16-bit little-endian samples before they go to the line. */
        void scale(byte[] b, int n) {
            int f = muted ? 0 : level;
            for (int i = 0; f < 100 && i + 1 < n; i += 2) {
                int s = ((b[i] & 0xff) | (b[i + 1] << 8)) * f / 100;
                b[i] = (byte) s;
                b[i + 1] = (byte) (s >> 8);
            }
        }
    }

    private final class MetaData implements MetaDataControl {
        private final Vector keys = new Vector();
        private final Hashtable values = new Hashtable();

        /** Tags as Java Sound's file readers give them (mp3spi reads ID3). */
        void read(Map p) {
            put("title", p.get("title"));
            put("author", p.get("author"));
            put("album", p.get("album"));
            put("genre", p.get("mp3.id3tag.genre"));
        }

        private void put(String key, Object value) {
            if (value instanceof String && ((String) value).length() > 0) {
                keys.addElement(key);
                values.put(key, value);
            }
        }

        public String[] getKeys() {
            String[] k = new String[keys.size()];
            keys.copyInto(k);
            return k;
        }

        /**
         * A key that was never read gives null here, and a null key throws NullPointerException
         * from Hashtable; JSR-135 throws IllegalArgumentException for a null or unknown key.
         */
        public String getKeyValue(String key) {
            return (String) values.get(key);
        }
    }
}
