/*
 * Downloads a lyric file for one track on the owner's lyric thread, saves it to disk and, unless
 * mode is 2, loads it into the owner. The run builds a search keyword from the track's tags or
 * file name, arms a 30-second SyncTask on the owner's timeoutTimer, may send a user-info request,
 * then asks the owner's lyricClient to fetch. For kind 2 a failed krc fetch is retried as lrc; any
 * other failure shows a message and ends. The owner's lyricThread, timeoutTimer and lyricClient
 * are shared with the owner's other code.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.io.ConnectionNotFoundException;

final class LyricDownloadTask
    implements Runnable {

  final PlaybackService owner;

  private final int kind;

  private final SongInfo track;

  private final int mode;

  private final long duration;

  LyricDownloadTask(PlaybackService service, int kind,
                    SongInfo track, int mode, long duration) {
    this.owner = service;
    this.kind = kind;
    this.track = track;
    this.mode = mode;
    this.duration = duration;
  }

  public final void run() {
    Thread currentThread;
    String requestUrl, keyword;

    currentThread = Thread.currentThread();
    // Only the thread currently stored as the owner's lyricThread may proceed; a task whose thread
    // has been replaced exits at once, and the same test is repeated before each network attempt.
    if (currentThread != this.owner.lyricThread) {
      return;
    }
    synchronized (this.owner.lyricThread) {
      String lyricPath = null;
      boolean preferKrc = false; //lrc,krc
      String targetPath;
      // Kinds 0 and 2 try a krc file first; other kinds go straight to lrc.
      if ( (this.kind == 0) ||
          (this.kind == 2)) {
        preferKrc = true;
      } 
      while (true) {
        // lyricPath sits beside the track with the new extension; targetPath is derived from it
        // using lyricFolder, and both are rebuilt on each pass.
        lyricPath = MediaUtils.replaceExtension(this.track.getPath(),
                                  preferKrc ? "krc" : "lrc");
        targetPath = MediaUtils.replaceFileName(lyricPath,
                                 AppConfig.lyricFolder);
        // Mode 0 stops here, before any network use, when automatic download is off.
        if ( (this.mode == 0) &&
            (!AppConfig.autoDownloadLyrics)) {
          MediaUtils.showMessage("未开启自动下载!", 50);
          return;
        }
        // With no title the file name is the keyword; otherwise it is "artist - title", so artist
        // "A" and title "B" give "A - B".
        if ( (this.track.title == null) ||
            (this.track.title.length() == 0)) {
          keyword = this.track.getName();
          if (!AppConfig.gb2312FileNames) {
            keyword = MediaUtils.decodePath(keyword);
          }
        }
        else {
          keyword = this.track.title;
          if (this.track.artist != null) {
            keyword = this.track.artist + " - " + keyword;
          }
        }
        if (currentThread != this.owner.lyricThread) {
          return;
        }
        try {
          System.out.println("联网下载歌词");
          MediaUtils.showMessage("联网下载歌词...", 50);
          SyncTask timeoutTask = new SyncTask(this);
          this.owner.timeoutTimer = new Timer();
          this.owner.timeoutTimer.schedule(timeoutTask, 30000L);
          // The upload request runs on the first pass only: for kind 2 it is skipped on the lrc
          // retry, when preferKrc is false. Its connection errors are ignored and the client is
          // reset either way.
          if ( (this.kind != 2) ||
              (preferKrc)) {
            try {
              System.out.println("用户信息上传");
              String url = "http://tunebox.example/Info.aspx?";
              url += ServerUtil.loadUserInfo(0) +
                     "&A=" + 0 + "&P=" + ServerUtil.productId +
                     "&O=" + ServerUtil.oem;

              url += "&K=" + ServerUtil.signRequest(0);
              System.out.println(url.toLowerCase());
              requestUrl = url.toLowerCase();
              System.out.println(requestUrl);
              this.owner.lyricClient.download(requestUrl, AppConfig.connectionMode);
            }
            catch (ConnectionNotFoundException e) {}
            catch (IOException e)
            {}
            this.owner.lyricClient.reset();
          }
          if ( (!this.owner.lyricClient.fetch(keyword, this.duration, preferKrc,
                                    AppConfig.connectionMode)) ||
              (!this.owner.lyricClient.connected)) {
            // Only kind 2 with krc still preferred gets a second pass: the timer is cancelled and
            // the loop repeats with lrc.
            if ( (this.kind != 2) ||
                (!preferKrc)) {
              this.owner.timeoutTimer.cancel();
              this.owner.timeoutTimer = null;
              MediaUtils.showMessage("网络繁忙,请重试", 50);
              return;
            }
            this.owner.timeoutTimer.cancel();
            this.owner.timeoutTimer = null;
            preferKrc = false;
          }
          else {
            System.out.println("下载歌词成功!");
            // When the data folder exists, the file is saved under lyricFolder. Otherwise it is saved
            // beside the track, and targetPath is switched to that path.
            if (FileUtil.exists(AppConfig.defaultDrive + "KuGou/data/")) {
              if (!AppConfig.gb2312FileNames) {
                targetPath = MediaUtils.buildEncodedPath(targetPath, true);
              }
              FileUtil.writeFile(targetPath, this.owner.lyricClient.data);
            }
            else {
              if (!AppConfig.gb2312FileNames) {
                lyricPath = MediaUtils.buildEncodedPath(lyricPath, true);
              }
              FileUtil.writeFile(lyricPath, this.owner.lyricClient.data);
              targetPath = lyricPath;
            }
            System.out.println("保存歌词到" + targetPath);
            this.owner.lyricClient.reset();
            System.gc();
            MediaUtils.showMessage("歌词下载成功", 50);
            break;
          }
        }
        catch (NullPointerException e) {
          // A NullPointerException ends the task without loading lyrics or setting
          // lyricDownloaded, after stopping any armed timer.
          if (this.owner.timeoutTimer != null) {
            this.owner.timeoutTimer.cancel();
            this.owner.timeoutTimer = null;
          }
          return;
        }
      }
      if (this.mode != 2) {
        //设置歌词
        MediaUtils.showMessage("解析歌词...", 20);
        this.owner.loadLyrics(targetPath, SkinLoader.lyricsDefValues[2], 20);
      }
    }
    // Reached only after a successful save; every early return skips it.
    AppConfig.lyricDownloaded = true;
  }
}
