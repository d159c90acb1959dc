/*
 * Fetches lyrics for one track and saves them as a .krc or .lrc file, working only on the owner's
 * worker thread. run builds a search query from the track's tags or name and arms a 30-second
 * timer on owner.timer. For most kinds it first sends a signed info request, then asks the owner's
 * fetcher for the lyrics and writes the returned data to disk. Shared AppConfig flags steer and
 * report the process: keepRunning, isPlaying, soundEnabled, lyricsPending and isScanning.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;

final class LyricFetchTask implements Runnable {

    private final NowPlaying owner;
    /**
     * Kinds 0 and 2 prefer .krc, and kind 2 alone gets an .lrc retry that skips the info request.
     */
    private final int kind;
    private final FileEntry track;
    /**
     * Mode 0 stops the lookup when keepRunning is cleared, and mode 2 suppresses the final
     * saved-path status.
     */
    private final int mode;
    /**
     * Passed unchanged to the fetcher's fetch call together with the query.
     */
    private final long duration;

    LyricFetchTask(NowPlaying owner, int kind, FileEntry track, int mode, long duration) {
        this.owner = owner;
        this.kind = kind;
        this.track = track;
        this.mode = mode;
        this.duration = duration;
    }

    public final void run() {
        // This is set before the thread check, so a call from any thread other than the worker
        // leaves lyricsPending true.
        AppConfig.lyricsPending = true;
        AppConfig.historyCount = 0;
        Thread thread;
        // Only the owner's current worker thread does the work, and it holds that thread object's
        // monitor for the whole lookup.
        if ((thread = Thread.currentThread()) == owner.workerThread) {
            synchronized (owner.workerThread) {
                boolean preferKrc = false;
                // Kinds 0 and 2 try .krc first; any other kind asks for .lrc only.
                if (kind == 0 || kind == 2) {
                    preferKrc = true;
                }
                String path;
                // In kind 2 a failed .krc lookup is retried once as .lrc
                while (true) {
                    path = AppUtils
                            .replaceFileExtension(track.getPath(), preferKrc ? "krc" : "lrc");
                    // targetPath is the preferred save location, derived from path and
                    // currentRoot; path itself is the fallback.
                    String targetPath = AppUtils
                            .replaceFileName(path, AppConfig.currentRoot);
                    // With mode 0 and keepRunning cleared, the lookup is abandoned before any
                    // network access, showing menu entry 9 either in the search line while playing
                    // or as a timed status.
                    if (mode == 0 && !AppConfig.keepRunning) {
                        if (AppConfig.isPlaying) {
                            AppConfig.lyricStatusText = AppConfig.statusTexts[9];
                        } else {
                            AppUtils.startTimedStatus(AppConfig.statusTexts[9], 50);
                        }
                        AppConfig.lyricsPending = false;
                        return;
                    }
                    String query;
                    buildQuery:
                    {
                        String title;
                        // With artist "A" and title "T" the query is "A - T", and a null artist
                        // gives just "T". A null or empty title falls back to the track's name.
                        if ((title = track.title) != null && title.length() != 0) {
                            query = track.artist != null ? track.artist + " - " + title : title;
                            break buildQuery;
                        }
                        title = track.getName();
                        // The name goes through buildDecodedPath unless soundEnabled is set; the
                        // same flag decides whether save paths are encoded below.
                        query = AppConfig.soundEnabled ? title : AppUtils
                                .buildDecodedPath(title);
                    }
                    // Rechecks that this thread is still the owner's worker before any network
                    // access; if not, it returns without clearing lyricsPending.
                    if (thread != owner.workerThread) {
                        return;
                    }
                    try {
                        AppUtils.setCounter(0);
                        PlaybackTickTask task = new PlaybackTickTask(this);
                        // The timer runs PlaybackTickTask with this task after 30 seconds. The
                        // failure branches cancel and clear it, while the success path leaves it
                        // scheduled.
                        owner.timer = new Timer();
                        owner.timer.schedule(task, 30000L);
                        // In kind 2 the .lrc retry skips this request and goes straight to the
                        // lyric query.
                        if ((kind != 2 || preferKrc)) {
                            try {
                                String url = "http://lyrics.example/Info.aspx?";
                                StringBuffer buffer = new StringBuffer();
                                String key = MainCanvas.getKey(0);
                                buffer.append(key).append("&A=").append(0).append("&P=");

                                buffer.append(MainCanvas.sessionId).append("&O=").append(MainCanvas.userToken).append("&K=");
                                Md5Hasher hasher = new Md5Hasher();
                                // The K parameter is the MD5 of a fixed prefix followed by the
                                // lower-cased joining of key 1, the digit 0, userToken and
                                // sessionId.
                                String fields = MainCanvas.getKey(1) + "" + 0 + MainCanvas.userToken + MainCanvas.sessionId;
                                String salted = "SIGNING_SALT_PLACEHOLDER" + fields.toLowerCase();

                                buffer.append(hasher.hash(salted));
                                url = (new StringBuffer()).append(url).append(buffer.toString()).toString();
                                (new StringBuffer()).append("用户数据上传:").append(url.toLowerCase()).toString();
                                HttpFetcher httpFetcher = NowPlaying.getFetcher(this.owner);
                                // The whole URL, signature included, is lower-cased before
                                // download. Connection and I/O errors are swallowed, and the
                                // fetcher is reset afterwards either way.
                                httpFetcher.download(url.toLowerCase(), AppConfig.sortOrder);
                            } catch (ConnectionNotFoundException ex) {
                            } catch (IOException e) {
                            }
                            NowPlaying.getFetcher(owner).reset();
                        }
                        AppUtils.setCounter(2);
                        // Success needs both a true result and the fetcher's connected flag.
                        if (NowPlaying.getFetcher(owner)
                                .fetch(query, duration, preferKrc, AppConfig.sortOrder) &&
                                NowPlaying.getFetcher(owner).connected) {
                            // If the data directory exists or can be made, the save tries
                            // targetPath first, then path. Otherwise it goes straight to path.
                            // Afterwards path names targetPath when that save succeeded, else the
                            // fallback location.
                            if (Config.ensureDirectory(AppConfig.defaultRoot + "MediaCo/data/")) {
                                if (!AppConfig.soundEnabled) {
                                    targetPath = AppUtils.buildEncodedPath(targetPath, true);
                                }
                                if (Config.saveToFile(targetPath, NowPlaying.getFetcher(owner).data)) {
                                    path = targetPath;
                                } else {
                                    if (!AppConfig.soundEnabled) {
                                        path = AppUtils.buildEncodedPath(path, true);
                                    }
                                    Config.saveToFile(path, NowPlaying.getFetcher(owner).data);
                                }
                            } else {
                                if (!AppConfig.soundEnabled) {
                                    path = AppUtils.buildEncodedPath(path, true);
                                }
                                Config.saveToFile(path, NowPlaying.getFetcher(owner).data);
                            }
                            (new StringBuffer()).append("保存歌词到").append(path).toString();
                            NowPlaying.getFetcher(owner).reset();
                            // This break is the only way out of the loop, so the code after it
                            // runs only after a successful fetch.
                            break;
                        } else {
                            // Kind 2 gets one second attempt as .lrc; the timer is reset because
                            // the next pass schedules a new one.
                            if (kind == 2 && preferKrc) {
                                owner.timer.cancel();
                                owner.timer = null;
                                preferKrc = false;
                                continue;
                            } else {
                                owner.timer.cancel();
                                owner.timer = null;
                                if (AppConfig.isPlaying) {
                                    AppConfig.lyricStatusText = AppConfig.statusTexts[8];
                                } else {
                                    AppUtils
                                            .startTimedStatus(AppConfig.statusTexts[8], 50);
                                }
                                AppConfig.lyricsPending = false;
                                return;
                            }
                        }
                    } catch (NullPointerException ex) {
                        // A NullPointerException anywhere in the attempt cancels any armed timer,
                        // force-closes the fetcher if one exists and clears lyricsPending.
                        if (owner.timer != null) {
                            owner.timer.cancel();
                            owner.timer = null;
                        }
                        if (NowPlaying.getFetcher(owner) != null) {
                            NowPlaying.getFetcher(owner).forceClose();
                        }
                        AppConfig.lyricsPending = false;
                        return;
                    }
                }
                if (mode != 2) {
                    // Mode 2 saves without showing the saved path.
                    owner.showStatus(path, UiResources.messages[2], 20);
                }
            }
            // Reached only after a successful fetch and save: the task marks scanning and clears
            // the pending flag.
            AppConfig.isScanning = true;
            AppConfig.lyricsPending = false;
        }
    }
}
