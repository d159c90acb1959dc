/*
 * Runs one update check as a Runnable. It builds a signed query from the user id, OEM id, version
 * and the fixed os value 14, then fetches and parses the server reply. The reply's error code
 * decides whether to queue an update dialog, flag a forced update or show a status text. A
 * 30-second timer task is scheduled before the download, and IO and security failures end in the
 * same failure message.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

final class UpdateChecker implements Runnable {
	private final int version;
	
	UpdateChecker(int version) {
		this.version = version;
	}
	
	public final void run() {
		
		Md5Helper hasher = new Md5Helper();
		final String sessionInfo = ServerUtil.loadUserInfo(0);
		// The session string must contain "&D=" after offset 4; the user id is the text between
		// them.
		final String userId = sessionInfo.substring(4, sessionInfo.indexOf("&D="));
		
		// The hash covers the same user id, OEM id, version and os value that the query carries,
		// behind a fixed prefix.
		String md5Signature = hasher.hash("SIGNING_SALT_PLACEHOLDER" + userId + ServerUtil.oem + this.version + 14);
		// The whole URL, hash included, is lowercased before use.
		String url = new StringBuffer("http://update.example/waptest/update.aspx?").append("netver=21")
				.append("&model=").append(ServerUtil.channel)
				.append("&userid=").append(userId)
				.append("&oemid=").append(ServerUtil.oem)
				.append("&ver=").append(this.version)
				.append("&os=").append(14)
				.append("&MD5=").append(md5Signature)
				.toString()
				.toLowerCase();
		
		String message = "软件更新:" + url;
		System.out.println("AppService@" + message);
		
		UpdateXmlParser parser = new UpdateXmlParser();

		MediaUtils.showMessage(AppConfig.statusTexts[14], 50);

		try {
			Timer timer = new Timer();
			// A one-shot task fires after 30 seconds; only the null-stream path below cancels it.
			timer.schedule(new TimeoutTask(this), 30000L);
			
			InputStream source = ServerUtil.downloader.openStream(url, AppConfig.connectionMode);
			
			if (source == null) {
				timer.cancel();
				MediaUtils.showMessage(AppConfig.statusTexts[15], 50);
				return;
			}
			
			parser.parse(source);
			
			if (parser.info == null) {
				
				MediaUtils.showMessage(AppConfig.statusTexts[15], 50);
				return;
			}
			
			// Codes 0 and 2 store the download URL and queue preset dialog 17, and code 2 also
			// sets forcedUpdate. Code 1 shows status text 16. Any other number shows the server's
			// own description. A non-numeric value makes parseInt throw NumberFormatException,
			// which propagates out of run.
			switch (Integer.parseInt(parser.info.errorValue)) {
			case 0:
				    AppConfig.updateUrl = parser.info.updateUrl;
					AppConfig.dialogQueue.addPreset(17);
				break;
			case 1:
				MediaUtils.showMessage(AppConfig.statusTexts[16], 50);
				break;
			case 2:
					AppConfig.forcedUpdate = true;
					AppConfig.updateUrl = parser.info.updateUrl;
					AppConfig.dialogQueue.addPreset(17);
				break;
			default:
			    MediaUtils.showMessage(parser.info.errorDesc, 50);
				break;
			}
		} catch (final IOException exception) {
			
			MediaUtils.showMessage(AppConfig.statusTexts[15], 50);
		} catch (final SecurityException exception) {
			
			MediaUtils.showMessage(AppConfig.statusTexts[15], 50);
		}
	}
}
