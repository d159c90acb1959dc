/*
 * Requests a background-image subject from a web service and parses the XML reply into a
 * LyricInfo. fetchSubject builds the query from screen size, user id, fixed version numbers and an
 * MD5 hash over those fields. start runs UpdateTask on a new thread, and stop cancels the timer,
 * force-closes the shared connector and resets message state in AppConfig.
 */
import java.io.InputStream;
import java.util.Timer;

public final class BgImageLoader
{
	private XmlResponseParser	parser		= new XmlResponseParser();
	Thread				worker;
	HttpConnector				connector	= new HttpConnector();
	String				imagePath;
	Timer				timer;

	/**
	 * Synchronized so overlapping calls don't interleave on the shared parser and connector; a
	 * failed connection or parse returns null.
	 */
	synchronized LyricInfo fetchSubject()
	{
		LyricInfo result = null;
		int x = AppConfig.screenWidth, y = AppConfig.screenHeight;

		int ver = 203, os = 11;
		Md5Helper md5Helper = new Md5Helper();
		if (ServerUtil.productId.equals("SE_JP5")) os = 10;
		String userinfo = ServerUtil.loadUserInfo(0);
		// The user id is the text from index 4 up to "&D="; user info without "&D=" makes
		// substring throw here, outside the try.
		String id = userinfo.substring(4, userinfo.indexOf("&D=")), md5 = md5Helper
				.hash("MD5_SALT_PLACEHOLDER" + id + ServerUtil.oem + ver + os), params = "netver=21&model="
				+ ServerUtil.channel + "&screenx=" + x + "&screeny=" + y + "&userid=" + id + "&oemid="
				+ ServerUtil.oem + "&ver=" + ver + "&os=" + os + "&md5=" + md5, urlString = "http://img.service.example/waptest/ImgSubject.aspx?"
				+ params,
				url = urlString.toLowerCase();
		logBgImage(url);
		InputStream in = null;
		try
		{
			in = connector.openStream(url, AppConfig.connectionMode);
			if (in != null)
			{
				logBgImage("解析XML");
				parser.parse(in);
				result = parser.result;
				// An exception from close still returns the parsed result, because result is
				// assigned before it.
				in.close();
			}
			else logBgImage("连接失败");
		}
		catch (Exception ex)
		{
			if (connector != null) connector.forceClose();
			return result;
		}
		if (connector != null) connector.forceClose();
		return result;
	}

	/**
	 * Runs UpdateTask on worker: fetches the picture list and saves each picture under bgImageDir.
	 */
	public final void start()
	{
		worker = new Thread(new UpdateTask(this));
		worker.start();
	}

	public final void stop()
	{
		MediaUtils.clearMessage();
		AppConfig.avatarTaskDone = false;
		// unschedule
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		if (connector != null) connector.forceClose();

		if (worker != null) worker = null;
	}

	static void logBgImage(String aMessage)
	{
		System.out.println("@BgImage - " + aMessage);
	}

}
