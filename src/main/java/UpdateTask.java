import java.util.Timer;

final class UpdateTask implements Runnable
{

	final BgImageLoader owner;

	UpdateTask(BgImageLoader bgimageloader)
	{
		owner = bgimageloader;
	}

	public final void run()
	{
		LyricInfo lyricinfo;
		Thread thread;
		thread = Thread.currentThread();
		synchronized(owner.worker)
		{
			if(thread != owner.worker)
				return;

			lyricinfo = owner.fetchSubject();
			if(lyricinfo == null)
				return;
			if(lyricinfo.creator != null
					&& !AppConfig.aboutShown)
			{
				if(Integer.parseInt(lyricinfo.artist) == 1)
				{
					AppConfig.hostName = lyricinfo.creator;
					System.out.println("更新:"
							+ AppConfig.hostName);
					AppConfig.aboutShown = true;
					AppConfig.settingsView.addPreset(17);
				}
				else if(Integer.parseInt(lyricinfo.artist) == 2)
				{
					AppConfig.helpShown = true;
					AppConfig.hostName = lyricinfo.creator;
					System.out.println("更新:"
							+ AppConfig.hostName);
					AppConfig.aboutShown = true;
					AppConfig.settingsView.addPreset(17);
				}

				if(AppConfig.helpShown)
				{
					return;
				}
			}
			int i = 0;
			BgImageLoader
					.logBgImage("val:"
							+ Integer.parseInt(lyricinfo.title));
			switch(Integer.parseInt(lyricinfo.title))
			{
			case 0:
				NameValue bg;
				int len = lyricinfo.lines.size();
				for(i = 0; i < len; i++)
				{
					if(owner.timer != null)
					{
						owner.timer.cancel();
						owner.timer = null;
					}
					if(i >= 0 && i < lyricinfo.lines.size())
					{
						bg = (NameValue) lyricinfo.lines
								.elementAt(i);
					}
					else
					{
						bg = null;
					}

					if(bg.value == null)
						continue;
					BgImageLoader
							.logBgImage("url:" + bg.value);
					try
					{
						String test = bg.value.substring(0,
								bg.value.lastIndexOf('/') + 1);
						String filename = bg.value
								.substring(bg.value
										.lastIndexOf('/') + 1,
										bg.value
												.lastIndexOf('.'));
						String ext = bg.value
								.substring(bg.value
										.lastIndexOf('.'));
						bg.value = test
								+ UrlEncoder.encode(filename,
										"UTF-8") + ext;
						BgImageLoader
								.logBgImage("联网下载:"
										+ bg.value);
						TimeoutTask2 timeout = new TimeoutTask2(
								this);
						owner.timer = new Timer();
						owner.timer.schedule(timeout, 30000L);
						if(thread != owner.worker)
							return;
						owner.connector
								.download(bg.value,
										AppConfig.fontSize);

						if(thread != owner.worker)
							return;
						if(owner.connector.connected)
						{
							byte data[] = owner.connector.data;
							if(AppConfig.encodeNames)
								owner.url = AppConfig.defaultDrive
										+ AppConfig.bgImageDir
										+ filename + ext;
							else
								owner.url = AppConfig.defaultDrive
										+ AppConfig.bgImageDir
										+ MediaUtils
												.encodeChars(filename)
										+ ext;
							FileHandle f = new FileHandle(
									owner.url);
							f.open();
							if(!f.exists)
								f.create();
							f.write(data);
							f.close();
							owner.connector.reset();
						}
					}
					catch(NullPointerException nullpointerexception)
					{
						break;
					}
					catch(Exception exception)
					{
						break;
					}
				}

				break;
			default:
				break;
			}
		}

		return;
	}

}
