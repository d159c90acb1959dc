/*
 * Worker run for BgImageLoader that handles one fetched result: it may queue an update prompt,
 * then downloads each listed background image and saves it under the background image folder. The
 * whole run holds the lock of the owner's worker and proceeds only while the current thread is
 * still that worker, checked at the start and around each download. Each download is guarded by a
 * 30-second timer whose TimeoutTask2 force-closes the connector.
 */
import java.util.Timer;

final class UpdateTask implements Runnable
{

	final BgImageLoader owner;

	UpdateTask(BgImageLoader loader)
	{
		owner = loader;
	}

	public final void run()
	{
		LyricInfo info;
		Thread thread;
		thread = Thread.currentThread();
		synchronized(owner.worker)
		{
			if(thread != owner.worker)
				return;

			info = owner.fetchSubject();
			if(info == null)
				return;
			// updateValue 1 queues the prompt; 2 also sets forcedUpdate, which ends the run before
			// any download. updatePromptShown stops the prompt from being queued a second time.
			if(info.updateUrl != null
					&& !AppConfig.updatePromptShown)
			{
				if(Integer.parseInt(info.updateValue) == 1)
				{
					AppConfig.updateUrl = info.updateUrl;
					System.out.println("更新:"
							+ AppConfig.updateUrl);
					AppConfig.updatePromptShown = true;
					AppConfig.dialogQueue.addPreset(17);
				}
				else if(Integer.parseInt(info.updateValue) == 2)
				{
					AppConfig.forcedUpdate = true;
					AppConfig.updateUrl = info.updateUrl;
					System.out.println("更新:"
							+ AppConfig.updateUrl);
					AppConfig.updatePromptShown = true;
					AppConfig.dialogQueue.addPreset(17);
				}

				if(AppConfig.forcedUpdate)
				{
					return;
				}
			}
			int i = 0;
			BgImageLoader
					.logBgImage("val:"
							+ Integer.parseInt(info.errorValue));
			// Only errorValue 0 downloads images; any other value ends the run.
			switch(Integer.parseInt(info.errorValue))
			{
			case 0:
				NameValue bg;
				int len = info.items.size();
				for(i = 0; i < len; i++)
				{
					// Each pass first cancels the previous item's timeout timer before a new one
					// is scheduled.
					if(owner.timer != null)
					{
						owner.timer.cancel();
						owner.timer = null;
					}
					if(i >= 0 && i < info.items.size())
					{
						bg = (NameValue) info.items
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
						// Only the name between the last '/' and the last '.' is URL-encoded; e.g.
						// ".../d/name.jpg" splits into ".../d/", "name" and ".jpg". A value
						// without '.' makes substring throw, which the catch below turns into the
						// end of the loop.
						String baseDir = bg.value.substring(0,
								bg.value.lastIndexOf('/') + 1);
						String filename = bg.value
								.substring(bg.value
										.lastIndexOf('/') + 1,
										bg.value
												.lastIndexOf('.'));
						String ext = bg.value
								.substring(bg.value
										.lastIndexOf('.'));
						bg.value = baseDir
								+ UrlEncoder.encode(filename,
										"UTF-8") + ext;
						BgImageLoader
								.logBgImage("联网下载:"
										+ bg.value);
						TimeoutTask2 timeout = new TimeoutTask2(
								this);
						owner.timer = new Timer();
						owner.timer.schedule(timeout, 30000L);
						// Checked before and after the blocking download, so a superseded worker
						// neither starts a download nor saves one.
						if(thread != owner.worker)
							return;
						owner.connector
								.download(bg.value,
										AppConfig.connectionMode);

						if(thread != owner.worker)
							return;
						if(owner.connector.connected)
						{
							byte data[] = owner.connector.data;
							// The local name uses the unencoded file name, passed through
							// MediaUtils.encodeChars unless GB2312 names are in use.
							if(AppConfig.gb2312FileNames)
								owner.imagePath = AppConfig.defaultDrive
										+ AppConfig.bgImageDir
										+ filename + ext;
							else
								owner.imagePath = AppConfig.defaultDrive
										+ AppConfig.bgImageDir
										+ MediaUtils
												.encodeChars(filename)
										+ ext;
							FileHandle f = new FileHandle(
									owner.imagePath);
							// The file is created when open reports it absent, then written with
							// the downloaded bytes; the connector is reset only after a connected
							// download.
							f.open();
							if(!f.exists)
								f.create();
							f.write(data);
							f.close();
							owner.connector.reset();
						}
					}
					catch(NullPointerException e)
					{
						break;
					}
					catch(Exception e)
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
