/*
 * Downloads a text response and parses it into named groups of name/url items. load() clears the
 * old item strings and fetches through an HttpConnector guarded by a 30-second timer that
 * force-closes it. It then decodes the bytes as GB2312 or with GbkDecoder and sets loaded. parse()
 * does nothing unless that load succeeded, and it fills names, itemNames, itemUrls and count.
 */
import java.io.IOException;
import java.util.Timer;

//============================================================//
//    网络响应处理--单条响应最基础的解析
//============================================================//

public final class SongListLoader {
	
	String[] names;
	String[][] itemNames, itemUrls;
	HttpConnector connection;
	private String text;
	private boolean loaded;
	int count;

	public final boolean load(String url, int mode) {
		loaded = false;
		text = null;

		// Only the strings are cleared; the arrays keep their shape until parse() replaces them.
		if (itemNames != null) {
			int groupCount = itemNames.length;
			for (int i = 0; i < groupCount; i++) {
				int itemCount = itemNames[i].length;
				for (int j = 0; j < itemCount; j++) {
					itemNames[i][j] = null;
					itemUrls[i][j] = null;
				}
			}
		}
		System.gc();
		if (connection == null) {
			connection = new HttpConnector();
		}
		
		//设定一个定时器, 30s后执行TimerTask，即关闭连接
		Timer timer = new Timer();
		try {
			// If the download blocks past 30000 ms, the task force-closes the connection; the
			// finally block cancels the timer on every exit path.
			timer.schedule(new ParserTimeoutTask(this), 30000L);
			
			connection.download(url, mode);
			connection.forceClose();
			
			//获取数据后取消定时器
			timer.cancel();
						
			if (!connection.connected) {
				loaded = false;
				return loaded;
			}else{
				if (AppConfig.gb2312Supported) {
					text = new String(connection.data, "GB2312");
				}else{
					text = new GbkDecoder().decode(connection.data);
				}
				connection.reset();
				// Dropped after a successful load, so the next load() creates a fresh connector.
				connection = null;
			}

			
		} catch (IOException e) {
			// 出异常就返回false，结束属性获取
			logParseError(e.toString());
			connection.forceClose();
			loaded = false;
			return loaded;
		}catch (Exception e) {
			// 出异常就返回false，结束属性获取
			logParseError(e.toString());
			loaded = false;
			return loaded;
		} finally {
			timer.cancel();
		}
		loaded = true;
		return loaded;
	}

	public final void parse() {
		if (!this.loaded || this.text == null) {
			return;
		}
		
		int current;
		int length = this.text.length();
		
		String headTag = this.text.substring(0, Math.min(5, length));
		System.out.println(headTag);
		this.count = 0;
		if (headTag.equals("total")) {
			current = this.text.indexOf('\n') ;
			if (current < 0) {
				current = length;
			}
			// For "total 3\n...", the text between index 6 and the newline is "3", so count
			// becomes 3.
			String countStr =  this.text.substring(6, current).trim();
			this.count = Integer.parseInt( countStr ) ;
			System.out.println(this.count);
			
		} else {
			// Without the header, the whole text is read as one group starting from index 0.
			this.count = 1;
			current = 0;
		}

		this.names = new String[this.count];
		this.itemNames = new String[this.count][];
		this.itemUrls = new String[this.count][];
		//对每组属性用循环做解析
		for (int group = 0; group < this.count; group++) {

			while (current < length) {
				// 找到属性节点开始位置
				if (this.text.charAt(current) != '<') {
					current++;
					continue;
				}

				// 取属性名
				int end = this.text.indexOf(',', current);
				if (end > 0) {
					this.names[group] = this.text.substring(current + 1, end);
					current = end + 1;
				}

				// 取属性大小
				end = this.text.indexOf('>', current);
				if (end > 0) {
					// For "<Hot,2>a,u1|b,u2|", the group name is "Hot", the size is 2, and the
					// entries are a with u1 and b with u2.
					int cnt = Integer
					    .parseInt(this.text.substring(current, end).trim());
					itemNames[group] = new String[cnt];
					itemUrls[group] = new String[cnt];
					current = end + 1;
				}

				// 读取各个属性, 交替管理两个文本域,内容有'|'结尾标志
				int cnt = this.itemNames[group] == null ? 0 : this.itemNames[group].length;
				for (int i = 0; i < cnt; i++) {
					end = this.text.indexOf('|', current);
					if (end > 0) {
						String entry = this.text.substring(current, end);

						// 有'|'结束的内容用','拆分为属性名和属性值
						int idx = entry.indexOf(',');
						// An entry without ',' keeps a null url.
						if (idx < 0) {
							this.itemNames[group][i] = entry;
						} else {
							this.itemNames[group][i] = entry.substring(0, idx);
							this.itemUrls[group][i] = entry.substring(idx + 1);
						}

						current = end + 1;
					}
				}
				// Each pass reads one group; the next group resumes scanning from current.
				break;
			}
		}
	
	}
	
	private static void logParseError(String message) {
		System.out.println(new StringBuffer().append("Parse@/").append(message).toString());
	}
}
