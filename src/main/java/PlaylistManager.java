/*
 * Keeps a music library: it scans drive roots for audio and .m3u files, holds entries in a main
 * list and in a list of songs shorter than a minute, groups them by singer and by folder, and
 * persists everything to one database file plus M3U playlist files. One MMAPI Player at a time
 * plays an entry of currentQueue, which is the main list, the short list, a playlist or a group
 * vector, and currentIndex, currentTrack and navIndex all index into that queue. reload and
 * openList run scanDirectory, addSong and loadPlaylistFiles, then save and reshuffle, while
 * loadLibrary reads back exactly what saveDatabase writes. playerUpdate receives player events and
 * calls advance at end of media, which picks the next index by playMode. Playback position,
 * counters and the chosen list are mirrored into AppConfig statics that other code reads.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

//播放列表管理器：元数据加载、文件扫描、数据库与播放列表持久化、播放控制
public final class PlaylistManager implements PlayerListener
{
	/**
	 * Suffixes compared against the lowercased file name in scanDirectory to decide whether a file
	 * is audio.
	 */
	private String[] audioExtensions;
	/**
	 * The entry at currentIndex in currentQueue, or null. updateCurrentEntry keeps it in step
	 * after each index change.
	 */
	SongInfo currentTrack;
	/**
	 * Main library list. It holds entries whose duration is unknown or at least 60 seconds, and
	 * addSong stops accepting entries once it holds more than 1000.
	 */
	Vector tracks;
	/**
	 * Maps a playlist name, which is also its file path, to a Vector of entries. addToPlaylist
	 * only lets in entries that are in tracks, so the playlists share entry objects with the
	 * library.
	 */
	Hashtable playlists;
	/**
	 * Cache built by getArtistGroups and cleared in place by clearAll.
	 */
	Hashtable byArtist;
	/**
	 * Entries with a known duration under 60 seconds. It is created lazily by addSong or
	 * loadLibrary, so it can be null.
	 */
	Vector shortSongs;
	/**
	 * Parent path to entries, cached by getFolderGroups. Only main-library entries are included.
	 */
	private Hashtable folderIndex;
	/**
	 * The vector currently played. It is the same object as tracks, shortSongs or a group vector,
	 * not a copy, which is why selectQueue and the remove methods compare it with == to tell which
	 * list it is.
	 */
	Vector currentQueue;
	/**
	 * Playlist file paths found by the scan plus playlist names read from the database.
	 * loadPlaylistFiles parses each one and then empties this queue.
	 */
	private Vector playlistFiles = new Vector();
	/**
	 * A permutation of queue indexes built by reshuffle. Its length must match the queue size for
	 * nextShuffleIndex to cover every entry.
	 */
	private int[] shuffleOrder;
	private Random random;
	/**
	 * Set whenever tracks changes, so the next getArtistGroups rebuilds the index instead of
	 * returning the cached one.
	 */
	boolean singerIndexDirty;
	private boolean folderIndexDirty;
	/**
	 * Encoding used for every key, length-prefixed value and playlist name in the database file.
	 */
	private String encoding = "UTF-8";
	Player player;
	/**
	 * Tracks whether the player is running. STARTED and STOPPED events update it, and playAt sets
	 * it directly.
	 */
	boolean playing;
	/**
	 * Index of the loaded entry in currentQueue, or -1 when nothing is loaded.
	 */
	int currentIndex;
	/**
	 * Candidate index moved by previousTrack and nextTrack. playNavIndex then either commits it or
	 * restarts the current track.
	 */
	int navIndex;
	/**
	 * Player duration in microseconds captured once in playIndex, which MMAPI may report as
	 * TIME_UNKNOWN.
	 */
	private long duration;
	FileUtil fileUtil;

	/**
	 * tracks starts empty, but playlists stays null until createEmptyLibrary, createPlaylist or
	 * loadPlaylistFiles creates it.
	 */
	public PlaylistManager()
	{
		this.tracks = new Vector();
		this.audioExtensions = MediaUtils.findAudioTypes("audio");
		// Seeded from the clock, so each run draws a different shuffle order.
		this.random = new Random(System.currentTimeMillis());
		// The fileUtil is created only when fileConnectionSupported is set. Without it, every load and save
		// method returns immediately.
		if (AppConfig.fileConnectionSupported)
		{
			this.fileUtil = new FileUtil();
		}
		this.resetPlaybackState();
	}

	/**
	 * Replaces the main list and the playlist table with new empty ones. Playback state, the short
	 * list and the group caches are left as they are.
	 */
	public final void createEmptyLibrary()
	{
		this.tracks = new Vector(100);
		this.playlists = new Hashtable(5);
	}

	/**
	 * Clears the in-memory position and its AppConfig mirrors, including every counter. Rebuilding
	 * the library relies on the counters restarting at zero, because addSong and loadLibrary only
	 * ever increment them.
	 */
	private void resetPlaybackState()
	{
		AppConfig.lastListKind = -1;
		AppConfig.lastIndex = -1;
		this.currentIndex = -1;
		this.currentTrack = null;
		this.currentQueue = null;
		this.playing = false;
		AppConfig.songCount = 0;
		AppConfig.lastDataPos = 0;
		AppConfig.shortSongCount = 0;
		AppConfig.floatParam = 0;
		AppConfig.playlistCount = 0;
	}

	/**
	 * This rebuilds the library from every root in drivePaths. The loop stops at the first root
	 * whose scan returns false, which happens when the song limit is hit or the scan is cancelled
	 * by scanCancelled. Before clearing, the singer and known duration of entries equal to old ones
	 * are copied over.
	 */
	public final void reload()
	{
		// Lyrics and the player are released first, so nothing keeps reading a file while the
		// lists are emptied.
		AppConfig.lyricService.release();
		this.stopPlayer();
		// The old entries are copied into a separate vector because clearAll empties the tracks
		// vector in place.
		int count = this.tracks == null ? 0 : this.tracks.size();
		Vector previous = new Vector(count);
		int i;
		for(i = 0; i < count; ++i)
		{
			previous.addElement(this.tracks.elementAt(i));
		}
		this.clearAll();
		// Reset so it counts only the directories entered in this scan. scanDirectory adds one for
		// each directory.
		AppConfig.layoutParam = 0;
		i = 0;
		while(i < AppConfig.drivePaths.length && this.scanDirectory(AppConfig.drivePaths[i], 0)){
			i++;
		}
		// After a cancel no playlist files are parsed, and an empty table stands in for the
		// playlists.
		if(!AppConfig.scanCancelled)
		{
			this.loadPlaylistFiles();
		}else{
			this.playlists = new Hashtable(5);
		}
		if(this.tracks != null)
		{
			// Every new entry is compared with every old one through SongInfo.equals, so the work
			// grows as new count times old count.
			int size = this.tracks.size();
			for(int s = 0; s < size; ++s)
			{
				int previousSize = previous.size();
				for(int p = 0; p < previousSize; ++p)
				{
					SongInfo entry = (SongInfo)this.tracks.elementAt(s);
					SongInfo old = (SongInfo)previous.elementAt(p);
					if(entry.equals(old))
					{
						entry.singer = old.singer;
						// The old duration is kept only when the fresh scan found none. A duration of 0
						// is treated as unknown.
						if(entry.duration == 0L)
						{
							entry.duration = old.duration;
						}
					}
				}
			}
		}
		// The copies are dropped and a collection is requested before the database write, which
		// builds the whole file in memory.
		previous.removeAllElements();
		System.gc();
		if(this.ensureDirectories())
		{
			this.saveDatabase();
		}
		// clearAll left currentQueue null, so this leaves an empty shuffle order until a queue is
		// selected.
		this.reshuffle();
	}

	/**
	 * Mode 0 replaces the library with the contents of this folder and keeps the singer of
	 * matching entries. Any other mode adds the folder's songs to the existing library.
	 */
	public final void openList(String folder, int mode)
	{
		AppConfig.lyricService.release();
		this.stopPlayer();
		Vector previous = null;
		// In modes other than 0, addSong skips entries already in tracks, so adding a folder that
		// is already in the library adds nothing twice.
		if(mode == 0)
		{
			int size = this.tracks.size();
			previous = new Vector(size);
			for(int i = 0; i < size; ++i)
			{
				previous.addElement(this.tracks.elementAt(i));
			}
			this.clearAll();
		}
		AppConfig.layoutParam = 0;
		// The scan result is not checked here, so reaching the song limit just ends this folder's
		// scan early.
		this.scanDirectory(folder, 0);
		this.loadPlaylistFiles();
		// Unlike reload, only the singer is carried over here. Durations come solely from the
		// fresh scan.
		if(mode == 0 && this.tracks != null)
		{
			int size = this.tracks.size();
			for(int s = 0; s < size; ++s)
			{
				int previousSize = previous.size();
				for(int p = 0; p < previousSize; ++p)
				{
					SongInfo entry = (SongInfo)this.tracks.elementAt(s);
					SongInfo old = (SongInfo)previous.elementAt(p);
					if(entry.equals(old))
					{
						entry.singer = old.singer;
					}
				}
			}
			previous.removeAllElements();
		}
		System.gc();
		// save writes the database and also every playlist file, whereas reload writes only the
		// database.
		this.save();
		this.reshuffle();
	}

	/**
	 * Writes the database first, then each playlist to its own M3U file.
	 */
	public final void save()
	{
		this.saveDatabase();
		this.saveAllPlaylists();
	}

	/**
	 * A null name saves everything. Otherwise only that playlist's file is rewritten, and the
	 * database is left alone.
	 */
	public final void savePlaylist(String name)
	{
		if(name == null)
		{
			this.save();
			return;
		}
		this.writePlaylist(name);
	}

	/**
	 * Adds the entry only when the playlist exists, the entry is in the main library and the
	 * playlist does not hold it yet. A short song can therefore never be added. The result tells
	 * whether anything changed.
	 */
	public final boolean addToPlaylist(SongInfo entry, String name)
	{
		if(!this.playlists.containsKey(name)){
			return false;
		}
		if(this.tracks.contains(entry) && !((Vector)this.playlists.get(name)).contains(entry)){
			((Vector)this.playlists.get(name)).addElement(entry);
			return true;
		}
		return false;
	}

	/**
	 * Only the file-name part of each playlist key is compared, so a list with the same name in
	 * any folder counts.
	 */
	public final boolean hasPlaylistNamed(String name)
	{
		Enumeration keys = this.playlists.keys();
		while (keys.hasMoreElements()) {
			if (MediaUtils.getFileName((String) keys.nextElement()).equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates an empty list under an unused name and counts it in playlistCount. An existing name
	 * returns false and leaves that list untouched.
	 */
	public final boolean createPlaylist(String name)
	{
		if(this.playlists == null){
			this.playlists = new Hashtable(5);
		}

		if(this.playlists.containsKey(name)){
			return false;
		}else{
			this.playlists.put(name, new Vector());
			AppConfig.playlistCount++;
			return true;
		}
	}

	/**
	 * Returns the live vector, so a caller's changes change the playlist itself. An unknown name
	 * gives null, while a missing table gives an empty vector.
	 */
	public final Vector getPlaylist(String name)
	{
		if(this.playlists == null){
			return new Vector(0);
		}else{
			return (Vector)this.playlists.get(name);
		}
	}

	/**
	 * Reads only the cached folderIndex and never rebuilds it, so getFolderGroups has to run
	 * first. An unknown folder gives null.
	 */
	public final Vector getFolderGroup(String folder)
	{
		if(this.folderIndex == null){
			return new Vector(0);
		}else{
			return (Vector)this.folderIndex.get(folder);
		}
	}

	/**
	 * Every required directory must exist or be creatable. The chain stops at the first failure,
	 * and that failure prevents saveDatabase in reload.
	 */
	public final boolean ensureDirectories()
	{
		if(this.fileUtil == null){
			return false;
		}else if(!FileUtil.ensureDirectory(AppConfig.defaultDrive + "KuGou/"))
		{
			return false;
		}else if(!FileUtil.ensureDirectory(AppConfig.defaultDrive + "KuGou/data/"))
		{
			return false;
		}else if(!FileUtil.ensureDirectory(AppConfig.lyricFolder))
		{
			return false;
		}else if(!FileUtil.ensureDirectory(AppConfig.defaultDrive + "KuGou/singerres/"))
		{
			return false;
		}else if(!FileUtil.ensureDirectory(AppConfig.defaultDrive + "KuGou/kugouplaylist/"))
		{
			return false;
		}else if(!FileUtil.ensureDirectory(AppConfig.defaultDrive + AppConfig.bgImageDir))
		{
			return false;
		}else
		{
			return true;
		}
	}

	/**
	 * Points currentQueue at the list chosen by mode: 0 is the main list, 1 a singer group, 2 a
	 * playlist, 3 a folder group and 4 the short list, with key naming the group or playlist.
	 * Picking the queue already in use returns before anything is reset. An unknown key leaves the
	 * queue unchanged but still records mode and key and resets scrolling.
	 */
	public final void selectQueue(String key, int mode)
	{
		Vector selected;
		switch(mode)
		{
		case 0:
			if(this.currentQueue == this.tracks){
				return;
			}

			this.currentQueue = this.tracks;
			break;
		case 1:
			if(this.byArtist == null){
				// The index is built only on first use. An existing one is not rebuilt here even
				// when singerIndexDirty is set.
				this.byArtist = this.getArtistGroups();
			}

			if(this.byArtist != null && this.byArtist.containsKey(key) && (selected = (Vector)this.byArtist.get(key)) != null){
				// Vector.equals compares contents, so a different vector with the same entries
				// also counts as already selected.
				if(selected.equals(this.currentQueue)){
					return;
				}
				this.currentQueue = selected;
			}
			break;
		case 2:
			if(this.playlists != null && this.playlists.containsKey(key)){
				selected = (Vector)this.playlists.get(key);
				if(selected.equals(this.currentQueue)){
					return;
				}
				this.currentQueue = selected;
			}
			break;
		case 3:
			if(this.folderIndex == null){
				this.folderIndex = this.getFolderGroups();
			}

			if(this.folderIndex != null && this.folderIndex.containsKey(key)){
				selected = (Vector)this.folderIndex.get(key);
				if(selected.equals(this.currentQueue)){
					return;
				}
				this.currentQueue = selected;
			}
			break;
		case 4:
			if(this.currentQueue == this.shortSongs){
				return;
			}

			this.currentQueue = this.shortSongs;
			break;
		default:
			break;
		}

		// currentIndex and currentTrack are not recomputed, so after a switch they may refer to a
		// different entry in the new queue.
		AppConfig.lastListKind = mode;
		AppConfig.lastList = key;
		// Resets the canvas's scrolling-text state so the new list starts unscrolled.
		KuGouPlayer.canvas.scrollX = 0;
		KuGouPlayer.canvas.scrollY = 0;
		KuGouPlayer.canvas.scrollPauseCount = 0;
		KuGouPlayer.canvas.lineTimer = 0;
		KuGouPlayer.canvas.scrollForward = false;
		// The shuffle order is rebuilt to match the new queue length.
		this.reshuffle();
	}

	/**
	 * Removes an entry from the main library, from every playlist and from the current queue,
	 * saves the database and rewrites each playlist file that held it. Returns false when the
	 * entry is not in tracks.
	 */
	public final boolean removeTrack(SongInfo entry)
	{
		if(!this.tracks.contains(entry)){
			return false;
		}else{
			boolean stopped = false;
			// Only a player that is still open on the removed entry is released.
			if(this.player != null && this.player.getState() != Player.CLOSED && this.currentTrack != null && this.currentTrack.equals(entry)){
				AppConfig.lyricService.setVisible(false);
				this.stopPlayer();
				stopped = true;
			}

			this.tracks.removeElement(entry);
			this.saveDatabase();
			Enumeration keys = this.playlists.keys();
			while(keys.hasMoreElements()){
				this.removeFromPlaylist(entry, (String)keys.nextElement());
			}
			// When the queue is tracks itself, the removal above has already changed it.
			if(this.currentQueue != null && this.currentQueue != this.tracks){
				this.currentQueue.removeElement(entry);
			}

			// Clamped so the counter never drops below zero.
			AppConfig.songCount = Math.max(0, AppConfig.songCount - 1);

			if(!stopped && this.currentTrack != null){
				// The current entry is looked up again because removals shift indexes. If it is no
				// longer in the queue, currentIndex becomes -1 and currentTrack is cleared.
				AppConfig.lastIndex = this.currentIndex = this.currentQueue.indexOf(this.currentTrack);
				this.updateCurrentEntry();
			}

			this.reshuffle();
			// Both group caches are marked stale and are rebuilt on the next getArtistGroups or
			// getFolderGroups call.
			this.singerIndexDirty = true;
			this.folderIndexDirty = true;
			return true;
		}
	}

	/**
	 * Follows the same steps as removeTrack for the short list. Playlists are not touched, since
	 * addToPlaylist never accepts short songs. The group caches are not marked stale either, as
	 * they are built from tracks only.
	 */
	public final boolean removeShortSong(SongInfo entry)
	{
		if(!this.shortSongs.contains(entry)){
			return false;
		}else{
			boolean stopped = false;
			if(this.player != null && this.player.getState() != Player.CLOSED && this.currentTrack != null && this.currentTrack.equals(entry)){
				AppConfig.lyricService.setVisible(false);
				this.stopPlayer();
				stopped = true;
			}

			this.shortSongs.removeElement(entry);
			this.saveDatabase();
			if(this.currentQueue != null && this.currentQueue != this.shortSongs){
				this.currentQueue.removeElement(entry);
			}

			AppConfig.shortSongCount = Math.max(0, AppConfig.shortSongCount - 1);
			if(!stopped && this.currentTrack != null){
				AppConfig.lastIndex = this.currentIndex = this.currentQueue.indexOf(this.currentTrack);
				this.updateCurrentEntry();
			}

			this.reshuffle();
			return true;
		}
	}

	/**
	 * Empties the library vectors and tables in place rather than replacing them, so any other
	 * holder of these objects sees them empty too.
	 */
	private void clearAll()
	{
		this.resetPlaybackState();
		if(this.currentQueue != null){
			this.currentQueue.removeAllElements();
		}

		if(this.tracks != null){
			this.tracks.removeAllElements();
		}

		if(this.playlists != null){
			this.playlists.clear();
		}

		if(this.byArtist != null){
			this.byArtist.clear();
		}

		if(this.folderIndex != null){
			this.folderIndex.clear();
		}

		if(this.shortSongs != null){
			this.shortSongs.removeAllElements();
		}
	}

	/**
	 * Removes one entry from a named playlist and rewrites only that playlist's file. When the
	 * current queue is a playlist and the entry sits at currentIndex in it, playback is stopped
	 * first.
	 */
	public final boolean removeFromPlaylist(SongInfo entry, String name)
	{
		if(!this.playlists.containsKey(name)){
			return false;
		}else if(!((Vector)this.playlists.get(name)).contains(entry)){
			return false;
		}else{
			boolean stopped = false;
			if(AppConfig.lastListKind == 2 && this.currentQueue != null && this.currentIndex == this.currentQueue.indexOf(entry)){
				AppConfig.lyricService.setVisible(false);
				this.stopPlayer();
				stopped = true;
			}

			((Vector)this.playlists.get(name)).removeElement(entry);
			// Recomputed because a removal earlier in the queue shifts later indexes. For example,
			// removing index 2 while index 5 plays moves the playing entry to 4.
			if(!stopped && this.currentQueue != null){
				AppConfig.lastIndex = this.currentIndex = this.currentQueue.indexOf(this.currentTrack);
				this.updateCurrentEntry();
			}

			this.reshuffle();
			this.writePlaylist(name);
			return true;
		}
	}

	/**
	 * Mode 3 is the shuffle mode used by nextTrack and advance. A fresh order is drawn each time
	 * it is chosen, even when it is already the current mode.
	 */
	public final void setPlayMode(int mode)
	{
		if(mode == 3){
			this.reshuffle();
		}

		AppConfig.playMode = mode;
	}

	/**
	 * Any out-of-range index, including -1, clears currentTrack. currentQueue must be non-null
	 * when this is called.
	 */
	void updateCurrentEntry()
	{
		if(this.currentIndex >= 0 && this.currentIndex < this.currentQueue.size())
		{
			this.currentTrack = (SongInfo)this.currentQueue.elementAt(this.currentIndex);
		}else{
			this.currentTrack = null;
		}
	}

	/**
	 * Loads and prefetches the entry at index without starting it, and playAt then starts it. Any
	 * open player is closed first, so the old track is gone even when this load fails. Returns
	 * false for an out-of-range index, an unreadable file or a media error, and a media error also
	 * queues dialog preset 0.
	 */
	public final boolean playIndex(int index)
	{
		AppConfig.isChannelActive = false;
		AppConfig.isChannelOpen = false;
		this.stopPlayer();
		AppConfig.lyricService.setVisible(false);
		if(index >= 0 && index < this.currentQueue.size())
		{
			SongInfo entry = (SongInfo)this.currentQueue.elementAt(index);
			String path = entry.file.path;

			try
			{
				// With playerFromUrl off, the file is opened as a stream and the content type is
				// chosen from the extension including its dot. With it on, the player reads the
				// file URL itself.
				if(!AppConfig.playerFromUrl)
				{
					InputStream stream;
					if((stream = FileUtil.openInputStream(path, null)) == null) {
						return false;
					}

					this.player = Manager.createPlayer(stream, MediaUtils.mimeTypeForExtension(path.substring(path.lastIndexOf('.'))));
				}else{
					this.player = Manager.createPlayer("file:///" + path);
				}

				this.player.addPlayerListener(this);
				// realize and prefetch block until they finish, so the duration and the volume
				// control are available right after them.
				this.player.realize();
				this.player.prefetch();
				// Volume belongs to each player, so every newly created player gets the saved
				// level here.
				this.setVolume(AppConfig.volume);
				this.duration = this.player.getDuration();
				// A missing duration is filled from the player duration, which MMAPI reports in
				// microseconds, and saved at once. The short-song split also relies on this field.
				if(entry.duration <= 0L)
				{
					entry.duration = this.duration;
					this.saveDatabase();
					KuGouPlayer.canvas.refreshScreen();
				}

				// currentIndex changes only after a successful load. On failure it stays wherever
				// stopPlayer left it.
				this.currentIndex = index;
				AppConfig.lastIndex = index;
				this.updateCurrentEntry();
			}catch(Exception e){
				e.printStackTrace();
				AppConfig.dialogQueue.addPreset(0);
				return false;
			}

			AppConfig.isSeeking = true;
			AppConfig.hasSong = true;
			AppConfig.lastUsed = 0L;
			AppConfig.fullRedraw = true;
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Starts from the current media time. A null or closed player is ignored, and a MediaException
	 * is only printed.
	 */
	public final void resume()
	{
		try
		{
			if(this.player != null && this.player.getState() != Player.CLOSED)
			{
				this.player.start();
			}
		}catch(MediaException e){
			e.printStackTrace();
		}
	}

	/**
	 * MMAPI stop keeps the media time, so a later resume continues from the same point.
	 */
	public final void pause()
	{
		try
		{
			if(this.player != null && this.player.getState() != Player.CLOSED)
			{
				this.player.stop();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Releases the player fully and clears the loaded index. A player that is already closed is
	 * left alone, keeping its reference and the current index.
	 */
	public final void stopPlayer()
	{
		try
		{
			if(this.player != null && this.player.getState() != Player.CLOSED)
			{
				this.player.stop();
				this.player.removePlayerListener(this);
				this.player.deallocate();
				this.player.close();
				this.player = null;
				this.playing = false;
				this.currentIndex = -1;
				AppConfig.lastIndex = -1;
				AppConfig.hasSong = false;
				this.updateCurrentEntry();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Loads with playIndex, starts playback, then fetches lyrics and the singer picture. Every
	 * failure path clears playing, hides lyrics and sets status. A MediaException from start
	 * queues dialog preset 0, and any other exception queues preset 16.
	 */
	public final boolean playAt(int index)
	{
		if(index >= 0 && index < this.currentQueue.size())
		{
			try
			{
				AppConfig.lyricService.release();
				if(this.playIndex(index))
				{
					this.player.start();
					this.playing = true;
					this.prepareTrack(this.currentTrack);
					return true;
				}else{
					this.playing = false;
					AppConfig.lyricService.setVisible(false);
					AppConfig.status = true;
					return false;
				}
			}catch(MediaException e){
				e.printStackTrace();
				this.playing = false;
				AppConfig.lyricService.setVisible(false);
				AppConfig.dialogQueue.addPreset(0);
				AppConfig.status = true;
				return false;
			}catch(Exception e){
				this.playing = false;
				AppConfig.lyricService.setVisible(false);
				AppConfig.dialogQueue.addPreset(16);
				AppConfig.status = true;
				return false;
			}
		}else{
			return false;
		}
	}

	/**
	 * Looks up the lyrics and the singer picture of track, only for a track of at least 60 seconds
	 * or of unknown length.
	 */
	public final void prepareTrack(SongInfo track)
	{
		if(track != null && (MediaUtils.microsToSeconds(track.duration) <= 0L || MediaUtils.microsToSeconds(track.duration) >= 60L))
		{
			AppConfig.lyricService.fetchLyric(track, this.getDuration(), AppConfig.lyricType, 0);
			AppConfig.avatarLoader.start(track, this, false);
		}
	}

	/**
	 * Only moves navIndex, and playPrevious plays the result. At 6 seconds or later the index
	 * stays put, so the skip restarts the current track. Earlier than that, modes 0 and 1 stop at
	 * index 0, mode 2 wraps to the last entry, and mode 3 steps back in shuffleOrder.
	 */
	public final void previousTrack()
	{
		if(this.currentQueue == null){
			return;
		}else if(MediaUtils.microsToMillis(this.getPosition()) < 6000L){
			switch(AppConfig.playMode)
			{
			case 0:
			case 1:
				this.navIndex = Math.max(0, this.navIndex - 1);
				return;
			case 2:
				this.navIndex = this.navIndex - 1 < 0 ? this.currentQueue.size() - 1 : this.navIndex - 1;
				return;
			case 3:
				this.navIndex = this.nextShuffleIndex(this.navIndex, -1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Modes 0 and 2 wrap from the last index to 0, mode 1 stops at the last index, and mode 3
	 * steps forward in shuffleOrder. In a queue of 5 with navIndex 4, modes 0 and 2 give 0 while
	 * mode 1 gives 4.
	 */
	public final void nextTrack()
	{
		if(this.currentQueue == null){
			return;
		}else{
			switch(AppConfig.playMode)
			{
			case 0:
				this.navIndex = this.navIndex + 1 >= this.currentQueue.size() ? 0 : this.navIndex + 1;
				return;
			case 1:
				this.navIndex = Math.min(this.currentQueue.size() - 1, this.navIndex + 1);
				return;
			case 2:
				this.navIndex = this.navIndex + 1 > this.currentQueue.size() - 1 ? 0 : this.navIndex + 1;
				return;
			case 3:
				if(this.navIndex < this.currentQueue.size()){
					this.navIndex = this.nextShuffleIndex(this.navIndex, 1);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each skip starts from the loaded index, so every skip moves exactly one step from the track
	 * that is playing.
	 */
	public final void syncNavIndex()
	{
		this.navIndex = this.currentIndex;
	}

	public final void playPrevious()
	{
		this.syncNavIndex();
		this.previousTrack();
		this.playNavIndex();
	}

	public final void playNext()
	{
		this.syncNavIndex();
		this.nextTrack();
		this.playNavIndex();
	}

	/**
	 * Commits a skip: when navIndex came back to the playing track, that track restarts from the
	 * beginning instead of being reloaded. A stopped player only loads the new track.
	 */
	private void playNavIndex()
	{
		if(this.navIndex == this.currentIndex)
		{
			boolean wasPlaying = this.playing;
			// With playerFromUrl on, the player is paused around the seek and resumed only if it
			// was playing before.
			if(AppConfig.playerFromUrl){
				this.pause();
			}
			this.seekTo(-1L);
			if(AppConfig.playerFromUrl && wasPlaying){
				this.resume();
			}
			AppConfig.lyricService.setVisible(true);
		}else if(this.playing){
			this.playAt(this.navIndex);
		}else{
			AppConfig.lyricService.release();
			this.playIndex(this.navIndex);
		}
	}

	/**
	 * Chooses what plays after end of media. Mode 0 replays the same track, mode 1 moves to the
	 * next index and stops at the last, mode 2 wraps to 0, and mode 3 follows shuffleOrder. When
	 * mode 1 is already at the end, or mode 3's index is out of range, the track is rewound and
	 * lyrics are shown without starting the player.
	 */
	private void advance()
	{
		int next;
		switch(AppConfig.playMode)
		{
		case 0:
			this.replay();
			return;
		case 1:
			next = Math.min(this.currentQueue.size() - 1, this.currentIndex + 1);
			if(next != this.currentIndex){
				// If the next track fails to load, advance recurses from the failed index (a failed
				// load leaves currentIndex at -1), so the next track after it is tried.
				if(!this.playAt(this.currentIndex + 1)) {
					this.currentIndex = next;
					this.advance();
				}
				return;
			}
			break;
		case 2:
			// In a queue of 3 at index 2, next is 0. In a queue of 1 at index 0, next is also 0,
			// which equals the current index, so the track replays.
			next = this.currentIndex + 1 > this.currentQueue.size() - 1 ? 0 : this.currentIndex + 1;
			if(next == this.currentIndex){
				this.replay();
				return;
			}

			if(!this.playAt(next)){
				this.currentIndex = next;
				this.advance();
			}
			return;
		case 3:
			if(this.currentIndex < this.currentQueue.size()){
				next = this.nextShuffleIndex(this.currentIndex, 1);
				if(next == this.currentIndex){
					this.replay();
					return;
				}

				if(!this.playAt(next)){
					this.advance();
				}
				return;
			}
			break;
		default:
			return;
		}

		this.seekTo(-1L);
		AppConfig.lyricService.setVisible(true);
	}

	/**
	 * Rewinds to the start and plays again, resetting lyrics. MMAPI treats the negative media time
	 * as zero.
	 */
	private void replay()
	{
		// Seeking and volume calls need at least a realized player.
		if(this.player != null && this.player.getState() != Player.CLOSED && this.player.getState() != Player.UNREALIZED)
		{
			AppConfig.lyricService.reset();
			try
			{
				this.player.setMediaTime(-1L);
				this.player.start();
			}catch(MediaException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Chooses between pause and resume from the playing flag, which the player's STARTED and
	 * STOPPED events keep up to date.
	 */
	public final void togglePlayback()
	{
		try
		{
			if(this.playing)
			{
				this.pause();
			}else{
				this.resume();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Lyric position is reset only when the seek succeeds. A MediaException, such as from media
	 * that cannot seek, leaves the position unchanged.
	 */
	public final void seekTo(long time)
	{
		if(this.player != null && this.player.getState() != Player.CLOSED && this.player.getState() != Player.UNREALIZED)
		{
			try
			{
				this.player.setMediaTime(time);
				AppConfig.lyricService.reset();
			}catch(MediaException e){
				;
			}
		}
	}

	// A forward seek stops 1000 short of the end, so it never lands exactly on the end.
	public final void seekForward(long step)
	{
		// With a duration of 200000000 and a position of 199500000, a step of 5000000 seeks to
		// 199999000.
		this.seekTo(Math.min(this.getPosition() + step, this.getDuration() - 1000L));
	}

	/**
	 * Clamped at 0, so a step larger than the position goes to the start. A position of 3000000
	 * with a step of 5000000 seeks to 0.
	 */
	public final void seekBackward(long step)
	{
		this.seekTo(Math.max(0L, this.getPosition() - step));
	}

	/**
	 * The level goes straight to VolumeControl, whose range is 0 to 100. A player without that
	 * control is left unchanged.
	 */
	public final void setVolume(int level)
	{
		if(this.player != null && this.player.getState() != Player.CLOSED && this.player.getState() != Player.UNREALIZED)
		{
			VolumeControl control;
			if((control = (VolumeControl)this.player.getControl("VolumeControl")) == null){
				return;
			}

			control.setLevel(level);
		}
	}

	/**
	 * Returns 0 both when no player is ready and when the player has no volume control.
	 */
	public final int getVolume()
	{
		int level = 0;
		if(this.player != null && this.player.getState() != Player.CLOSED && this.player.getState() != Player.UNREALIZED)
		{
			VolumeControl control;
			if((control = (VolumeControl)this.player.getControl("VolumeControl")) != null) {
				level = control.getLevel();
			}

			return level;
		}else{
			return 0;
		}
	}

	/**
	 * Returns the value cached by playIndex rather than querying again, and 0 when no player is
	 * open.
	 */
	public final long getDuration()
	{
		return this.player != null && this.player.getState() != Player.CLOSED ? this.duration : 0L;
	}

	/**
	 * Media time in microseconds, or 0 when no player is open.
	 */
	public final long getPosition()
	{
		return this.player != null && this.player.getState() != Player.CLOSED ? this.player.getMediaTime() : 0L;
	}

	/**
	 * Events are compared with == against the PlayerListener constants, so only those exact string
	 * objects match.
	 */
	public final void playerUpdate(Player sourcePlayer, String event, Object eventData)
	{
		if(event == PlayerListener.DEVICE_UNAVAILABLE)
		{
			this.playing = false;
		}else if(event == PlayerListener.DEVICE_AVAILABLE)
		{
			// After the audio device comes back, playback resumes at the position stored in
			// resumePosition.
			this.resume();
			this.seekTo(AppConfig.resumePosition);
		}else if(event == PlayerListener.STARTED)
		{
			this.playing = true;
		}else if(event == PlayerListener.STOPPED)
		{
			// A stop clears resumePosition, so a later DEVICE_AVAILABLE seeks back to 0.
			this.playing = false;
			AppConfig.resumePosition = 0L;
		}else if(event == PlayerListener.END_OF_MEDIA)
		{
			this.playing = false;
			AppConfig.resumePosition = 0L;
			AppConfig.lyricService.reset();
			// advance runs inside this callback and may close this player and open the next one.
			this.advance();
		}else if(event == PlayerListener.CLOSED)
		{
			this.playing = false;
			AppConfig.lyricService.setVisible(false);
		}
	}

	/**
	 * The index is cached until singerIndexDirty is set. It groups entries by singer, falling
	 * back to artist, and puts entries with neither under 未标识.
	 */
	public final Hashtable getArtistGroups()
	{
		if(!this.singerIndexDirty && this.byArtist != null){
			return this.byArtist;
		}else{
			this.byArtist = new Hashtable(5);
			if(this.tracks != null)
			{
				int size = this.tracks.size();
				for(int i = 0; i < size; ++i)
				{
					SongInfo entry = (SongInfo)this.tracks.elementAt(i);

					String singer;
					// A singer value takes precedence over artist even when empty, so an empty
					// singer with a set artist still ends up in the unlabelled group.
					if((singer = entry.singer) == null){
						singer = entry.artist;
					}

					if(singer != null && !singer.equals(""))
					{
						if(this.byArtist.containsKey(singer))
						{
							((Vector)this.byArtist.get(singer)).addElement(entry);
						}else{
							this.byArtist.put(singer, new Vector(5));
							((Vector)this.byArtist.get(singer)).addElement(entry);
						}
					}else if(this.byArtist.containsKey("未标识"))
					{
						((Vector)this.byArtist.get("未标识")).addElement(entry);
					}else{
						this.byArtist.put("未标识", new Vector(5));
						((Vector)this.byArtist.get("未标识")).addElement(entry);
					}
				}
			}

			this.singerIndexDirty = false;
			return this.byArtist;
		}
	}

	/**
	 * Files a newly tagged entry under its singer, or its artist when it has none. If the playing
	 * entry is in a singer queue, the queue follows it to its new group.
	 */
	public final void addToArtistGroup(SongInfo entry)
	{
		// The flag is set before the update, so the next getArtistGroups rebuilds the whole index
		// from tracks regardless of this change.
		this.singerIndexDirty = true;
		if(this.byArtist != null)
		{
			String singer;
			if((singer = entry.singer) == null){
				singer = entry.artist;
			}

			// Unlike getArtistGroups, an empty singer string gets a group of its own here.
			if(singer != null)
			{
				if(!this.byArtist.containsKey(singer)){
					this.byArtist.put(singer, new Vector(5));
				}
				((Vector)this.byArtist.get(singer)).addElement(entry);
				// The entry's position in its new group differs from the old one, so currentIndex
				// is looked up in the newly selected queue.
				if(AppConfig.lastListKind == 1 && this.currentTrack != null && this.currentTrack.equals(entry))
				{
					this.selectQueue(singer, 1);
					AppConfig.lastIndex = this.currentIndex = this.currentQueue.indexOf(entry);
					this.updateCurrentEntry();
				}
				// Saved at once, so the new singer is written to the database file.
				this.saveDatabase();
			}
		}
	}

	/**
	 * Groups main-library entries by the parent path of their file. The index is rebuilt only when
	 * folderIndexDirty is set or none exists yet. Entries without a parent path are left out.
	 */
	public final Hashtable getFolderGroups()
	{
		if(!this.folderIndexDirty && this.folderIndex != null){
			return this.folderIndex;
		}else{
			this.folderIndex = new Hashtable(5);
			for(int i = 0; i < this.tracks.size(); ++i)
			{
				SongInfo entry = (SongInfo)this.tracks.elementAt(i);
				String folder;
				if((folder = MediaUtils.getParentPath(entry.file.path)) != null)
				{
					if(this.folderIndex.containsKey(folder))
					{
						((Vector)this.folderIndex.get(folder)).addElement(entry);
					}else{
						this.folderIndex.put(folder, new Vector(5));
						((Vector)this.folderIndex.get(folder)).addElement(entry);
					}
				}
			}

			this.folderIndexDirty = false;
			return this.folderIndex;
		}
	}

	// 随机播放顺序：把随机选中的位置与末位交换
	private void reshuffle()
	{
		if(this.currentQueue == null)
		{
			this.shuffleOrder = new int[0];
			return;
		}
		// An empty queue gives an empty array, so the loop below never runs and the modulo never
		// divides by 0.
		this.shuffleOrder = new int[this.currentQueue.size()];
		for(int i = 0; i < this.shuffleOrder.length; ++i)
		{
			this.shuffleOrder[i] = i;
		}
		// Each round swaps one randomly chosen slot with the last slot.
		for(int i = 0; i < this.shuffleOrder.length; ++i)
		{
			// The unsigned shift clears the sign bit, so the remainder is never negative even when
			// nextInt returns a negative number.
			int pick = (this.random.nextInt() >>> 1) % this.shuffleOrder.length;
			int swap = this.shuffleOrder[pick];
			this.shuffleOrder[pick] = this.shuffleOrder[this.shuffleOrder.length - 1];
			this.shuffleOrder[this.shuffleOrder.length - 1] = swap;
		}
	}

	/**
	 * Finds index in shuffleOrder and returns the index step places away, wrapping in both
	 * directions. For the order {2,0,1}, index 0 is at position 1, so step 1 gives 1 and step -1
	 * gives 2. An out-of-range or missing index gives -1.
	 */
	int nextShuffleIndex(int index, int step)
	{
		int position = -1;
		if(index >= 0 && index < this.shuffleOrder.length)
		{
			for(int i = 0; i < this.shuffleOrder.length; ++i)
			{
				if(this.shuffleOrder[i] == index)
				{
					position = i;
					break;
				}
			}
			if(position != -1)
			{
				return this.shuffleOrder[(position + step + this.shuffleOrder.length) % this.shuffleOrder.length];
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Reads the database written by saveDatabase, splits entries into tracks and shortSongs by
	 * duration, and queues playlist names in playlistFiles for loadPlaylistFiles. Returns false
	 * when file support, the file or memory is missing. Other exceptions are printed and the
	 * method still returns true, keeping whatever was read.
	 */
	boolean loadLibrary()
	{
		AppConfig.songCount = 0;
		AppConfig.shortSongCount = 0;
		if(this.fileUtil == null){
			return false;
		}else{
			try
			{
				String path;
				if(!FileUtil.exists(path = AppConfig.defaultDrive + "KuGou/data/" + "kugou.db")){
					return false;
				}

				// openInputStream fills remaining with a byte count, which the loop counts down as
				// bytes are consumed.
				int[] remaining = new int[1];
				InputStream stream;
				if((stream = FileUtil.openInputStream(path, remaining)) == null){
					return false;
				}

				// These must stay identical to the copies in saveDatabase, because keys are
				// matched as decoded strings.
				final String KEY_BEGIN = "\u5f00\u7aef";
				final String KEY_END = "\u7ed3\u675f";
				final String KEY_LIST = "\u5217\u8868";
				final String KEY_PATH = "\u8def\u5f84";
				final String KEY_TITLE = "\u6b4c\u540d";
				final String KEY_ARTIST = "\u6b4c\u624b";
				final String KEY_ALBUM = "\u4e13\u8f91";
				final String KEY_GENRE = "\u6d41\u6d3e";
				final String KEY_BIT_RATE = "\u6bd4\u7387";
				final String KEY_SAMPLE_RATE = "\u7801\u7387";
				final String KEY_DURATION = "\u65f6\u95f4";
				final String KEY_SIZE = "\u5927\u5c0f";
				final String KEY_CHANNEL_MODE = "\u53d1\u884c";
				final String KEY_YEAR = "\u58f0\u9053";
				final String KEY_COMMENT = "\u66f2\u53f7";
				final String KEY_SINGER = "\u5934\u50cf";
				// Each key is two characters above U+4E00, which take three UTF-8 bytes each,
				// hence 6 bytes.
				byte[] keyBytes = new byte[6];
				// Lengths are 4 bytes, read back with bytesToLong from what longToBytes wrote.
				byte[] lengthBytes = new byte[4];
				SongInfo entry = null;

				// 数据库格式：6字节键名，除开端/结束外后随4字节长度与内容
				while(remaining[0] > 0)
				{
					// remaining drops by the bytes actually read, and the loop ends once it
					// reaches 0.
					remaining[0] -= stream.read(keyBytes);
					String key;
					// A begin key starts a new entry. Field records that arrive with no open entry
					// are skipped by the entry != null checks.
					if((key = new String(keyBytes, this.encoding)).equals(KEY_BEGIN))
					{
						entry = new SongInfo();
						continue;
					}

					if(key.equals(KEY_END))
					{
						long seconds;
						// Uses the same split as addSong: a known duration under 60 seconds goes
						// to shortSongs, while 0 (unknown) or 60 and above goes to tracks.
						if((seconds = MediaUtils.microsToSeconds(entry.duration)) < 60L && seconds != 0L)
						{
							if(this.shortSongs == null){
								this.shortSongs = new Vector(100);
							}

							// songCount and shortSongCount count the main and short lists. They are
							// reset at the top of this method and adjusted in addSong and the
							// remove methods.
							++AppConfig.shortSongCount;
							this.shortSongs.addElement(entry);
						}else
						{
							if(this.tracks == null){
								this.tracks = new Vector(100);
							}

							++AppConfig.songCount;
							this.tracks.addElement(entry);
						}

						entry = null;
						continue;
					}

					// List records sit outside entries and carry only a playlist name. The name is
					// queued and parsed later, so its playlist file must still exist then.
					if(key.equals(KEY_LIST))
					{
						remaining[0] -= stream.read(lengthBytes);
						int listLength;
						byte[] listBytes = new byte[listLength = (int)MediaUtils.bytesToLong(lengthBytes)];
						stream.read(listBytes);
						remaining[0] -= listLength;
						this.playlistFiles.addElement(new String(listBytes, this.encoding));
						continue;
					}

					remaining[0] -= stream.read(lengthBytes);
					int length;
					// A zero length reads no value bytes, and the field keeps its SongInfo
					// default.
					if((length = (int)MediaUtils.bytesToLong(lengthBytes)) > 0)
					{
						byte[] value = new byte[length];
						stream.read(value);
						remaining[0] -= length;
						if(key.equals(KEY_PATH) && entry != null)
						{
							entry.setPath(new String(value, this.encoding));
							continue;
						}
						if(key.equals(KEY_TITLE) && entry != null)
						{
							entry.title = new String(value, this.encoding);
							continue;
						}
						if(key.equals(KEY_ARTIST) && entry != null)
						{
							entry.artist = new String(value, this.encoding);
							continue;
						}
						// The key-to-field pairing here must mirror saveDatabase exactly. The
						// field written under each key there is the field read back here, even
						// where the stored key word and the field differ.
						if(key.equals(KEY_ALBUM) && entry != null)
						{
							entry.album = new String(value, this.encoding);
							continue;
						}
						if(key.equals(KEY_GENRE) && entry != null)
						{
							entry.genre = new String(value, this.encoding);
							continue;
						}
						if(key.equals(KEY_BIT_RATE) && entry != null)
						{
							// Numbers are stored as decimal text and parsed back. A malformed
							// number throws and ends the load there, keeping the entries already
							// read.
							entry.bitRate = Integer.parseInt(new String(value, this.encoding));
							continue;
						}
						if(key.equals(KEY_SAMPLE_RATE) && entry != null)
						{
							entry.sampleRate = Integer.parseInt(new String(value, this.encoding));
							continue;
						}
						if(key.equals(KEY_DURATION) && entry != null)
						{
							entry.duration = Long.parseLong(new String(value, this.encoding));
							continue;
						}
						if(key.equals(KEY_SIZE) && entry != null)
						{
							entry.size = Long.parseLong(new String(value, this.encoding));
							continue;
						}
						if(key.equals(KEY_CHANNEL_MODE) && entry != null)
						{
							entry.channelMode = new String(value, this.encoding);
							continue;
						}
						if(key.equals(KEY_YEAR) && entry != null)
						{
							entry.year = new String(value, this.encoding);
							continue;
						}
						if(key.equals(KEY_COMMENT) && entry != null)
						{
							entry.comment = new String(value, this.encoding);
							continue;
						}
						if(key.equals(KEY_SINGER) && entry != null)
						{
							entry.singer = new String(value, this.encoding);
						}
					}
				}

				stream.close();
			}catch(Exception e){
				e.printStackTrace();
			}catch(OutOfMemoryError e){
				return false;
			}

			return true;
		}
	}

	/**
	 * Builds the whole file in memory and writes it with a single call, so a failure before
	 * writeFile leaves the old file as it was. synchronized keeps two saves from running at once.
	 */
	public final synchronized void saveDatabase()
	{
		if(this.fileUtil == null){
			return;
		}else{
			try
			{
				if(!FileUtil.ensureDirectory(AppConfig.defaultDrive + "KuGou/data/")){
					return;
				}

				final String KEY_BEGIN = "\u5f00\u7aef";
				final String KEY_END = "\u7ed3\u675f";
				final String KEY_LIST = "\u5217\u8868";
				final String KEY_PATH = "\u8def\u5f84";
				final String KEY_TITLE = "\u6b4c\u540d";
				final String KEY_ARTIST = "\u6b4c\u624b";
				final String KEY_ALBUM = "\u4e13\u8f91";
				final String KEY_GENRE = "\u6d41\u6d3e";
				final String KEY_BIT_RATE = "\u6bd4\u7387";
				final String KEY_SAMPLE_RATE = "\u7801\u7387";
				final String KEY_DURATION = "\u65f6\u95f4";
				final String KEY_SIZE = "\u5927\u5c0f";
				final String KEY_CHANNEL_MODE = "\u53d1\u884c";
				final String KEY_YEAR = "\u58f0\u9053";
				final String KEY_COMMENT = "\u66f2\u53f7";
				final String KEY_SINGER = "\u5934\u50cf";
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				byte[] bytes;

				// Pass 0 writes the main list and pass 1 writes the short list. Both use the same
				// record layout, and loadLibrary splits them again by duration.
				for(int pass = 0; pass < 2; ++pass)
				{
					Vector list;
					if(pass == 0){
						list = this.tracks;
					}else{
						list = this.shortSongs;
					}

					if(list != null)
					{
						for(int i = 0; i < list.size(); ++i)
						{
							SongInfo entry = (SongInfo)list.elementAt(i);
							stream.write(KEY_BEGIN.getBytes(this.encoding));
							// Each field is written as key, 4-byte length, then the value bytes.
							// Empty strings are skipped the same way as null ones.
							if(entry.file.path != null && entry.file.path.length() != 0)
							{
								stream.write(KEY_PATH.getBytes(this.encoding));
								bytes = entry.file.path.getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.title != null && entry.title.length() != 0)
							{
								stream.write(KEY_TITLE.getBytes(this.encoding));
								bytes = entry.title.getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.artist != null && entry.artist.length() != 0)
							{
								stream.write(KEY_ARTIST.getBytes(this.encoding));
								bytes = entry.artist.getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.album != null && entry.album.length() != 0)
							{
								stream.write(KEY_ALBUM.getBytes(this.encoding));
								bytes = entry.album.getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.genre != null && entry.genre.length() != 0)
							{
								stream.write(KEY_GENRE.getBytes(this.encoding));
								bytes = entry.genre.getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.bitRate != -1)
							{
								stream.write(KEY_BIT_RATE.getBytes(this.encoding));
								bytes = (new StringBuffer()).append("").append(entry.bitRate).toString().getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.sampleRate != -1)
							{
								stream.write(KEY_SAMPLE_RATE.getBytes(this.encoding));
								bytes = (new StringBuffer()).append("").append(entry.sampleRate).toString().getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							// Fields equal to their "unset" value (0, -1 or null) are left out, so
							// a reload keeps the SongInfo defaults for them.
							if(entry.duration != 0L)
							{
								stream.write(KEY_DURATION.getBytes(this.encoding));
								bytes = (new StringBuffer()).append("").append(entry.duration).toString().getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.size != -1L)
							{
								stream.write(KEY_SIZE.getBytes(this.encoding));
								bytes = (new StringBuffer()).append("").append(entry.size).toString().getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							// year, channelMode and comment are written even when empty, unlike
							// the other text fields. loadLibrary then reads a length of 0 and
							// keeps the default.
							if(entry.year != null)
							{
								stream.write(KEY_YEAR.getBytes(this.encoding));
								bytes = entry.year.getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.channelMode != null)
							{
								stream.write(KEY_CHANNEL_MODE.getBytes(this.encoding));
								bytes = entry.channelMode.getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.comment != null)
							{
								stream.write(KEY_COMMENT.getBytes(this.encoding));
								bytes = entry.comment.getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.singer != null && entry.singer.length() != 0)
							{
								stream.write(KEY_SINGER.getBytes(this.encoding));
								bytes = entry.singer.getBytes(this.encoding);
								stream.write(MediaUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							stream.write(KEY_END.getBytes(this.encoding));
						}
					}
				}

				// Playlist names follow all entries as list records, encoded the same way
				// writePlaylist encodes file paths.
				if(this.playlists != null)
				{
					Enumeration keys = this.playlists.keys();

					while(keys.hasMoreElements())
					{
						stream.write(KEY_LIST.getBytes(this.encoding));
						String name = (String)keys.nextElement();
						if(!AppConfig.gb2312FileNames){
							name = MediaUtils.buildEncodedPath(name, true);
						}

						bytes = name.getBytes(this.encoding);
						stream.write(MediaUtils.longToBytes(bytes.length));
						stream.write(bytes);
					}
				}

				stream.flush();
				// The file sits at a fixed name in the data folder on defaultDrive, the same path
				// loadLibrary reads.
				FileUtil.writeFile(AppConfig.defaultDrive + "KuGou/data/" + "kugou.db", stream.toByteArray());
				stream.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rewrites every playlist file from the table. Each name doubles as the file path it is
	 * written to.
	 */
	private synchronized void saveAllPlaylists()
	{
		if(this.playlists != null && this.fileUtil != null)
		{
			// The result is not checked, and each writePlaylist call handles its own errors.
			FileUtil.ensureDirectory(AppConfig.defaultDrive + "KuGou/kugouplaylist/");
			Enumeration keys = this.playlists.keys();

			while(keys.hasMoreElements())
			{
				this.writePlaylist((String)keys.nextElement());
			}
		}
	}

	/**
	 * Writes an #EXTM3U header and then one UTF-8 path per line to the path given by name, encoded
	 * by buildEncodedPath unless gb2312FileNames is on. Entries without a path are skipped.
	 */
	private void writePlaylist(String name)
	{
		if(this.fileUtil == null){
			return;
		}

		Vector list = (Vector)this.playlists.get(name);

		try
		{
			String path = name;
			if(!AppConfig.gb2312FileNames){
				path = MediaUtils.buildEncodedPath(path, true);
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write("#EXTM3U".getBytes("UTF-8"));
			// Byte 10 is the line feed that parsePlaylist splits lines on.
			stream.write(10);

			for(int i = 0; i < list.size(); ++i)
			{
				SongInfo entry = (SongInfo)list.elementAt(i);
				if(entry.file.path != null && entry.file.path.length() != 0)
				{
					stream.write(entry.file.path.getBytes("UTF-8"));
					stream.write(10);
				}
			}

			stream.flush();
			FileUtil.writeFile(path, stream.toByteArray());
			stream.close();
		}catch(IOException e){
			e.printStackTrace();
		}catch(SecurityException e){
			;
		}
	}

	/**
	 * Returns false to stop the whole scan: when the library is full, when scanCancelled cancels the
	 * scan, or when a subdirectory returned false. Recursion stops at depth 10, and that depth
	 * counts as success.
	 */
	private boolean scanDirectory(String directory, int depth)
	{
		if(depth >= 10){
			return true;
		}else{
			// Counts the directories entered. reload and openList reset it to 0.
			AppConfig.layoutParam++;

			try
			{
				// Read access is enough, since only the directory listing is needed.
				FileConnection connection = (FileConnection)Connector.open("file:///" + directory, Connector.READ);
				Enumeration names = connection.list();
				// The listing enumeration is used after the connection is closed. Entries are
				// taken one at a time while checking scanCancelled.
				connection.close();

				while(!AppConfig.scanCancelled)
				{
					if(!names.hasMoreElements()) {
						return true;
					}

					String name = (String)names.nextElement();
					String fullPath = directory + name;
					// FileConnection.list marks directories with a trailing slash, so those
					// entries are recursed into with the full path as the new directory.
					if(!name.endsWith("/"))
					{
						// The .m3u test is case-sensitive, unlike the audio suffix test below. The
						// file is only queued here and is parsed after the scan.
						if(name.endsWith(".m3u")){
							this.playlistFiles.addElement(fullPath);
						}

						for(int i = 0; i < this.audioExtensions.length; ++i)
						{
							if(name.toLowerCase().endsWith(this.audioExtensions[i]))
							{
								boolean added = this.addSong(new SongInfo(fullPath));
								if(!added)
								{
									// A false result means a list is full, which ends the whole
									// scan.
									return added;
								}
								break;
							}
						}
					}else
					{
						boolean completed;
						if(!(completed = this.scanDirectory(fullPath, depth + 1))){
							return completed;
						}
					}
				}

				// Reached only when scanCancelled is set, so the caller stops as well.
				return false;
			}catch(IOException e){
				// An unreadable directory is skipped and the scan carries on.
				e.printStackTrace();
				return true;
			}catch(SecurityException e){
				return true;
			}
		}
	}

	/**
	 * Parses every queued path and then empties the queue, so each queued path is parsed once. The
	 * paths come from scanDirectory and loadLibrary.
	 */
	void loadPlaylistFiles()
	{
		if(this.playlists == null){
			this.playlists = new Hashtable(5);
		}

		if(this.playlistFiles != null && this.playlistFiles.size() != 0)
		{
			for(int i = 0; i < this.playlistFiles.size(); ++i) {
				this.parsePlaylist((String)this.playlistFiles.elementAt(i));
			}

			this.playlistFiles.removeAllElements();
		}
	}

	/**
	 * Reads an M3U file whose first 7 bytes must be #EXTM3U, creates a playlist named after its
	 * path, and adds each listed file. Known entries are reused from tracks, so the playlist
	 * shares objects with the library. Unknown ones go through addSong first.
	 */
	private void parsePlaylist(String path)
	{
		if(this.fileUtil == null){
			return;
		}else{
			try
			{
				int[] remaining = new int[1];
				InputStream stream;
				if((stream = FileUtil.openInputStream(path, remaining)) == null){
					return;
				}

				byte[] header = new byte[7];
				remaining[0] -= stream.read(header);
				if(!new String(header, "UTF-8").equals("#EXTM3U")){
					return;
				}

				// Playlist names are stored in decoded form when gb2312FileNames is off.
				// writePlaylist and saveDatabase encode them again, so a name round-trips through
				// the same pair of calls.
				if(!AppConfig.gb2312FileNames){
					path = MediaUtils.decodePath(path);
				}

				// createPlaylist returns false for an existing name, and the lines are then added
				// to that list, with addToPlaylist skipping duplicates.
				this.createPlaylist(path);
				// After the header read, remaining counts only the bytes that follow it.
				byte[] content = new byte[remaining[0]];
				stream.read(content);
				stream.close();
				// Scanning starts at 1, which skips the first byte after the header, normally the
				// header's own line feed.
				int position = 1;

				while(position < remaining[0])
				{
					// 跳过以 '#' 开头的注释行
					if(content[position] == 35)
					{
						position++;
						while(content[position++] != 10){
							;
						}
						continue;
					}

					int start = position;
					while(content[position++] != 10){
						;
					}

					// Position is one past the line feed here, so end is the last byte before it.
					// For a line "a/b.mp3\n" starting at 0, position becomes 8 and end is 6, which
					// gives 7 bytes. A carriage return before the line feed is left out too.
					int end = position - 2;
					if(end >= start && content[end] == 13){
						end--;
					}
					byte[] line = new byte[end - start + 1];
					System.arraycopy(content, start, line, 0, line.length);
					String entryPath = new String(line, "UTF-8");
					boolean underRoot = false;

					for(int i = 0; i < AppConfig.drivePaths.length; ++i)
					{
						if(entryPath.startsWith(AppConfig.drivePaths[i]))
						{
							underRoot = true;
							break;
						}
					}

					// Only entries under one of the scan roots in drivePaths are kept. Other
					// paths in the file are skipped silently.
					if(underRoot)
					{
						SongInfo entry = new SongInfo(entryPath);
						// contains uses SongInfo.equals to find a matching library entry, and that
						// library object is the one added to the playlist.
						if(this.tracks != null && this.tracks.contains(entry))
						{
							this.addToPlaylist((SongInfo)this.tracks.elementAt(this.tracks.indexOf(entry)), path);
							continue;
						}

						// addSong may put the entry into shortSongs or refuse it at the limit.
						// addToPlaylist then finds it missing from tracks and adds nothing.
						this.addSong(entry);
						this.addToPlaylist(entry, path);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false only when a list already holds more than 1000 entries, which tells
	 * scanDirectory to stop. A duplicate returns true without reading its tags again.
	 */
	private boolean addSong(SongInfo entry)
	{
		if(this.tracks == null){
			this.tracks = new Vector();
		}

		// The test is > 1000, so with 1000 entries the next one is still added, and up to 1001
		// fit.
		if(this.tracks.size() > 1000){
			return false;
		}

		if(this.tracks.contains(entry)){
			return true;
		}

		try
		{
			// The entry is still added when reading tags fails, using whatever duration it ends up
			// with.
			entry.loadInfo(true, false, false, AppConfig.platformType);
		}catch(Exception e){
			// 读取标签失败时仍按文件加入
		}

		long seconds;
		if((seconds = MediaUtils.microsToSeconds(entry.duration)) < 60L && seconds != 0L)
		{
			// A negative duration passes the outer test but fails this one, so that entry joins
			// neither list while true is still returned.
			if(seconds > 0L)
			{
				if(this.shortSongs == null){
					this.shortSongs = new Vector();
				}

				if(this.shortSongs.size() > 1000){
					return false;
				}

				if(this.shortSongs.contains(entry)){
					return true;
				}

				this.shortSongs.addElement(entry);
				AppConfig.shortSongCount++;
			}
		}else{
			this.tracks.addElement(entry);
			AppConfig.songCount++;
		}

		// serviceRepaints blocks until the canvas has painted, so progress is drawn during a long
		// scan on the calling thread.
		KuGouPlayer.canvas.repaint();
		KuGouPlayer.canvas.serviceRepaints();
		this.singerIndexDirty = true;
		this.folderIndexDirty = true;
		return true;
	}

	// 希尔排序：按歌名（无歌名时按文件名）
	public final void sortByName()
	{
		SongInfo current = this.currentTrack;
		int gap = 1;
		int size = this.tracks.size();

		// Gaps follow 1, 4, 13, 40 and so on, starting at the first value above size/3. A size of
		// 20 uses gaps 13, 4, then 1.
		for(; gap <= size / 3; gap = gap * 3 + 1){
			;
		}

		for(; gap > 0; gap = (gap - 1) / 3)
		{
			for(int i = gap; i < size; ++i)
			{
				SongInfo entry = (SongInfo)this.tracks.elementAt(i);
				int j;

				// Entries whose name is greater than entry's shift up by gap. String.compareTo
				// compares UTF-16 code units, so case and locale are not taken into account.
				for(j = i; j - gap >= 0; j -= gap)
				{
					SongInfo other = (SongInfo)this.tracks.elementAt(j - gap);

					String otherName;
					if((otherName = other.title) == null){
						otherName = MediaUtils.getFileName(other.file.path);
					}

					String entryName;
					if((entryName = entry.title) == null){
						entryName = MediaUtils.getFileName(entry.file.path);
					}

					if(otherName.compareTo(entryName) <= 0){
						break;
					}

					this.tracks.setElementAt(other, j);
				}

				this.tracks.setElementAt(entry, j);
			}
		}

		// Sorting moves entries, so the playing entry's index is looked up again when the main
		// list is the queue. Other queues are separate vectors and keep their order.
		if(this.currentQueue == this.tracks)
		{
			AppConfig.lastIndex = this.currentIndex = this.tracks.indexOf(current);
			this.updateCurrentEntry();
		}
	}

	// 希尔排序：按歌手
	public final void sortByArtist()
	{
		SongInfo current = this.currentTrack;
		int gap = 1;
		int size = this.tracks.size();

		for(; gap <= size / 3; gap = gap * 3 + 1){
			;
		}

		for(; gap > 0; gap = (gap - 1) / 3)
		{
			for(int i = gap; i < size; ++i)
			{
				SongInfo entry = (SongInfo)this.tracks.elementAt(i);
				int j;

				for(j = i; j - gap >= 0; j -= gap)
				{
					SongInfo other = (SongInfo)this.tracks.elementAt(j - gap);

					String otherSinger;
					if((otherSinger = other.singer) == null){
						otherSinger = other.artist;
					}

					// Entries with neither singer nor artist sort as an empty string and so come
					// first.
					if(otherSinger == null){
						otherSinger = "";
					}

					String entrySinger;
					if((entrySinger = entry.singer) == null){
						entrySinger = entry.artist;
					}

					if(entrySinger == null){
						entrySinger = "";
					}

					if(otherSinger.compareTo(entrySinger) <= 0){
						break;
					}

					this.tracks.setElementAt(other, j);
				}

				this.tracks.setElementAt(entry, j);
			}
		}

		// Same re-lookup as in sortByName, since the main list's order has changed.
		if(this.currentQueue == this.tracks)
		{
			AppConfig.lastIndex = this.currentIndex = this.tracks.indexOf(current);
			this.updateCurrentEntry();
		}
	}
}
