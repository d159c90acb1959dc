import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Image;

/**
 * Singer picture of the playing song (AppConfig.avatarLoader). start runs a SingerAvatarTask on
 * loadThread; a newer start replaces loadThread, and the older task quits at its next check. The
 * screens draw getAvatar while isAvatarReady. The static accessors are the task's way in.
 */
public final class SingerAvatarLoader {
	private static final String[] imageExtensions = {".jpg", ".kpg", ".JPG", ".KPG"};

	private UpdateXmlParser parser = new UpdateXmlParser();
	private HttpConnector httpClient = new HttpConnector();
	private FileDecryptor decryptor = new FileDecryptor();
	private Random random = new Random();
	private Thread loadThread;
	private Timer timer;
	private boolean searching = true;
	private String currentPath;
	private String currentSinger;
	private Image avatar;
	private boolean avatarReady;

	/**
	 * Starts the lookup for song's singer; skipLocal true goes to the server even when a file
	 * under KuGou/singerres/ exists.
	 */
	public final void start(SongInfo song, PlaylistManager library, boolean skipLocal) {
		loadThread = new Thread(new SingerAvatarTask(this, song, library, skipLocal));
		loadThread.start();
	}

	/**
	 * Asks the server for the singer's pictures, as BgImageLoader.fetchSubject asks for the
	 * background list. Returns null when the connection fails or anything throws.
	 */
	synchronized UpdateInfo fetchSingerInfo(SongInfo song) {
		UpdateInfo result = null;
		int ver = 203, os = 11;
		Md5Helper md5Helper = new Md5Helper();
		if (ServerUtil.productId.equals("SE_JP5")) os = 10;
		String userinfo = ServerUtil.loadUserInfo(0);
		String id = userinfo.substring(4, userinfo.indexOf("&D="));
		String md5 = md5Helper.hash("MD5_SALT_PLACEHOLDER" + id + ServerUtil.oem + ver + os);
		String singer = song.artist == null ? "" : song.artist;
		String name = song.title == null ? song.getName() : song.title;
		String url = ("http://img.service.example/waptest/ImgSinger.aspx?netver=21&model=" + ServerUtil.channel
				+ "&userid=" + id + "&oemid=" + ServerUtil.oem + "&ver=" + ver + "&os=" + os + "&md5=" + md5).toLowerCase()
				+ "&singer=" + UrlEncoder.encode(singer, "UTF-8") + "&song=" + UrlEncoder.encode(name, "UTF-8");
		logMessage(url);
		InputStream in = null;
		try {
			in = httpClient.openStream(url, AppConfig.connectionMode);
			if (in != null) {
				parser.parse(in);
				result = parser.info;
				in.close();
			} else {
				logMessage("连接失败");
			}
		} catch (Exception ex) {
			httpClient.forceClose();
			return result;
		}
		httpClient.forceClose();
		return result;
	}

	public final boolean isAvatarReady() {
		return avatarReady;
	}

	public final Image getAvatar() {
		return avatar;
	}

	/**
	 * Drops the picture, so the screens fall back to the skin background.
	 */
	public final void clearImage() {
		avatarReady = false;
		avatar = null;
		currentSinger = null;
	}

	public final void stop() {
		MediaUtils.clearMessage();
		AppConfig.avatarTaskDone = false;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		httpClient.forceClose();
		loadThread = null;
	}

	static void logMessage(String aMessage) {
		System.out.println("@Singer - " + aMessage);
	}

	static Thread getLoadThread(SingerAvatarLoader owner) {
		return owner.loadThread;
	}

	static UpdateInfo fetchSingerInfoFor(SingerAvatarLoader owner, SongInfo song) {
		return owner.fetchSingerInfo(song);
	}

	static Random getRandom(SingerAvatarLoader owner) {
		return owner.random;
	}

	static boolean isSearching(SingerAvatarLoader owner) {
		return owner.searching;
	}

	static String[] getImageExtensions() {
		return imageExtensions;
	}

	static String setCurrentPath(SingerAvatarLoader owner, String path) {
		return owner.currentPath = path;
	}

	static String getCurrentPath(SingerAvatarLoader owner) {
		return owner.currentPath;
	}

	static void releaseAvatarFor(SingerAvatarLoader owner) {
		owner.clearImage();
	}

	static void clearCacheFor(SingerAvatarLoader owner) {
		System.gc();
	}

	static Image setAvatar(SingerAvatarLoader owner, Image image) {
		return owner.avatar = image;
	}

	static FileDecryptor getDecryptor(SingerAvatarLoader owner) {
		return owner.decryptor;
	}

	static boolean setAvatarReady(SingerAvatarLoader owner, boolean ready) {
		return owner.avatarReady = ready;
	}

	static String setCurrentSinger(SingerAvatarLoader owner, String singer) {
		return owner.currentSinger = singer;
	}

	static Timer setTimer(SingerAvatarLoader owner, Timer timer) {
		return owner.timer = timer;
	}

	static Timer getTimer(SingerAvatarLoader owner) {
		return owner.timer;
	}

	static HttpConnector getHttpClient(SingerAvatarLoader owner) {
		return owner.httpClient;
	}
}
