/**
 * Runnable that resets the shared recommendations list to twelve fixed category names with empty
 * item arrays. It shows screen 5 with pendingState 5, then loads a lowercased, signed URL (action
 * 7) carrying the stored user info, OEM tag and product id. On success it parses the reply, clears
 * pendingState, marks config dirty and redraws screen 5; on failure it clears pendingState and
 * queues preset dialog 9.
 */
final class RecommendLoader implements Runnable
{

	public final void run()
	{
		if(AppConfig.recommendations == null)
			AppConfig.recommendations = new SongListLoader();
		AppConfig.recommendations.names = (new String[] {
				"装机必备", "名站推荐", "软件下载", "智能软件", "休闲游戏", "精品游戏",
				"实用工具", "结合门户", "新闻资讯", "文学读书", "交友音乐", "两性健康"
		});
		AppConfig.recommendations.itemNames = new String[12][0];
		AppConfig.recommendations.itemUrls = new String[12][0];
		KuGouPlayer.canvas.setScreen(5);
		AppConfig.pendingState = 5;
		String url = "http://mobile.player.example/wap/demo.aspx?";
		String param = (new StringBuffer())
				.append(ServerUtil.loadUserInfo(0))
				.append("&A=").append(7).append("&O=")
				.append(ServerUtil.oem).append("&K=")
				.append(ServerUtil.signRequest(7))
				.append("&P=").append(ServerUtil.productId)
				.append("&c=1").toString();
		url = (new StringBuffer()).append(url).append(param)
				.toString();
		System.out.println(url.toLowerCase());
		if(AppConfig.recommendations.load(
				url.toLowerCase(), AppConfig.connectionMode))
		{
			AppConfig.recommendations.parse();
			AppConfig.pendingState = 0;
			AppConfig.dirty = true;
			KuGouPlayer.canvas.setScreen(5);
		}
		else
		{
			AppConfig.pendingState = 0;
			AppConfig.dialogQueue.addPreset(9);
		}
	}
}
