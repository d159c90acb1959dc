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
	private String[] audioExtensions;
	FileEntry currentEntry;
	Vector songs;
	Hashtable playlists;
	Hashtable singerIndex;
	Vector shortSongs;
	private Hashtable folderIndex;
	Vector queue;
	private Vector playlistFiles = new Vector();
	private int[] shuffleOrder;
	private Random random;
	boolean singerIndexDirty;
	private boolean folderIndexDirty;
	private String encoding = "UTF-8";
	Player player;
	boolean playing;
	int currentIndex;
	int navIndex;
	private long duration;
	Config config;

	public PlaylistManager()
	{
		this.songs = new Vector();
		this.audioExtensions = AppUtils.getSupportedTypeNames("audio");
		this.random = new Random(System.currentTimeMillis());
		// The config is created only when isPaused is set. Without it, every load and save method
		// returns immediately.
		if (AppConfig.isPaused)
		{
			this.config = new Config();
		}
		this.resetPlaybackState();
	}

	public final void createEmptyLibrary()
	{
		this.songs = new Vector(100);
		this.playlists = new Hashtable(5);
	}

	private void resetPlaybackState()
	{
		AppConfig.displayedSequence = -1;
		AppConfig.displayedIndex = -1;
		this.currentIndex = -1;
		this.currentEntry = null;
		this.queue = null;
		this.playing = false;
		AppConfig.book = 0;
		AppConfig.lastDataPos = 0;
		AppConfig.lastNextIndex = 0;
		AppConfig.floatParam = 0;
		AppConfig.loadedCount = 0;
	}

	/**
	 * This rebuilds the library from every root in cachedString. The loop stops at the first root
	 * whose scan returns false, which happens when the song limit is hit or the scan is cancelled
	 * by isArmed. Before clearing, the album and known size of entries equal to old ones are
	 * copied over.
	 */
	public final void rescanAll()
	{
		AppConfig.lastScanIndex.reset();
		this.releasePlayer();
		// The old entries are copied into a separate vector because clearAll empties the songs
		// vector in place.
		int count = this.songs == null ? 0 : this.songs.size();
		Vector previous = new Vector(count);
		int i;
		for(i = 0; i < count; ++i)
		{
			previous.addElement(this.songs.elementAt(i));
		}
		this.clearAll();
		AppConfig.layoutParam = 0;
		i = 0;
		while(i < AppConfig.cachedString.length && this.scanDirectory(AppConfig.cachedString[i], 0)){
			i++;
		}
		if(!AppConfig.isArmed)
		{
			this.loadPlaylistFiles();
		}else{
			this.playlists = new Hashtable(5);
		}
		if(this.songs != null)
		{
			int size = this.songs.size();
			for(int s = 0; s < size; ++s)
			{
				int previousSize = previous.size();
				for(int p = 0; p < previousSize; ++p)
				{
					FileEntry entry = (FileEntry)this.songs.elementAt(s);
					FileEntry old = (FileEntry)previous.elementAt(p);
					if(entry.equals(old))
					{
						entry.album = old.album;
						// The old size is kept only when the fresh scan found none. A size of 0 is
						// treated as unknown.
						if(entry.size == 0L)
						{
							entry.size = old.size;
						}
					}
				}
			}
		}
		previous.removeAllElements();
		System.gc();
		if(this.ensureDirectories())
		{
			this.saveDatabase();
		}
		this.reshuffle();
	}

	/**
	 * Mode 0 replaces the library with the contents of this folder and keeps the album of matching
	 * entries. Any other mode adds the folder's songs to the existing library.
	 */
	public final void scanFolder(String folder, int mode)
	{
		AppConfig.lastScanIndex.reset();
		this.releasePlayer();
		Vector previous = null;
		if(mode == 0)
		{
			int size = this.songs.size();
			previous = new Vector(size);
			for(int i = 0; i < size; ++i)
			{
				previous.addElement(this.songs.elementAt(i));
			}
			this.clearAll();
		}
		AppConfig.layoutParam = 0;
		this.scanDirectory(folder, 0);
		this.loadPlaylistFiles();
		if(mode == 0 && this.songs != null)
		{
			int size = this.songs.size();
			for(int s = 0; s < size; ++s)
			{
				int previousSize = previous.size();
				for(int p = 0; p < previousSize; ++p)
				{
					FileEntry entry = (FileEntry)this.songs.elementAt(s);
					FileEntry old = (FileEntry)previous.elementAt(p);
					if(entry.equals(old))
					{
						entry.album = old.album;
					}
				}
			}
			previous.removeAllElements();
		}
		System.gc();
		this.saveAll();
		this.reshuffle();
	}

	public final void saveAll()
	{
		this.saveDatabase();
		this.saveAllPlaylists();
	}

	public final void savePlaylist(String name)
	{
		if(name == null)
		{
			this.saveAll();
			return;
		}
		this.writePlaylist(name);
	}

	public final boolean addToPlaylist(FileEntry entry, String name)
	{
		// An entry is added only if it is in the library and not already in the playlist.
		if(!this.playlists.containsKey(name)){
			return false;
		}
		if(this.songs.contains(entry) && !((Vector)this.playlists.get(name)).contains(entry)){
			((Vector)this.playlists.get(name)).addElement(entry);
			return true;
		}
		return false;
	}

	public final boolean createPlaylist(String name)
	{
		if(this.playlists == null){
			this.playlists = new Hashtable(5);
		}

		if(this.playlists.containsKey(name)){
			return false;
		}else{
			this.playlists.put(name, new Vector());
			// The loaded count grows with every playlist created, including those created while
			// parsing playlist files.
			AppConfig.loadedCount++;
			return true;
		}
	}

	public final Vector getPlaylist(String name)
	{
		if(this.playlists == null){
			return new Vector(0);
		}else{
			return (Vector)this.playlists.get(name);
		}
	}

	public final Vector getFolder(String folder)
	{
		if(this.folderIndex == null){
			return new Vector(0);
		}else{
			return (Vector)this.folderIndex.get(folder);
		}
	}

	/**
	 * Every required directory must exist or be creatable. The chain stops at the first failure,
	 * and that failure prevents saveDatabase in rescanAll.
	 */
	public final boolean ensureDirectories()
	{
		if(this.config == null){
			return false;
		}else if(!Config.ensureDirectory(AppConfig.defaultRoot + "KuGou/"))
		{
			return false;
		}else if(!Config.ensureDirectory(AppConfig.defaultRoot + "KuGou/data/"))
		{
			return false;
		}else if(!Config.ensureDirectory(AppConfig.currentRoot))
		{
			return false;
		}else if(!Config.ensureDirectory(AppConfig.defaultRoot + "KuGou/singerres/"))
		{
			return false;
		}else if(!Config.ensureDirectory(AppConfig.defaultRoot + "KuGou/kugouplaylist/"))
		{
			return false;
		}else if(!Config.ensureDirectory(AppConfig.defaultRoot + AppConfig.bgImageDir))
		{
			return false;
		}else
		{
			return true;
		}
	}

	/**
	 * Modes: 0 is all songs, 1 a singer group, 2 a playlist, 3 a folder, and 4 the short songs. An
	 * unknown key leaves the queue as it was, but still updates the displayed sequence and
	 * reshuffles.
	 */
	public final void selectQueue(String key, int mode)
	{
		Vector selected;
		switch(mode)
		{
		case 0:
			if(this.queue == this.songs){
				return;
			}

			this.queue = this.songs;
			break;
		case 1:
			if(this.singerIndex == null){
				this.singerIndex = this.buildSingerIndex();
			}

			if(this.singerIndex != null && this.singerIndex.containsKey(key) && (selected = (Vector)this.singerIndex.get(key)) != null){
				// Vector equality compares contents, so a different group holding the same entries
				// counts as already selected.
				if(selected.equals(this.queue)){
					return;
				}
				this.queue = selected;
			}
			break;
		case 2:
			if(this.playlists != null && this.playlists.containsKey(key)){
				selected = (Vector)this.playlists.get(key);
				if(selected.equals(this.queue)){
					return;
				}
				this.queue = selected;
			}
			break;
		case 3:
			if(this.folderIndex == null){
				this.folderIndex = this.buildFolderIndex();
			}

			if(this.folderIndex != null && this.folderIndex.containsKey(key)){
				selected = (Vector)this.folderIndex.get(key);
				if(selected.equals(this.queue)){
					return;
				}
				this.queue = selected;
			}
			break;
		case 4:
			if(this.queue == this.shortSongs){
				return;
			}

			this.queue = this.shortSongs;
			break;
		default:
			break;
		}

		AppConfig.displayedSequence = mode;
		AppConfig.displayedName = key;
		KuGouPlayer.canvas.scrollX = 0;
		KuGouPlayer.canvas.lineOffset = 0;
		KuGouPlayer.canvas.scrollTick = 0;
		KuGouPlayer.canvas.pauseTicks = 0;
		KuGouPlayer.canvas.scrollForward = false;
		this.reshuffle();
	}

	public final boolean removeSong(FileEntry entry)
	{
		if(!this.songs.contains(entry)){
			return false;
		}else{
			boolean playing = false;
			// A state of 0 is Player.CLOSED. Only a player that is still open on the removed entry
			// is released.
			if(this.player != null && this.player.getState() != 0 && this.currentEntry != null && this.currentEntry.equals(entry)){
				AppConfig.lastScanIndex.setActive(false);
				this.releasePlayer();
				playing = true;
			}

			this.songs.removeElement(entry);
			this.saveDatabase();
			if(this.queue != null && this.queue != this.songs){
				this.queue.removeElement(entry);
			}

			// The library count is decremented even when the removed entry lay in another queue.
			AppConfig.book = Math.max(0, AppConfig.book - 1);

			Enumeration keys = this.playlists.keys();
			while(keys.hasMoreElements()){
				this.removeFromPlaylist(entry, (String)keys.nextElement());
			}

			if(!playing && this.currentEntry != null){
				// The current entry is looked up again because removals shift indexes. If it is no
				// longer in the queue, currentIndex becomes -1 and currentEntry is cleared.
				AppConfig.displayedIndex = this.currentIndex = this.queue.indexOf(this.currentEntry);
				this.updateCurrentEntry();
			}

			this.reshuffle();
			this.singerIndexDirty = true;
			this.folderIndexDirty = true;
			return true;
		}
	}

	public final boolean removeShortSong(FileEntry entry)
	{
		if(!this.shortSongs.contains(entry)){
			return false;
		}else{
			boolean playing = false;
			if(this.player != null && this.player.getState() != 0 && this.currentEntry != null && this.currentEntry.equals(entry)){
				AppConfig.lastScanIndex.setActive(false);
				this.releasePlayer();
				playing = true;
			}

			this.shortSongs.removeElement(entry);
			this.saveDatabase();
			if(this.queue != null && this.queue != this.shortSongs){
				this.queue.removeElement(entry);
			}

			AppConfig.lastNextIndex = Math.max(0, AppConfig.lastNextIndex - 1);
			if(!playing && this.currentEntry != null){
				AppConfig.displayedIndex = this.currentIndex = this.queue.indexOf(this.currentEntry);
				this.updateCurrentEntry();
			}

			this.reshuffle();
			return true;
		}
	}

	private void clearAll()
	{
		this.resetPlaybackState();
		if(this.queue != null){
			this.queue.removeAllElements();
		}

		if(this.songs != null){
			this.songs.removeAllElements();
		}

		if(this.playlists != null){
			this.playlists.clear();
		}

		if(this.singerIndex != null){
			this.singerIndex.clear();
		}

		if(this.folderIndex != null){
			this.folderIndex.clear();
		}

		if(this.shortSongs != null){
			this.shortSongs.removeAllElements();
		}
	}

	public final boolean removeFromPlaylist(FileEntry entry, String name)
	{
		if(!this.playlists.containsKey(name)){
			return false;
		}else if(!((Vector)this.playlists.get(name)).contains(entry)){
			return false;
		}else{
			boolean stopped = false;
			// Displayed sequence 2 is the playlist queue. Playback stops only when the removed
			// entry sits at the current index of that queue.
			if(AppConfig.displayedSequence == 2 && this.queue != null && this.currentIndex == this.queue.indexOf(entry)){
				AppConfig.lastScanIndex.setActive(false);
				this.releasePlayer();
				stopped = true;
			}

			((Vector)this.playlists.get(name)).removeElement(entry);
			if(!stopped){
				AppConfig.displayedIndex = this.currentIndex = this.queue.indexOf(this.currentEntry);
				this.updateCurrentEntry();
			}

			this.reshuffle();
			this.writePlaylist(name);
			// This returns false even after a successful removal.
			return false;
		}
	}

	public final void setPlayMode(int mode)
	{
		if(mode == 3){
			this.reshuffle();
		}

		AppConfig.playMode = mode;
	}

	void updateCurrentEntry()
	{
		if(this.currentIndex >= 0 && this.currentIndex < this.queue.size())
		{
			this.currentEntry = (FileEntry)this.queue.elementAt(this.currentIndex);
		}else{
			this.currentEntry = null;
		}
	}

	public final boolean loadTrack(int index)
	{
		AppConfig.isChannelActive = false;
		AppConfig.isChannelOpen = false;
		this.releasePlayer();
		AppConfig.lastScanIndex.setActive(false);
		if(index >= 0 && index < this.queue.size())
		{
			FileEntry entry = (FileEntry)this.queue.elementAt(index);
			String path = entry.path.path;

			try
			{
				if(!AppConfig.showHints)
				{
					InputStream stream;
					if((stream = Config.openInputStream(path, null)) == null) {
						return false;
					}

					this.player = Manager.createPlayer(stream, AppUtils.toMimeType(path.substring(path.lastIndexOf('.'))));
				}else{
					this.player = Manager.createPlayer("file:///" + path);
				}

				this.player.addPlayerListener(this);
				this.player.realize();
				this.player.prefetch();
				this.setVolume(AppConfig.volumeLevel);
				this.duration = this.player.getDuration();
				// A missing size is filled from the player duration, which MMAPI reports in
				// microseconds, and saved at once. The short-song split also relies on this field.
				if(entry.size <= 0L)
				{
					entry.size = this.duration;
					this.saveDatabase();
					KuGouPlayer.canvas.refresh();
				}

				this.currentIndex = index;
				AppConfig.displayedIndex = index;
				this.updateCurrentEntry();
			}catch(Exception e){
				e.printStackTrace();
				AppConfig.menuScreen.showMessage(0);
				return false;
			}

			AppConfig.isSeeking = true;
			AppConfig.hasSong = true;
			AppConfig.lastUsed = 0L;
			AppConfig.isReady = true;
			return true;
		}else{
			return false;
		}
	}

	public final void startPlayback()
	{
		try
		{
			if(this.player != null && this.player.getState() != 0)
			{
				this.player.start();
			}
		}catch(MediaException e){
			e.printStackTrace();
		}
	}

	public final void stopPlayback()
	{
		try
		{
			if(this.player != null && this.player.getState() != 0)
			{
				this.player.stop();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing if the player is null or already CLOSED. In that case the index and state
	 * fields are left unchanged.
	 */
	public final void releasePlayer()
	{
		try
		{
			if(this.player != null && this.player.getState() != 0)
			{
				this.player.stop();
				this.player.removePlayerListener(this);
				this.player.deallocate();
				this.player = null;
				this.playing = false;
				this.currentIndex = -1;
				AppConfig.displayedIndex = -1;
				AppConfig.hasSong = false;
				this.updateCurrentEntry();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public final boolean playTrack(int index)
	{
		if(index >= 0 && index < this.queue.size())
		{
			try
			{
				AppConfig.lastScanIndex.reset();
				if(this.loadTrack(index))
				{
					this.player.start();
					this.playing = true;
					return true;
				}else{
					this.playing = false;
					AppConfig.lastScanIndex.setActive(false);
					AppConfig.status = true;
					return false;
				}
			}catch(MediaException e){
				e.printStackTrace();
				this.playing = false;
				AppConfig.lastScanIndex.setActive(false);
				AppConfig.menuScreen.showMessage(0);
				AppConfig.status = true;
				return false;
			}catch(Exception e){
				this.playing = false;
				AppConfig.lastScanIndex.setActive(false);
				AppConfig.menuScreen.showMessage(16);
				AppConfig.status = true;
				return false;
			}
		}else{
			return false;
		}
	}

	public final void previousTrack()
	{
		if(this.queue == null){
			return;
		}else if(AppUtils.millisToSeconds(this.getPosition()) < 6000L){
			switch(AppConfig.playMode)
			{
			case 0:
			case 1:
				this.navIndex = Math.max(0, this.navIndex - 1);
				return;
			case 2:
				// In mode 2, stepping back from 0 wraps to the last index. Modes 0 and 1 clamp at
				// 0 instead.
				this.navIndex = this.navIndex - 1 < 0 ? this.queue.size() - 1 : this.navIndex - 1;
				return;
			case 3:
				this.navIndex = this.nextShuffled(this.navIndex, -1);
				break;
			default:
				break;
			}
		}
	}

	public final void nextTrack()
	{
		if(this.queue == null){
			return;
		}else{
			switch(AppConfig.playMode)
			{
			case 0:
				this.navIndex = this.navIndex + 1 >= this.queue.size() ? 0 : this.navIndex + 1;
				return;
			case 1:
				this.navIndex = Math.min(this.queue.size() - 1, this.navIndex + 1);
				return;
			case 2:
				this.navIndex = this.navIndex + 1 > this.queue.size() - 1 ? 0 : this.navIndex + 1;
				return;
			case 3:
				if(this.navIndex < this.queue.size()){
					this.navIndex = this.nextShuffled(this.navIndex, 1);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * navIndex is a cursor separate from the playing index. Call this to align it before browsing
	 * with previousTrack or nextTrack.
	 */
	public final void syncNavIndex()
	{
		this.navIndex = this.currentIndex;
	}

	/**
	 * Called on END_OF_MEDIA to choose what plays next according to playMode: 0 repeats the
	 * current track, 1 plays through and stops at the end, 2 wraps around, and 3 is shuffle.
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
			next = Math.min(this.queue.size() - 1, this.currentIndex + 1);
			if(next != this.currentIndex){
				// If the next track fails to load, advance recurses. currentIndex is -1 after a
				// failed load, so the recursion restarts from the first track.
				if(!this.playTrack(this.currentIndex + 1)) {
					this.advance();
				}
				return;
			}
			break;
		case 2:
			next = this.currentIndex + 1 > this.queue.size() - 1 ? 0 : this.currentIndex + 1;
			if(next == this.currentIndex){
				this.replay();
				return;
			}

			if(!this.playTrack(next)){
				this.advance();
			}
			return;
		case 3:
			if(this.currentIndex < this.queue.size()){
				next = this.nextShuffled(this.currentIndex, 1);
				if(next == this.currentIndex){
					this.replay();
					return;
				}

				if(!this.playTrack(next)){
					this.advance();
				}
				return;
			}
			break;
		default:
			return;
		}

		// This is reached only when mode 1 is at the last track or the shuffle index is out of
		// range. The player is seeked to -1 instead of moving on.
		this.seekTo(-1L);
		AppConfig.lastScanIndex.setActive(true);
	}

	private void replay()
	{
		// 100 is Player.UNREALIZED. Seeking and volume calls need at least a realized player.
		if(this.player != null && this.player.getState() != 0 && this.player.getState() != 100)
		{
			AppConfig.lastScanIndex.sync();
			try
			{
				this.player.setMediaTime(-1L);
				this.player.start();
			}catch(MediaException e){
				e.printStackTrace();
			}
		}
	}

	public final void togglePlayback()
	{
		try
		{
			if(this.playing)
			{
				this.stopPlayback();
			}else{
				this.startPlayback();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public final void seekTo(long time)
	{
		if(this.player != null && this.player.getState() != 0 && this.player.getState() != 100)
		{
			try
			{
				this.player.setMediaTime(time);
				AppConfig.lastScanIndex.sync();
			}catch(MediaException e){
				;
			}
		}
	}

	public final void setVolume(int level)
	{
		if(this.player != null && this.player.getState() != 0 && this.player.getState() != 100)
		{
			VolumeControl control;
			if((control = (VolumeControl)this.player.getControl("VolumeControl")) == null){
				return;
			}

			control.setLevel(level);
		}
	}

	public final int getVolume()
	{
		int level = 0;
		if(this.player != null && this.player.getState() != 0 && this.player.getState() != 100)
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

	public final long getDuration()
	{
		return this.player != null && this.player.getState() != 0 ? this.duration : 0L;
	}

	public final long getPosition()
	{
		return this.player != null && this.player.getState() != 0 ? this.player.getMediaTime() : 0L;
	}

	public final void playerUpdate(Player sourcePlayer, String event, Object eventData)
	{
		// MMAPI event strings are constants, so reference comparison matches them.
		if(event == PlayerListener.DEVICE_UNAVAILABLE)
		{
			this.playing = false;
		}else if(event == PlayerListener.DEVICE_AVAILABLE)
		{
			// After the audio device comes back, playback resumes at the position stored in
			// lastUpdate.
			this.startPlayback();
			this.seekTo(AppConfig.lastUpdate);
		}else if(event == PlayerListener.STARTED)
		{
			this.playing = true;
		}else if(event == PlayerListener.STOPPED)
		{
			this.playing = false;
			AppConfig.lastUpdate = 0L;
		}else if(event == PlayerListener.END_OF_MEDIA)
		{
			this.playing = false;
			AppConfig.lastUpdate = 0L;
			AppConfig.lastScanIndex.sync();
			this.advance();
		}else if(event == PlayerListener.CLOSED)
		{
			this.playing = false;
			AppConfig.lastScanIndex.setActive(false);
		}
	}

	/**
	 * The index is cached until singerIndexDirty is set. It groups entries by album, falling back
	 * to artist, and puts entries with neither under unknownString.
	 */
	public final Hashtable buildSingerIndex()
	{
		if(!this.singerIndexDirty && this.singerIndex != null){
			return this.singerIndex;
		}else{
			this.singerIndex = new Hashtable(5);
			if(this.songs != null)
			{
				int size = this.songs.size();
				for(int i = 0; i < size; ++i)
				{
					FileEntry entry = (FileEntry)this.songs.elementAt(i);

					String singer;
					if((singer = entry.album) == null){
						singer = entry.artist;
					}

					if(singer != null && !singer.equals(""))
					{
						if(this.singerIndex.containsKey(singer))
						{
							((Vector)this.singerIndex.get(singer)).addElement(entry);
						}else{
							this.singerIndex.put(singer, new Vector(5));
							((Vector)this.singerIndex.get(singer)).addElement(entry);
						}
					}else if(this.singerIndex.containsKey(AppConfig.unknownString))
					{
						((Vector)this.singerIndex.get(AppConfig.unknownString)).addElement(entry);
					}else{
						this.singerIndex.put(AppConfig.unknownString, new Vector(5));
						((Vector)this.singerIndex.get(AppConfig.unknownString)).addElement(entry);
					}
				}
			}

			this.singerIndexDirty = false;
			return this.singerIndex;
		}
	}

	public final Hashtable buildFolderIndex()
	{
		if(!this.folderIndexDirty && this.folderIndex != null){
			return this.folderIndex;
		}else{
			this.folderIndex = new Hashtable(5);
			for(int i = 0; i < this.songs.size(); ++i)
			{
				FileEntry entry = (FileEntry)this.songs.elementAt(i);
				String folder;
				// Entries whose parent path is null are left out of every folder group.
				if((folder = AppUtils.getParentPath(entry.path.path)) != null)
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
		if(this.queue == null)
		{
			this.shuffleOrder = new int[0];
			return;
		}
		this.shuffleOrder = new int[this.queue.size()];
		for(int i = 0; i < this.shuffleOrder.length; ++i)
		{
			this.shuffleOrder[i] = i;
		}
		// Each step swaps a random slot with the last slot. The shift right by one clears the sign
		// bit, so the modulo is never negative. For a queue of length 0 the loop does not run, so
		// there is no division by zero.
		for(int i = 0; i < this.shuffleOrder.length; ++i)
		{
			int pick = (this.random.nextInt() >>> 1) % this.shuffleOrder.length;
			int swap = this.shuffleOrder[pick];
			this.shuffleOrder[pick] = this.shuffleOrder[this.shuffleOrder.length - 1];
			this.shuffleOrder[this.shuffleOrder.length - 1] = swap;
		}
	}

	/**
	 * Returns the queue index that is step positions away from index in the shuffle order,
	 * wrapping at both ends. For an order of [2,0,1], index 0 with step -1 gives 2. It returns -1
	 * when index is out of range or not found.
	 */
	int nextShuffled(int index, int step)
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
				// Adding the length before taking the modulo keeps step -1 from producing a
				// negative position.
				return this.shuffleOrder[(position + step + this.shuffleOrder.length) % this.shuffleOrder.length];
			}
			return -1;
		}
		return -1;
	}

	boolean loadDatabase()
	{
		AppConfig.book = 0;
		AppConfig.lastNextIndex = 0;
		if(this.config == null){
			return false;
		}else{
			try
			{
				String path;
				if(!Config.exists(path = AppConfig.defaultRoot + "KuGou/data/" + "kugou.db")){
					return false;
				}

				int[] remaining = new int[1];
				InputStream stream;
				if((stream = Config.openInputStream(path, remaining)) == null){
					return false;
				}

				final String KEY_BEGIN_VALUE = "\u5f00\u7aef";
				final String KEY_END_VALUE = "\u7ed3\u675f";
				final String KEY_BAR = "\u5217\u8868";
				final String KEY_PATH = "\u8def\u5f84";
				final String KEY_NAME = "\u6b4c\u540d";
				final String KEY_ARTIST = "\u6b4c\u624b";
				final String KEY_ALBUM = "\u4e13\u8f91";
				final String KEY_GENRE = "\u6d41\u6d3e";
				final String KEY_INDEX = "\u6bd4\u7387";
				final String KEY_POSITION = "\u7801\u7387";
				final String KEY_SIZE = "\u65f6\u95f4";
				final String KEY_MODIFIED = "\u5927\u5c0f";
				final String KEY_YEAR = "\u53d1\u884c";
				final String KEY_TRACK = "\u58f0\u9053";
				final String KEY_DISC = "\u66f2\u53f7";
				final String KEY_IMAGE = "\u5934\u50cf";
				byte[] keyBytes = new byte[6];
				byte[] lengthBytes = new byte[4];
				FileEntry entry = null;

				// 数据库格式：6字节键名，除开端/结束外后随4字节长度与内容
				while(remaining[0] > 0)
				{
					remaining[0] -= stream.read(keyBytes);
					String key;
					if((key = new String(keyBytes, this.encoding)).equals(KEY_BEGIN_VALUE))
					{
						entry = new FileEntry();
						continue;
					}

					if(key.equals(KEY_END_VALUE))
					{
						long seconds;
						// Entries lasting between 1 and 59 seconds go to shortSongs. Zero means
						// the length is unknown, so such entries stay in the main list, matching
						// addSong.
						if((seconds = AppUtils.microsToSeconds(entry.size)) < 60L && seconds != 0L)
						{
							if(this.shortSongs == null){
								this.shortSongs = new Vector(100);
							}

							// Book and lastNextIndex count the main and short lists. They are
							// reset at the top of this method and adjusted in addSong and the
							// remove methods.
							++AppConfig.lastNextIndex;
							this.shortSongs.addElement(entry);
						}else
						{
							if(this.songs == null){
								this.songs = new Vector(100);
							}

							++AppConfig.book;
							this.songs.addElement(entry);
						}

						entry = null;
						continue;
					}

					if(key.equals(KEY_BAR))
					{
						remaining[0] -= stream.read(lengthBytes);
						int listLength;
						byte[] listBytes = new byte[listLength = (int)AppUtils.bytesToLong(lengthBytes)];
						stream.read(listBytes);
						remaining[0] -= listLength;
						this.playlistFiles.addElement(new String(listBytes, this.encoding));
						continue;
					}

					remaining[0] -= stream.read(lengthBytes);
					int length;
					// A zero length means there is no value bytes to read, so the field keeps its
					// default.
					if((length = (int)AppUtils.bytesToLong(lengthBytes)) > 0)
					{
						byte[] value = new byte[length];
						stream.read(value);
						remaining[0] -= length;
						if(key.equals(KEY_PATH) && entry != null)
						{
							entry.setPath(new String(value, this.encoding));
							continue;
						}
						if(key.equals(KEY_NAME) && entry != null)
						{
							entry.name = new String(value, this.encoding);
							continue;
						}
						if(key.equals(KEY_ARTIST) && entry != null)
						{
							entry.artist = new String(value, this.encoding);
							continue;
						}
						// The key-to-field pairing here must mirror saveDatabase exactly. The
						// field written under each key there is the field read back here, even
						// where the key and field names differ.
						if(key.equals(KEY_ALBUM) && entry != null)
						{
							entry.genre = new String(value, this.encoding);
							continue;
						}
						if(key.equals(KEY_GENRE) && entry != null)
						{
							entry.url = new String(value, this.encoding);
							continue;
						}
						if(key.equals(KEY_INDEX) && entry != null)
						{
							entry.index = Integer.parseInt(new String(value, this.encoding));
							continue;
						}
						if(key.equals(KEY_POSITION) && entry != null)
						{
							entry.position = Integer.parseInt(new String(value, this.encoding));
							continue;
						}
						if(key.equals(KEY_SIZE) && entry != null)
						{
							entry.size = Long.parseLong(new String(value, this.encoding));
							continue;
						}
						if(key.equals(KEY_MODIFIED) && entry != null)
						{
							entry.modified = Long.parseLong(new String(value, this.encoding));
							continue;
						}
						if(key.equals(KEY_YEAR) && entry != null)
						{
							entry.label = new String(value, this.encoding);
							continue;
						}
						if(key.equals(KEY_TRACK) && entry != null)
						{
							entry.year = new String(value, this.encoding);
							continue;
						}
						if(key.equals(KEY_DISC) && entry != null)
						{
							entry.comment = new String(value, this.encoding);
							continue;
						}
						if(key.equals(KEY_IMAGE) && entry != null)
						{
							entry.album = new String(value, this.encoding);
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

	public final synchronized void saveDatabase()
	{
		if(this.config == null){
			return;
		}else{
			try
			{
				if(!Config.ensureDirectory(AppConfig.defaultRoot + "KuGou/data/")){
					return;
				}

				final String KEY_BEGIN_VALUE = "\u5f00\u7aef";
				final String KEY_END_VALUE = "\u7ed3\u675f";
				final String KEY_BAR = "\u5217\u8868";
				final String KEY_PATH = "\u8def\u5f84";
				final String KEY_NAME = "\u6b4c\u540d";
				final String KEY_ARTIST = "\u6b4c\u624b";
				final String KEY_ALBUM = "\u4e13\u8f91";
				final String KEY_GENRE = "\u6d41\u6d3e";
				final String KEY_INDEX = "\u6bd4\u7387";
				final String KEY_POSITION = "\u7801\u7387";
				final String KEY_SIZE = "\u65f6\u95f4";
				final String KEY_MODIFIED = "\u5927\u5c0f";
				final String KEY_YEAR = "\u53d1\u884c";
				final String KEY_TRACK = "\u58f0\u9053";
				final String KEY_DISC = "\u66f2\u53f7";
				final String KEY_IMAGE = "\u5934\u50cf";
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				byte[] bytes;

				// Pass 0 writes the main list and pass 1 writes the short list. Both use the same
				// record layout, and loadDatabase splits them again by duration.
				for(int pass = 0; pass < 2; ++pass)
				{
					Vector list;
					if(pass == 0){
						list = this.songs;
					}else{
						list = this.shortSongs;
					}

					if(list != null)
					{
						for(int i = 0; i < list.size(); ++i)
						{
							FileEntry entry = (FileEntry)list.elementAt(i);
							stream.write(KEY_BEGIN_VALUE.getBytes(this.encoding));
							if(entry.path.path != null && entry.path.path.length() != 0)
							{
								stream.write(KEY_PATH.getBytes(this.encoding));
								bytes = entry.path.path.getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.name != null && entry.name.length() != 0)
							{
								stream.write(KEY_NAME.getBytes(this.encoding));
								bytes = entry.name.getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.artist != null && entry.artist.length() != 0)
							{
								stream.write(KEY_ARTIST.getBytes(this.encoding));
								bytes = entry.artist.getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.genre != null && entry.genre.length() != 0)
							{
								stream.write(KEY_ALBUM.getBytes(this.encoding));
								bytes = entry.genre.getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.url != null && entry.url.length() != 0)
							{
								stream.write(KEY_GENRE.getBytes(this.encoding));
								bytes = entry.url.getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.index != -1)
							{
								stream.write(KEY_INDEX.getBytes(this.encoding));
								bytes = (new StringBuffer()).append("").append(entry.index).toString().getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.position != -1)
							{
								stream.write(KEY_POSITION.getBytes(this.encoding));
								bytes = (new StringBuffer()).append("").append(entry.position).toString().getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							// Fields equal to their "unset" value (0, -1 or null) are left out, so
							// a reload keeps the FileEntry defaults for them.
							if(entry.size != 0L)
							{
								stream.write(KEY_SIZE.getBytes(this.encoding));
								bytes = (new StringBuffer()).append("").append(entry.size).toString().getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.modified != -1L)
							{
								stream.write(KEY_MODIFIED.getBytes(this.encoding));
								bytes = (new StringBuffer()).append("").append(entry.modified).toString().getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.year != null)
							{
								stream.write(KEY_TRACK.getBytes(this.encoding));
								bytes = entry.year.getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.label != null)
							{
								stream.write(KEY_YEAR.getBytes(this.encoding));
								bytes = entry.label.getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.comment != null)
							{
								stream.write(KEY_DISC.getBytes(this.encoding));
								bytes = entry.comment.getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							if(entry.album != null && entry.album.length() != 0)
							{
								stream.write(KEY_IMAGE.getBytes(this.encoding));
								bytes = entry.album.getBytes(this.encoding);
								stream.write(AppUtils.longToBytes(bytes.length));
								stream.write(bytes);
							}

							stream.write(KEY_END_VALUE.getBytes(this.encoding));
						}
					}
				}

				if(this.playlists != null)
				{
					Enumeration keys = this.playlists.keys();

					while(keys.hasMoreElements())
					{
						stream.write(KEY_BAR.getBytes(this.encoding));
						String name = (String)keys.nextElement();
						// Playlist names are stored in the same form used for their file path in
						// writePlaylist.
						if(!AppConfig.soundEnabled){
							name = AppUtils.buildEncodedPath(name, true);
						}

						bytes = name.getBytes(this.encoding);
						stream.write(AppUtils.longToBytes(bytes.length));
						stream.write(bytes);
					}
				}

				stream.flush();
				// The whole database is built in memory and written in one call, so a failure
				// while building leaves the old file in place.
				Config.writeFile(AppConfig.defaultRoot + "KuGou/data/" + "kugou.db", stream.toByteArray());
				stream.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	private synchronized void saveAllPlaylists()
	{
		if(this.playlists != null && this.config != null)
		{
			Config.ensureDirectory(AppConfig.defaultRoot + "KuGou/kugouplaylist/");
			Enumeration keys = this.playlists.keys();

			while(keys.hasMoreElements())
			{
				this.writePlaylist((String)keys.nextElement());
			}
		}
	}

	private void writePlaylist(String name)
	{
		if(this.config == null){
			return;
		}

		Vector list = (Vector)this.playlists.get(name);

		try
		{
			// The playlist name doubles as the file path it is written to.
			String path = name;
			if(!AppConfig.soundEnabled){
				path = AppUtils.buildEncodedPath(path, true);
			}

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The header is written without a byte after "#EXTM3U" other than the line feed.
			// parsePlaylist reads exactly 7 header bytes and expects the next byte to be that line
			// feed.
			stream.write("#EXTM3U".getBytes("UTF-8"));
			stream.write(10);

			for(int i = 0; i < list.size(); ++i)
			{
				FileEntry entry = (FileEntry)list.elementAt(i);
				if(entry.path.path != null && entry.path.path.length() != 0)
				{
					stream.write(entry.path.path.getBytes("UTF-8"));
					stream.write(10);
				}
			}

			stream.flush();
			Config.writeFile(path, stream.toByteArray());
			stream.close();
		}catch(IOException e){
			e.printStackTrace();
		}catch(SecurityException e){
			;
		}
	}

	/**
	 * Returns false to stop the whole scan: when the library is full, when isArmed cancels the
	 * scan, or when a subdirectory returned false. Recursion stops at depth 10, and that depth
	 * counts as success.
	 */
	private boolean scanDirectory(String directory, int depth)
	{
		if(depth >= 10){
			return true;
		}else{
			AppConfig.layoutParam++;

			try
			{
				FileConnection connection = (FileConnection)Connector.open("file:///" + directory, 1);
				Enumeration names = connection.list();
				// The listing enumeration is used after the connection is closed. Entries are
				// taken one at a time while checking isArmed.
				connection.close();

				while(!AppConfig.isArmed)
				{
					if(!names.hasMoreElements()) {
						return true;
					}

					String name = (String)names.nextElement();
					String fullPath = directory + name;
					if(!name.endsWith("/"))
					{
						if(name.endsWith(".m3u")){
							this.playlistFiles.addElement(fullPath);
						}

						for(int i = 0; i < this.audioExtensions.length; ++i)
						{
							// At most one entry is added per file, because the loop breaks at the
							// first matching extension.
							if(name.toLowerCase().endsWith(this.audioExtensions[i]))
							{
								boolean added = this.addSong(new FileEntry(fullPath));
								if(!added)
								{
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

				return false;
			}catch(IOException e){
				e.printStackTrace();
				return true;
			}catch(SecurityException e){
				return true;
			}
		}
	}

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

	private void parsePlaylist(String path)
	{
		if(this.config == null){
			return;
		}else{
			try
			{
				int[] remaining = new int[1];
				InputStream stream;
				if((stream = Config.openInputStream(path, remaining)) == null){
					return;
				}

				byte[] header = new byte[7];
				remaining[0] -= stream.read(header);
				if(!new String(header, "UTF-8").equals("#EXTM3U")){
					return;
				}

				// Playlist names are stored in decoded form when soundEnabled is off.
				// writePlaylist and saveDatabase encode them again, so a name round-trips through
				// the same pair of calls.
				if(!AppConfig.soundEnabled){
					path = AppUtils.buildDecodedPath(path);
				}

				this.createPlaylist(path);
				// Remaining was already reduced by the header bytes read, so this buffer holds
				// only the rest of the file after the header.
				byte[] content = new byte[remaining[0]];
				stream.read(content);
				stream.close();
				int position = 1;

				// The scan starts at 1 because the first byte after the 7-byte header is taken to
				// be the line break ending that header. Each line must end with a byte 10, because
				// the inner loops only stop at a line feed.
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
					// gives 7 bytes.
					int end = position - 2;
					byte[] line = new byte[end - start + 1];
					System.arraycopy(content, start, line, 0, line.length);
					String entryPath = new String(line, "UTF-8");
					boolean underRoot = false;

					for(int i = 0; i < AppConfig.cachedString.length; ++i)
					{
						if(entryPath.startsWith(AppConfig.cachedString[i]))
						{
							underRoot = true;
							break;
						}
					}

					// Only entries under one of the scan roots in cachedString are kept. Other
					// paths in the file are skipped silently.
					if(underRoot)
					{
						FileEntry entry = new FileEntry(entryPath);
						// The existing library entry is the one added to the playlist, so the
						// playlist and the library share the same object instead of holding equal
						// copies.
						if(this.songs != null && this.songs.contains(entry))
						{
							this.addToPlaylist((FileEntry)this.songs.elementAt(this.songs.indexOf(entry)), path);
							continue;
						}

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
	 * Returns false only when a list is already over 1000 entries, and that return ends the scan.
	 * Duplicates return true without being added again.
	 */
	private boolean addSong(FileEntry entry)
	{
		if(this.songs == null){
			this.songs = new Vector();
		}

		if(this.songs.size() > 1000){
			return false;
		}

		if(this.songs.contains(entry)){
			return true;
		}

		try
		{
			AppUtils.loadSongInfo(entry, true, false, false, AppConfig.colorTheme);
		}catch(Exception e){
			// 读取标签失败时仍按文件加入
		}

		long seconds;
		if((seconds = AppUtils.microsToSeconds(entry.size)) < 60L && seconds != 0L)
		{
			// This check is always true inside the branch above, since seconds is already nonzero
			// and under 60.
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
				AppConfig.lastNextIndex++;
			}
		}else{
			this.songs.addElement(entry);
			AppConfig.book++;
		}

		KuGouPlayer.canvas.repaint();
		KuGouPlayer.canvas.serviceRepaints();
		this.singerIndexDirty = true;
		this.folderIndexDirty = true;
		return true;
	}

	// 希尔排序：按歌名（无歌名时按文件名）
	public final void sortByName()
	{
		FileEntry current = this.currentEntry;
		int gap = 1;
		int size = this.songs.size();

		for(; gap <= size / 3; gap = gap * 3 + 1){
			;
		}

		for(; gap > 0; gap = (gap - 1) / 3)
		{
			for(int i = gap; i < size; ++i)
			{
				FileEntry entry = (FileEntry)this.songs.elementAt(i);
				int j;

				for(j = i; j - gap >= 0; j -= gap)
				{
					FileEntry other = (FileEntry)this.songs.elementAt(j - gap);

					String otherName;
					if((otherName = other.name) == null){
						otherName = AppUtils.getFileBaseName(other.path.path);
					}

					String entryName;
					if((entryName = entry.name) == null){
						entryName = AppUtils.getFileBaseName(entry.path.path);
					}

					// With a comparison of <= 0 the loop stops at equal keys, so equal names keep
					// their relative order within each gap pass.
					if(otherName.compareTo(entryName) <= 0){
						break;
					}

					this.songs.setElementAt(other, j);
				}

				this.songs.setElementAt(entry, j);
			}
		}

		if(this.queue == this.songs)
		{
			AppConfig.displayedIndex = this.currentIndex = this.songs.indexOf(current);
			this.updateCurrentEntry();
		}
	}

	// 希尔排序：按歌手
	public final void sortByArtist()
	{
		FileEntry current = this.currentEntry;
		int gap = 1;
		int size = this.songs.size();

		for(; gap <= size / 3; gap = gap * 3 + 1){
			;
		}

		for(; gap > 0; gap = (gap - 1) / 3)
		{
			for(int i = gap; i < size; ++i)
			{
				FileEntry entry = (FileEntry)this.songs.elementAt(i);
				int j;

				for(j = i; j - gap >= 0; j -= gap)
				{
					FileEntry other = (FileEntry)this.songs.elementAt(j - gap);

					String otherSinger;
					if((otherSinger = other.album) == null){
						otherSinger = other.artist;
					}

					// A missing singer is compared as the empty string, so those entries sort
					// first.
					if(otherSinger == null){
						otherSinger = "";
					}

					String entrySinger;
					if((entrySinger = entry.album) == null){
						entrySinger = entry.artist;
					}

					if(entrySinger == null){
						entrySinger = "";
					}

					if(otherSinger.compareTo(entrySinger) <= 0){
						break;
					}

					this.songs.setElementAt(other, j);
				}

				this.songs.setElementAt(entry, j);
			}
		}

		if(this.queue == this.songs)
		{
			AppConfig.displayedIndex = this.currentIndex = this.songs.indexOf(current);
			this.updateCurrentEntry();
		}
	}
}
