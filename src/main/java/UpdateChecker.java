import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

final class UpdateChecker implements Runnable {
	private final int version;
	
	private final boolean silent;
	
	UpdateChecker(int version, boolean silent) {
		this.version = version;
		this.silent = silent;
	}
	
	public final void run() {
		
		Md5Hasher hasher = new Md5Hasher();
		final String sessionInfo = MainCanvas.getSessionInfo(0);
		final String userId = sessionInfo.substring(4, sessionInfo.indexOf("&D="));
		
		String md5Signature = hasher.hash("SIGNING_SALT_PLACEHOLDER" + userId + MainCanvas.oemId + this.version + 14);
		String url = new StringBuffer("http://update.example/waptest/update.aspx?").append("netver=21")
				.append("&model=").append(MainCanvas.model)
				.append("&userid=").append(userId)
				.append("&oemid=").append(MainCanvas.oemId)
				.append("&ver=").append(this.version)
				.append("&os=").append(14)
				.append("&MD5=").append(md5Signature)
				.toString()
				.toLowerCase();
		
		String message = "软件更新:" + url;
		System.out.println("AppService@" + message);
		
		UpdateParser parser = new UpdateParser();

		AppUtils.startTimedStatus(AppConfig.menuTitles[14], 50);

		try {
			Timer timer = new Timer();
			timer.schedule(new RefreshTask(this), 30000L);
			
			InputStream source = MainCanvas.network.open(url, AppConfig.connectionMode);
			
			if (source == null) {
				timer.cancel();
				AppUtils.startTimedStatus(AppConfig.menuTitles[15], 50);
				return;
			}
			
			parser.parse(source);
			
			if (parser.info == null) {
				
				AppUtils.startTimedStatus(AppConfig.menuTitles[15], 50);
				return;
			}
			
			switch (parser.info.getStatus()) {
			case 0:
				    AppConfig.cachePath = parser.info.url;
					AppConfig.menuScreen.show(17);
				break;
			case 1:
				AppUtils.startTimedStatus(AppConfig.menuTitles[16], 50);
				break;
			case 2:
					AppConfig.isCached = true;
					AppConfig.cachePath = parser.info.url;
					AppConfig.menuScreen.show(17);
				break;
			default:
			    AppUtils.startTimedStatus(parser.info.description, 50);
				break;
			}
			
			if (this.silent) {
				return;
			}
			
			final TimeZone timeZone = TimeZone.getDefault();
			final Calendar calendar = Calendar.getInstance(timeZone);
			
			PlayerStorage.saveUpdateIds(calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		} catch (final IOException exception) {
			
			AppUtils.startTimedStatus(AppConfig.menuTitles[15], 50);
		} catch (final SecurityException exception) {
			
			AppUtils.startTimedStatus(AppConfig.menuTitles[15], 50);
		}
	}
}
