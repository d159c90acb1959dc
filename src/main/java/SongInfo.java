/*
 * Holds one track's file handle and its tag, header and playback details, filled by loadInfo from
 * an AudioHeaderReader and, optionally, a media Player. Header reading sets sample rate, channel
 * mode, bit rate and size; tag reading fills only fields that are null or "unknown"; the player
 * step sets the duration and overlays its metadata. Two SongInfo objects are equal when their
 * paths match, and toString falls back from the title to the last path segment.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MetaDataControl;

public final class SongInfo {
  
  FileHandle file;

  

  String title;
  
  String artist;
  
  String singer;
  
  String album;

  
  String year;
  
  String comment;
  
  String genre;
  
  /**
   * Both bitRate and sampleRate stay -1 until loadInfo reads a header.
   */
  int bitRate;
  
  int sampleRate;
  
  
  
  String channelMode;
  
  /**
   * In microseconds, as returned by Player.getDuration; 0 until a player step sets it.
   */
  long duration;

  long size;

  public SongInfo(String path) {
    this.file = new FileHandle(path);
    this.title = null;
    this.artist = null;
    this.album = null;
    this.year = null;
    this.comment = null;
    this.genre = null;
    this.bitRate = -1;
    this.sampleRate = -1;
    this.channelMode = null;
    this.duration = 0L;
  }

  /**
   * Leaves file null, so getPath, getName and loadInfo need setPath to be called first.
   */
  public SongInfo() {
    this.file = null;
    this.title = null;
    this.artist = null;
    this.album = null;
    this.year = null;
    this.comment = null;
    this.genre = null;
    this.bitRate = -1;
    this.sampleRate = -1;
    this.channelMode = null;
    this.duration = 0L;
  }

  /**
   * Returns true only when the artist was taken from the file's tags in this call; an artist set
   * from the player's metadata does not count.
   */
  public final boolean loadInfo(boolean usePlayer, boolean readHeader,
                                boolean readTags, int option) {
    boolean artistChanged = false;
    AudioHeaderReader header = new AudioHeaderReader();
    if (readHeader ||
        readTags) {
      header.read(this.file.path, readHeader, readTags, option, false);
      if (readHeader) {
        this.sampleRate = header.sampleRate;
        this.channelMode = header.channelMode;
        // The duration here is the one held before this call's player step, so on an object still
        // at 0 the recompute below is skipped.
        int seconds = (int) (this.duration / 1000000L);
        // recompute the bit rate from the file size and the duration in seconds
        if (header.variableBitRate & seconds > 0 & header.fileSize > 0L) {
          // Example: fileSize 4,000,000, tagSize 0 and 250 seconds give 16,000 bytes per second,
          // shifted left by 3 to 128,000 bits, divided by 1000 to 128 kbps.
          header.bitRate = (int) ( ( (header.fileSize - header.tagSize) / seconds << 3) / 1000L);
          System.out.println(seconds + " new:" +
                             header.bitRate);
        }
        this.bitRate = header.bitRate;
      }
      if (readTags) {
        // Tag values never overwrite a field that already holds a real value; comment and genre
        // are stored without trimming.
        if ( (header.title != null) &&
            ( (this.title == null) || (this.title.equals("unknown")))) {
          this.title = header.title.trim();
        }
        if ( (header.artist != null) &&
            ( (this.artist == null) || (this.artist.equals("unknown")))) {
          this.artist = header.artist.trim();
          artistChanged = true;
        }
        if ( (header.album != null) &&
            ( (this.album == null) || (this.album.equals("unknown")))) {
          this.album = header.album.trim();
        }

        if ( (header.comment != null) &&
            ( (this.comment == null) || (this.comment.equals("unknown")))) {
            this.comment = header.comment;
        }
        if ( (header.genre != null) &&
            ( (this.genre == null) || (this.genre.equals("unknown")))) {
          this.genre = header.genre;
        }
      }
      this.size = header.fileSize;
    }
    if (usePlayer) {
      Player player = null;
      try {
        String path = this.file.path;
        // Without playerFromUrl the player is built from a stream, with a MIME type chosen by the
        // extension. Otherwise it is built from a file URL.
        if (!AppConfig.playerFromUrl) {
          this.file.open();
          InputStream stream = this.file.openInputStream();
          // The path must contain a '.', since the MIME type is chosen from the text starting at
          // its last one.
          player = Manager.createPlayer(stream,
              MediaUtils.mimeTypeForExtension(path.substring(path.lastIndexOf('.'))));
          this.file.close();
        }
        else {
          player = Manager.createPlayer("file:///" + path);
        }
        // Realize and prefetch must succeed before getDuration; afterwards the player is released
        // so it holds no resources.
        player.realize();
        player.prefetch();
        this.duration = player.getDuration();
        readMetaData(player);
        player.deallocate();
        player.close();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      catch (MediaException e) {
        e.printStackTrace();
        // A player that could not be realized or prefetched is released here.
        if (player != null) {
          player.close();
        }
      }
      catch (SecurityException e) {}
    }
    MediaUtils.mimeTypeForExtension(this.file.extension);
    return artistChanged;
  }

  private void readMetaData(Player player) {
    MetaDataControl control = null;
    control = (MetaDataControl) player.getControl(
        "MetaDataControl");
    if (control != null) {
      String[] keys = control.getKeys();
      for (int i = 0; i < keys.length; i++) {
        String value = control.getKeyValue(keys[i]);
        // Null and "unknown" values are skipped. Title, album and genre replace what the tags set;
        // artist or author is taken only when artist is still empty or "unknown".
        if ( (value == null) || (value.equals("unknown"))) {
          continue;
        }
        if (keys[i].equals("title")) {
          this.title = value.trim();
        }
        else if ( (keys[i].equals("artist")) ||
                 (keys[i].equals("author"))) {
          if ( (this.artist == null) || (this.artist.equals("unknown"))) {
            this.artist = value.trim();
          }
        }
        else if (keys[i].equals("album")) {
          this.album = value.trim();
        }

        else if (keys[i].equals("genre")) {
          this.genre = value.trim();
        }
      }
    }
  }

  public final String getPath() {
    return this.file.path;
  }

  public final void setPath(String path) {
    this.file = new FileHandle(path);
  }


  /**
   * Compares only paths, so two objects with different tags for the same file are equal.
   */
  public final boolean equals(Object other) {
    if (other instanceof SongInfo) {
      return ( (SongInfo) other).getPath().equals(this.file.path);
    }
    return false;
  }

  public final String toString() {
    if (this.title != null) {
      return this.title;
    }
    String name = this.file.path;
    // Strips the folder after the last '\' and then after the last '/'; a separator at index 0 is
    // kept, so "/x.mp3" stays whole while "d/x.mp3" gives "x.mp3".
    int i = name.lastIndexOf('\\');
    if (i > 0) {
      name = name.substring(i + 1, name.length());
    }
    i = name.lastIndexOf('/');
    if (i > 0) {
      name = name.substring(i + 1, name.length());
    }
    return name;
  }

  public final String getName() {
    return this.file.name;
  }
}
