/*
 * Runs one request to show a singer's avatar on the owner's load thread. Before each costly step
 * it checks that it is still that thread, and stops silently once a newer request has replaced it.
 * It fetches singer info, may queue an update dialog, picks one random candidate image and records
 * the singer on the song and in the library's artist groups. It then tries a cached file in the
 * local singer resource folder for each known image extension, and otherwise downloads the image,
 * saves it there, decrypts it and shows it. Results go to the owner's avatar state and to flags in
 * AppConfig, above all avatarTaskDone.
 */
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Image;

final class SingerAvatarTask
implements Runnable {
    private final SongInfo song;
    private final PlaylistManager library;
    private final boolean skipLocal;
    final SingerAvatarLoader owner;

    SingerAvatarTask(SingerAvatarLoader owner, SongInfo song, PlaylistManager library, boolean skipLocal) {
        this.owner = owner;
        this.song = song;
        this.library = library;
        this.skipLocal = skipLocal;
    }

    public final void run() {
        Thread cur = Thread.currentThread();
        // The lock is the thread object that is current on entry. Runs that see the same load
        // thread therefore run one after another.
        synchronized (SingerAvatarLoader.getLoadThread(owner)) {
            // stop as soon as a newer request has replaced this thread
            if (cur != SingerAvatarLoader.getLoadThread(owner)) {
                return;
            }
            MediaUtils.showMessage("\u8fde\u63a5\u670d\u52a1\u5668...", 50);
            // When this is null, control goes to the else branch at the end: a message is shown
            // only if the owner has an HTTP client, and avatarTaskDone is then set.
            UpdateInfo singerInfo = SingerAvatarLoader.fetchSingerInfoFor(owner, song);
            if (singerInfo != null) {
                SingerAvatarLoader.logMessage("\u83b7\u53d6\u5217\u8868\u6210\u529f");
                // The update branch acts at most once, because updatePromptShown is set as soon as an
                // update value of 1 or 2 is handled. Any other value leaves the flag as it was.
                if (singerInfo.updateUrl != null && !AppConfig.updatePromptShown) {
                    // parseInt throws NumberFormatException for a value that is not numeric.
                    // Nothing here catches it, so it ends run before avatarTaskDone is set.
                    if (Integer.parseInt(singerInfo.updateValue) == 1) {
                        AppConfig.updateUrl = singerInfo.updateUrl;
                        System.out.println(new StringBuffer().append("\u66f4\u65b0:").append(AppConfig.updateUrl).toString());
                        AppConfig.updatePromptShown = true;
                        AppConfig.dialogQueue.addPreset(17);
                    } else if (Integer.parseInt(singerInfo.updateValue) == 2) {
                        AppConfig.forcedUpdate = true;
                        AppConfig.updateUrl = singerInfo.updateUrl;
                        System.out.println(new StringBuffer().append("\u66f4\u65b0:").append(AppConfig.updateUrl).toString());
                        AppConfig.updatePromptShown = true;
                        AppConfig.dialogQueue.addPreset(17);
                    }
                    // forcedUpdate may already be set by an earlier run. In that case every later
                    // response that carries an update URL stops here.
                    if (AppConfig.forcedUpdate) {
                        return;
                    }
                }
                String singerName = singerInfo.singer;
                // This return leaves avatarTaskDone unchanged, unlike the error-value cases below.
                if (null == singerName) {
                    MediaUtils.showMessage("\u65e0\u5bf9\u5e94\u5934\u50cf", 50);
                    return;
                }
                // Error value 1 means no avatar, 0 goes on to load one, and 100 ends quietly. Any
                // other value shows errorDesc. Each of these marks the task done.
                switch (Integer.parseInt(singerInfo.errorValue)) {
                    case 1: {
                        MediaUtils.showMessage("\u65e0\u5bf9\u5e94\u5934\u50cf", 50);
                        AppConfig.avatarTaskDone = true;
                        return;
                    }
                    case 0: {
                        if (cur != SingerAvatarLoader.getLoadThread(owner)) {
                            return;
                        }
                        // The unsigned shift clears the sign bit, so the modulo always lands in
                        // 0..size-1. Example: nextInt of -7 becomes 2147483644, and with 3 items
                        // the index is 1. An empty items list makes the modulo throw
                        // ArithmeticException.
                        int randomIndex = ((SingerAvatarLoader.getRandom(owner).nextInt() >>> 1) % singerInfo.items.size());
                        NameValue candidate = null;
                        if (randomIndex >= 0 && randomIndex < singerInfo.items.size()) {
                            candidate = (NameValue)singerInfo.items.elementAt(randomIndex);
                        }
                        if (candidate.value != null) {
                            // The name taken from the chosen image's value replaces the song's
                            // singer, and the song is added to the library's artist group under
                            // that name.
                            singerName = MediaUtils.getFileName(candidate.value);
                            song.singer = singerName;
                            this.library.getArtistGroups();
                            this.library.addToArtistGroup(song);
                            SingerAvatarLoader.logMessage(new StringBuffer().append("\u6b4c\u624b:").append(singerName).toString());
                            // The local lookup runs only when skipLocal is false, the owner is
                            // searching, and the name passes isPlainName. That check keeps the
                            // built path a single file name inside the singer resource folder.
                            if (!this.skipLocal && SingerAvatarLoader.isSearching(owner) && SingerAvatarTask.isPlainName(singerName)) {
                                int extCount = SingerAvatarLoader.getImageExtensions().length;
                                // Extensions are tried in order, and the first file that exists
                                // ends the run, whether or not it decodes.
                                for (int i = 0; i < extCount; ++i) {
                                    // When gb2312FileNames is true the raw name is used; when it is
                                    // false the name goes through encodeChars. The download branch
                                    // follows the same rule.
                                    if (AppConfig.gb2312FileNames) {
                                        SingerAvatarLoader.setCurrentPath(owner, new StringBuffer().append(AppConfig.defaultDrive).append("KuGou/singerres/").append(singerName).append(SingerAvatarLoader.getImageExtensions()[i]).toString());
                                    } else {
                                        SingerAvatarLoader.setCurrentPath(owner, new StringBuffer().append(AppConfig.defaultDrive).append("KuGou/singerres/").append(MediaUtils.encodeChars(singerName)).append(SingerAvatarLoader.getImageExtensions()[i]).toString());
                                    }
                                    if (FileUtil.exists(SingerAvatarLoader.getCurrentPath(owner))) {
                                        SingerAvatarLoader.logMessage(new StringBuffer().append("\u5934\u50cf\u5df2\u5b58\u5728:").append(SingerAvatarLoader.getCurrentPath(owner)).toString());
                                        try {
                                            SingerAvatarLoader.releaseAvatarFor(owner);
                                            // A file with the first extension is decoded as a
                                            // plain image. Files with the other extensions are
                                            // read whole into a buffer of the size FileUtil
                                            // reports, then decrypted before decoding.
                                            if (i == 0) {
                                                InputStream in = FileUtil.openInputStream(SingerAvatarLoader.getCurrentPath(owner), null);
                                                SingerAvatarLoader.setAvatar(owner, Image.createImage(in));
                                                in.close();
                                            } else {
                                                int[] size = new int[1];
                                                InputStream fis = FileUtil.openInputStream(SingerAvatarLoader.getCurrentPath(owner), size);
                                                byte[] encodedData = new byte[size[0]];
                                                fis.read(encodedData);
                                                fis.close();
                                                byte[] decoded = SingerAvatarLoader.getDecryptor(owner).decrypt(encodedData);
                                                SingerAvatarLoader.setAvatar(owner, Image.createImage(decoded, 0, decoded.length));
                                            }
                                            SingerAvatarLoader.clearCacheFor(owner);
                                            // The ready flag is stored on the owner and mirrored
                                            // into AppConfig.avatarLoaded. backBufferDirty asks
                                            // for a repaint.
                                            AppConfig.avatarLoaded = SingerAvatarLoader.setAvatarReady(owner, true);
                                            SingerAvatarLoader.setCurrentSinger(owner, singerName);
                                            AppConfig.backBufferDirty = true;
                                            MediaUtils.showMessage("\u5934\u50cf\u52a0\u8f7d\u6210\u529f", 50);
                                            AppConfig.avatarTaskDone = true;
                                        }
                                        catch (Exception e) {
                                            // On a decode or read failure the background is
                                            // reloaded and a failure message is shown. This path
                                            // returns without setting avatarTaskDone.
                                            SkinLoader.loadBackground();
                                            MediaUtils.showMessage("\u5934\u50cf\u52a0\u8f7d\u5931\u8d25", 50);
                                        }
                                        return;
                                    }
                                }
                            }
                            // This is the last check before going to the network, so a stale
                            // request never starts a download.
                            if (cur != SingerAvatarLoader.getLoadThread(owner)) {
                                return;
                            }
                            MediaUtils.showMessage("\u8054\u7f51\u4e0b\u8f7d\u5934\u50cf...", 50);
                            try {
                                // Example: the value "dir/img name.png" splits into baseDir
                                // "dir/", imageName "img name" and imageType ".png", and only
                                // imageName is URL-encoded as UTF-8. A value without a '.' throws
                                // in substring and ends up in the generic catch.
                                int slash = candidate.value.lastIndexOf('/') + 1;
                                String baseDir = candidate.value.substring(0, slash);
                                String imageName = candidate.value.substring(slash, candidate.value.lastIndexOf('.'));
                                String imageType = candidate.value.substring(candidate.value.lastIndexOf('.'));
                                // imageType becomes part of the local file path, so it must also
                                // be a plain name.
                                if (!SingerAvatarTask.isPlainName(singerName) || !SingerAvatarTask.isPlainName(imageType)) {
                                    SkinLoader.loadBackground();
                                    MediaUtils.showMessage("\u5934\u50cf\u52a0\u8f7d\u5931\u8d25", 50);
                                    AppConfig.avatarTaskDone = true;
                                    return;
                                }
                                candidate.value = new StringBuffer().append(baseDir).append(UrlEncoder.encode(imageName, "UTF-8")).append(imageType).toString();
                                SingerAvatarLoader.logMessage(new StringBuffer().append("\u8054\u7f51\u4e0b\u8f7d:").append(candidate.value).toString());
                                ConnectionCloseTask connectionCloseTask = new ConnectionCloseTask(this);
                                // A new Timer is stored on the owner, and ConnectionCloseTask is
                                // set to run 30000 ms after scheduling, while the download below
                                // is under way.
                                SingerAvatarLoader.setTimer(owner, new Timer());
                                SingerAvatarLoader.getTimer(owner).schedule(connectionCloseTask, 30000L);
                                if (cur != SingerAvatarLoader.getLoadThread(owner)) {
                                    return;
                                }
                                SingerAvatarLoader.releaseAvatarFor(owner);
                                SingerAvatarLoader.getHttpClient(owner).download(candidate.value, AppConfig.connectionMode);
                                if (cur != SingerAvatarLoader.getLoadThread(owner)) {
                                    return;
                                }
                                // If the client reports no connection, the run shows a
                                // busy-network message and ends.
                                if (!SingerAvatarLoader.getHttpClient(owner).connected) {
                                    MediaUtils.showMessage("\u7f51\u7edc\u7e41\u5fd9,\u8bf7\u91cd\u8bd5", 50);
                                    AppConfig.avatarTaskDone = true;
                                    return;
                                }
                                // The bytes are written to disk as received and decrypted only in
                                // memory for display.
                                byte[] imageData = SingerAvatarLoader.getHttpClient(owner).data;
                                if (AppConfig.gb2312FileNames) {
                                    SingerAvatarLoader.setCurrentPath(owner, new StringBuffer().append(AppConfig.defaultDrive).append("KuGou/singerres/").append(singerName).append(imageType).toString());
                                } else {
                                    SingerAvatarLoader.setCurrentPath(owner, new StringBuffer().append(AppConfig.defaultDrive).append("KuGou/singerres/").append(MediaUtils.encodeChars(singerName)).append(imageType).toString());
                                }
                                FileHandle file = new FileHandle(SingerAvatarLoader.getCurrentPath(owner));
                                file.open();
                                // The file is created when absent. The data is then written and
                                // the handle closed.
                                if (!file.exists) {
                                    file.create();
                                }
                                file.write(imageData);
                                file.close();
                                SingerAvatarLoader.getHttpClient(owner).reset();
                                imageData = SingerAvatarLoader.getDecryptor(owner).decrypt(imageData);
                                SingerAvatarLoader.setAvatar(owner, Image.createImage(imageData, 0, imageData.length));
                                SingerAvatarLoader.clearCacheFor(owner);
                                // A run that went stale during the download has already saved the
                                // file and set the image, but does not mark the avatar ready.
                                if (cur != SingerAvatarLoader.getLoadThread(owner)) {
                                    return;
                                }
                                AppConfig.avatarLoaded = SingerAvatarLoader.setAvatarReady(owner, true);
                                SingerAvatarLoader.setCurrentSinger(owner, singerName);
                                AppConfig.backBufferDirty = true;
                                MediaUtils.showMessage("\u5934\u50cf\u4e0b\u8f7d\u6210\u529f", 50);
                            }
                            catch (NullPointerException e) {
                                AppConfig.avatarTaskDone = true;
                                return;
                            }
                            catch (Exception e) {
                                SkinLoader.loadBackground();
                                MediaUtils.showMessage("\u5934\u50cf\u52a0\u8f7d\u5931\u8d25", 50);
                                AppConfig.avatarTaskDone = true;
                                return;
                            }
                        }
                    }
                    // Error value 100 arrives here directly. Case 0 also ends here by falling
                    // through, after a successful download or when the candidate value is null.
                    // Either way the task is marked done.
                    case 100: {
                        AppConfig.avatarTaskDone = true;
                        return;
                    }
                    default: {
                        MediaUtils.showMessage(singerInfo.errorDesc, 50);
                        AppConfig.avatarTaskDone = true;
                        return;
                    }
                }
            } else if (SingerAvatarLoader.getHttpClient(owner) != null) {
                MediaUtils.showMessage("\u5934\u50cf\u4e0b\u8f7d\u5931\u8d25", 50);
            }
        }
        // Reached only when no singer info was returned. Every switch case returns earlier.
        AppConfig.avatarTaskDone = true;
    }

    private static boolean isPlainName(String name) {
        // Rejects null, any name containing '/' or '\\', and the names "." and "..". Example:
        // "a/b" fails, while "..x" passes.
        return name != null && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !name.equals("..") && !name.equals(".");
    }
}
