/*
 * Holds one skin's resources in static fields that other code reads directly: a fixed table of 27
 * fonts and their heights, integer layout arrays filled by loadSkinConfig from the text file
 * /skinName/kugou.skn, images cut from the packed /skinName/kugou.res by loadSkinImages, and a
 * background picked by loadBackground. loadSkinConfig has to run before loadSkinImages, because
 * the image loader reads maskValues and the play-time font sizes parsed from the config.
 * loadSkinImages looks up each image through PngLoader's shared name table and clears that table
 * when it is done. loadBackground works alone, choosing between a random file from the background
 * folder and the bundled /bg.jpg.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 装入皮肤资源
 *
 */
public final class SkinLoader
{
	/**
	 * Ordered by face (monospace, proportional, system), then style (bold, italic, plain), then
	 * size (large, medium, small), so the index is face*9 + style*3 + size; for example
	 * proportional, plain, medium is 9 + 6 + 1 = 16.
	 */
	public static final Font[] fonts = new Font[] {
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE),
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_LARGE),
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE),
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_LARGE),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_LARGE),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
	};
	/**
	 * Used only while the static initializer of fontHeights runs; it is 27 afterwards. Static
	 * fields start in declaration order, so fonts is already filled when this counter starts at 0.
	 */
	private static int fontIndex = 0;
	
	/**
	 * Entry i is the height of fonts[i], because array initializer elements are evaluated left to
	 * right and each one advances the counter. The trailing comma adds no element, so the array
	 * has 27 entries, matching fonts.
	 */
	public static final int[] fontHeights = new int[] {
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
		fonts[fontIndex ++].getHeight(),
	};
	
	/**
	 * Created on the first loadBackground call that does not take the mode-2 path, seeded with the
	 * current time, and reused by later calls.
	 */
	private static Random random = null;
	/**
	 * The most recent listing of the background folder, replaced on each loadBackground call that
	 * lists it.
	 */
	private static String[] candidateFiles = null;
	
	/**
	 * All image fields below stay null until loadSkinImages finishes. Each array's element order
	 * follows the file names listed there, and callers index them by that position.
	 */
	public static Image[] stateIcons = null;
	public static Image[] menuIcons = null;
	/**
	 * loadBackground fills one of these two and sets the other to null. defaultBackground is the
	 * bundled /bg.jpg, and background is a file picked from storage.
	 */
	public static Image defaultBackground = null;
	public static Image background = null;
	public static Image bottombarBg = null;
	public static Image menuBg = null;
	public static Image pointerIcon = null;
	public static Image arrowIcon = null;
	public static Image[] checkboxIcons = null;
	public static Image infoBg = null;
	public static Image volumebarBg = null;
	public static Image[] volumeLevelIcons = null;
	public static Image[] volumeButtonIcons = null;
	public static Image[] volumeIcons = null;
	public static Image playbarBg = null;
	public static Image[] playButtonIcons = null;
	public static Image[] progressIcons = null;
	public static Image listbarBg = null;
	public static Image listIconBack = null;
	public static Image[] playListIcons = null;
	
	/**
	 * Each array's length is the exact number of comma-separated values that loadSkinConfig reads
	 * for the tag named in its comment, so changing a length changes the expected format of
	 * kugou.skn.
	 */
	private static int[] sidebarBgValues = new int[2];// 侧边栏背景
	public static int[] volumebarBgValues = new int[2];// 音量调节条背景
	public static int[] volumebarLevelValues = new int[7];// 音量调节条
	public static int[] volumebarIconValues = new int[4];// 音量调节条按钮
	public static int[] bottombarBgValues = new int[2];// 底部栏背景
	public static int[] bottombarMenuiconValues = new int[2];// 底部栏菜单图标
	public static int[] bottombarTimeValues = new int[3];// 底部栏时间
	public static int[] popmenuValues = new int[4];// 弹出菜单
	public static int[] toptipsValues = new int[5];// 顶部提示栏
	public static int[] listtipsValues = new int[4];// 列表提示栏
	public static int[] playbarBgValues = new int[2];// 播放栏背景
	public static int[] playbarGrValues = new int[2];// 播放栏
	public static int[] playbarIconsValues = new int[6];// 播放栏图标
	/**
	 * Read by loadSkinImages as the two size arguments of the play-time BitmapFont, so
	 * loadSkinConfig must run first.
	 */
	private static int[] playbarTimefontValues = new int[2];// 播放栏时间字体
	public static int[] playbarTimeplayValues = new int[3];// 播放栏已播放时间
	public static int[] playbarTimeleftValues = new int[3];// 播放栏剩余时间
	public static int[] playbarVolumeValues = new int[2];// 播放栏音量
	public static int[] lyricsDefValues = new int[3];// 默认歌词
	public static int[] lyricsMiniValues = new int[4];// 小歌词
	public static int[] lyricsFullValues = new int[6];// 全屏歌词
	private static int[] listPlaystateValues = new int[2];// 列表播放状态
	public static int[] listItemValues = new int[11];// 列表项
	public static int[] searchboxValues = new int[13];// 搜索框
	public static int[] messageboxValues = new int[13];// 消息框
	public static int[] fileSelectBoxValues = new int[14];// 文件选择框
	/**
	 * loadSkinImages passes indices 0 and 1 to MediaUtils.createColorImage. It divides index 4
	 * into 16-pixel columns and index 5 into 20-pixel rows to size the mask tiling.
	 */
	public static int[] maskValues = new int[6];// 遮罩
	public static int[] sleeptimeValues = new int[4];// 睡眠定时
	private static int[] scrollbarValues = new int[6];// 滚动条
	
	/**
	 * 读入皮肤图片资源
	 */
	public static final void loadSkinImages(final String skinName)
	{
		// A null name returns at once and leaves every field as it was.
		if (skinName == null)
			return;
		
		try {
			// The rounded-up divisions give a tile count. For example, maskValues[5] = 250 gives
			// 250/20 = 12 plus 1 = 13, and 240 gives exactly 12. A failure here is swallowed and
			// leaves the AppConfig fields partly set.
			AppConfig.maskTile = MediaUtils.createColorImage(16, 20, maskValues[0], maskValues[1]);
			AppConfig.maskTileRows = maskValues[5] / 20 + (maskValues[5] % 20 == 0 ? 0 : 1);
			AppConfig.maskTileCols = maskValues[4] / 16 + (maskValues[4] % 16 == 0 ? 0 : 1);
		} catch (Exception e) { }
		
		// The packed images come back as an array. loadTable then fills PngLoader.table, which
		// maps each png name to a string whose characters from position 10 on are that image's
		// decimal index in the array. Every lookup below needs both steps done first, and a name
		// missing from the table gives null, so the substring call throws and no later fields get
		// set.
		final Image[] images = PngLoader.loadImages("/" + skinName + "/kugou.res");
		PngLoader.loadTable(skinName + "/kugou");
		// The glyph strip is split into the 12 characters listed, in that order: the digits, then
		// ':' and '-'. The two size values come from the playbar_timefont tag.
		AppConfig.playTimeFont = new BitmapFont(images[Integer.parseInt(((String) PngLoader.table.get("playTimeNumber.png")).substring(10))],
								playbarTimefontValues[0], playbarTimefontValues[1],
								new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', '-'});
		stateIcons = new Image[] {
			images[Integer.parseInt(((String) PngLoader.table.get("state0.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("state1.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("state2.png")).substring(10))],
		};
		// Positions are 0 menu, 1 select, 2 cancel, 3 back, 4 allright, 5 refresh, 6 exit and 7
		// root.
		menuIcons = new Image[] {
			images[Integer.parseInt(((String) PngLoader.table.get("menuIcon.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("selectIcon.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("cancleIcon.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("backIcon.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("allright.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("refreshIcon.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("exitIcon.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("rootIcon.png")).substring(10))],
		};
		bottombarBg = images[Integer.parseInt(((String) PngLoader.table.get("bottombar_bg.png")).substring(10))];
		menuBg = images[Integer.parseInt(((String) PngLoader.table.get("menu_bg.png")).substring(10))];
		pointerIcon = images[Integer.parseInt(((String) PngLoader.table.get("pointer.png")).substring(10))];
		arrowIcon = images[Integer.parseInt(((String) PngLoader.table.get("arrow.png")).substring(10))];
		// Index 0 is unchecked and index 1 is checked.
		checkboxIcons = new Image[] {
			images[Integer.parseInt(((String) PngLoader.table.get("checkbox_off.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("checkbox_on.png")).substring(10))],
		};
		infoBg = images[Integer.parseInt(((String) PngLoader.table.get("info_bg.png")).substring(10))];
		volumebarBg = images[Integer.parseInt(((String) PngLoader.table.get("volumebar_bg.png")).substring(10))];
		volumeLevelIcons = new Image[] {
			images[Integer.parseInt(((String) PngLoader.table.get("level_off_volume.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("level_on_volume.png")).substring(10))],
		};
		// Positions are 0 up/off, 1 up/on, 2 down/off and 3 down/on.
		volumeButtonIcons = new Image[] {
			images[Integer.parseInt(((String) PngLoader.table.get("volumeUp_off.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("volumeUp_on.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("volumeDown_off.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("volumeDown_on.png")).substring(10))],
		};
		// Five icons, indexed 0 to 4 in the order of their file names.
		volumeIcons = new Image[] {
			images[Integer.parseInt(((String) PngLoader.table.get("level_volumeIcon0.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("level_volumeIcon1.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("level_volumeIcon2.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("level_volumeIcon3.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("level_volumeIcon4.png")).substring(10))],
		};
		playbarBg = images[Integer.parseInt(((String) PngLoader.table.get("playbar_bg.png")).substring(10))];
		// Positions are 0 previous, 1 next, 2 pause, 3 play and 4 shine.
		playButtonIcons = new Image[] {
			images[Integer.parseInt(((String) PngLoader.table.get("prevIcon.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("nextIcon.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("pauseIcon.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("playIcon.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("shine.png")).substring(10))],
		};
		// Positions are 0 off, 1 on and 2 the node marker.
		progressIcons = new Image[] {
			images[Integer.parseInt(((String) PngLoader.table.get("progress_off.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("progress_on.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("progress_node.png")).substring(10))],
		};
		listbarBg = images[Integer.parseInt(((String) PngLoader.table.get("listbar_bg.png")).substring(10))];
		listIconBack = images[Integer.parseInt(((String) PngLoader.table.get("icon_back_list.png")).substring(10))];
		// Index 0 is play_on and index 1 is play_off, the reverse of the off/on order used by
		// checkboxIcons.
		playListIcons = new Image[] {
			images[Integer.parseInt(((String) PngLoader.table.get("play_on_list.png")).substring(10))],
			images[Integer.parseInt(((String) PngLoader.table.get("play_off_list.png")).substring(10))],
		};
		
		System.out.println("OK***************");
		// The table is emptied only after the last lookup, so any lookup added after this point
		// would find nothing. The gc call asks the VM to reclaim the table and the unused array.
		PngLoader.table.clear();
		System.gc();
	}
	
	/**
	 * 解析皮肤配置文件，长度不少于6位的数值按十六进制读入
	 */
	public static final void loadSkinConfig(final String skinName)
	{
		// The String class is only used as an anchor for getResourceAsStream. The path is
		// absolute, as /skinName/kugou.skn.
		final InputStream config = "instance".getClass()
			.getResourceAsStream("/" + skinName + "/kugou.skn");
		// Stays null if reading throws an IOException, which makes the method return without
		// touching any array.
		byte[] data = null;
		
		try {
			// The buffer is sized by available(), and a single read call fills it.
			data = new byte[config.available()];
			config.read(data);
			config.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returning here leaves every value array at its earlier contents, which are zeros if
		// nothing was parsed before.
		if (data == null) {
			return;
		}
		
		try {
			// Decoding as UTF-8 can only fail with UnsupportedEncodingException, which is caught
			// at the end. A NumberFormatException from any value is not caught and leaves the
			// arrays partly filled.
			final String text = new String(data, "UTF-8");
			final int dataLength = text.length();
			char ch;
			int pos = 0;
			int begin = 0;
			int end = 0;
			// Scans for tags of the form <key v1,v2,...,vn>. For example, "<playbar_timefont
			// 8,12>" gives key playbar_timefont, reads "8" up to the comma and "12" up to '>', and
			// then resumes after '>'. The loop stops at the end of the text or once an indexOf
			// result is -1.
			while (pos < dataLength && begin != -1 && end != -1) {
				begin = Math.min(dataLength - 1, begin);
				end = Math.min(dataLength - 1, end);
				// Characters outside a tag are skipped one at a time until the next '<'.
				if ((ch = text.charAt(pos ++)) == '<') {
					begin = pos;
					// The key runs from just after '<' to the next space, so every tag, even one
					// with no values, needs a space after its name.
					end = text.indexOf(' ', pos);
					final String key = text.substring(begin, end);
					System.out.println(key);
					// The name, maker and date texts are stepped over up to '>' and not stored.
					if (key.equals("name")) {
						begin = end + 1;
						end = text.indexOf('>', begin);
					} else if (key.equals("maker")) {
						begin = end + 1;
						end = text.indexOf('>', begin);
					} else if (key.equals("date")) {
						begin = end + 1;
						end = text.indexOf('>', begin);
					} else if (key.equals("sidebar_bg")) {
						// Reads exactly length values: each value runs from just past the previous
						// separator to the next ',' except the last, which ends at '>'. Values
						// must be plain digits with no spaces, since Integer.parseInt does not
						// trim, so "1, 2" fails on " 2".
						int length = sidebarBgValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							sidebarBgValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("volumebar_bg")) {
						int length = volumebarBgValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							volumebarBgValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("volumebar_level")) {
						int length = volumebarLevelValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							volumebarLevelValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("volumebar_icons")) {
						int length = volumebarIconValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							volumebarIconValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("bottombar_bg")) {
						int length = bottombarBgValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							bottombarBgValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("bottombar_menuicon")) {
						int length = bottombarMenuiconValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							bottombarMenuiconValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("bottombar_time")) {
						int length = bottombarTimeValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							bottombarTimeValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("popmenu")) {
						int length = popmenuValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							// A value of six or more characters is read as hexadecimal and a
							// shorter one as decimal. For example, "FF0000" gives 16711680 and
							// "255" gives 255, but the decimal-looking "100000" is read as
							// 0x100000 = 1048576. Eight-digit values above 7FFFFFFF do not fit an
							// int and throw.
							if (end - begin >= 6) {
								popmenuValues[i] = Integer.parseInt(text.substring(begin, end), 16);
							} else {
								popmenuValues[i] = Integer.parseInt(text.substring(begin, end));
							}
						}
					} else if (key.equals("toptips")) {
						int length = toptipsValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							// The same hexadecimal-or-decimal rule applies to every toptips value.
							if (end - begin >= 6) {
								toptipsValues[i] = Integer.parseInt(text.substring(begin, end), 16);
							} else {
								toptipsValues[i] = Integer.parseInt(text.substring(begin, end));
							}
						}
					} else if (key.equals("listtips")) {
						int length = listtipsValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							// The same length-based hexadecimal rule applies to every listtips
							// value.
							if (end - begin >= 6) {
								listtipsValues[i] = Integer.parseInt(text.substring(begin, end), 16);
							} else {
								listtipsValues[i] = Integer.parseInt(text.substring(begin, end));
							}
						}
					} else if (key.equals("playbar_bg")) {
						int length = playbarBgValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							// Tags without the length check, like this one, accept only decimal
							// digits, so a six-digit color written here in hex would throw.
							playbarBgValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("playbar_gr")) {
						int length = playbarGrValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							playbarGrValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("playbar_icons")) {
						int length = playbarIconsValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							playbarIconsValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("playbar_timefont")) {
						int length = playbarTimefontValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							playbarTimefontValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("playbar_timeplay")) {
						int length = playbarTimeplayValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							playbarTimeplayValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("playbar_timeleft")) {
						int length = playbarTimeleftValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							playbarTimeleftValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("playbar_volume")) {
						int length = playbarVolumeValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							playbarVolumeValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("lyrics_def")) {
						int length = lyricsDefValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							lyricsDefValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("lyrics_mini")) {
						int length = lyricsMiniValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							// The lyrics_mini values use the six-character hexadecimal rule.
							if (end - begin >= 6) {
								lyricsMiniValues[i] = Integer.parseInt(text.substring(begin, end), 16);
							} else {
								lyricsMiniValues[i] = Integer.parseInt(text.substring(begin, end));
							}
						}
					} else if (key.equals("lyrics_full")) {
						int length = lyricsFullValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							// The lyrics_full values use the six-character hexadecimal rule.
							if (end - begin >= 6) {
								lyricsFullValues[i] = Integer.parseInt(text.substring(begin, end), 16);
							} else {
								lyricsFullValues[i] = Integer.parseInt(text.substring(begin, end));
							}
						}
					} else if (key.equals("list_item")) {
						int length = listItemValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							// Each of the 11 list_item values can be hexadecimal or decimal
							// according to its length.
							if (end - begin >= 6) {
								listItemValues[i] = Integer.parseInt(text.substring(begin, end), 16);
							} else {
								listItemValues[i] = Integer.parseInt(text.substring(begin, end));
							}
						}
					} else if (key.equals("list_playstate")) {
						int length = listPlaystateValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							listPlaystateValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("searchbox")) {
						int length = searchboxValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							// searchbox reads 13 values, each parsed as hexadecimal when it has
							// six or more characters.
							if (end - begin >= 6) {
								searchboxValues[i] = Integer.parseInt(text.substring(begin, end), 16);
							} else {
								searchboxValues[i] = Integer.parseInt(text.substring(begin, end));
							}
						}
					} else if (key.equals("messagebox")) {
						int length = messageboxValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							if (end - begin >= 6) {
								messageboxValues[i] = Integer.parseInt(text.substring(begin, end), 16);
							} else {
								messageboxValues[i] = Integer.parseInt(text.substring(begin, end));
							}
						}
					} else if (key.equals("fileselectbox")) {
						int length = fileSelectBoxValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							// The tag text is "fileselectbox" in lower case, and it fills 14
							// values.
							if (end - begin >= 6) {
								fileSelectBoxValues[i] = Integer.parseInt(text.substring(begin, end), 16);
							} else {
								fileSelectBoxValues[i] = Integer.parseInt(text.substring(begin, end));
							}
						}
					} else if (key.equals("mask")) {
						int length = maskValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							// The mask values decide the tile color and count later used in
							// loadSkinImages. For example, a five-character width like "250" stays
							// decimal.
							if (end - begin >= 6) {
								maskValues[i] = Integer.parseInt(text.substring(begin, end), 16);
							} else {
								maskValues[i] = Integer.parseInt(text.substring(begin, end));
							}
						}
					} else if (key.equals("sleeptime")) {
						int length = sleeptimeValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							sleeptimeValues[i] = Integer.parseInt(text.substring(begin, end));
						}
					} else if (key.equals("scrollbar")) {
						int length = scrollbarValues.length;
						for (int i = 0; i < length; ++ i) {
							begin = end + 1;
							end = (i == length - 1
								? text.indexOf('>', begin)
								: text.indexOf(',', begin));
							// The scrollbar values use the same six-character hexadecimal rule.
							if (end - begin >= 6) {
								scrollbarValues[i] = Integer.parseInt(text.substring(begin, end), 16);
							} else {
								scrollbarValues[i] = Integer.parseInt(text.substring(begin, end));
							}
						}
					}

					// For a known key, end is the closing '>'. For an unknown key, end is still
					// the space after the name, so scanning resumes there and skips the rest of
					// that tag up to the next '<'.
					pos = end + 1;
				}
			}
	    	
			// Asks the VM to reclaim the raw bytes and the decoded text once parsing is done.
			System.gc();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 读入动态的背景
	 */
	public static final void loadBackground()
	{
		try {
			// Mode 2 skips the folder and reloads the bundled /bg.jpg on each call, clearing any
			// picked background.
			if (AppConfig.backgroundMode == 2) {
				background = null;
				defaultBackground = Image.createImage("".getClass().getResourceAsStream("/bg.jpg"));
				return;
			}
			byte[] buffer;

			if (random == null) {
				random = new Random(System.currentTimeMillis());
			}
			// 设置动态背景
			final FileUtil fileUtil = new FileUtil();
			// Lists files ending in .jpg or .kpg under the drive plus the background folder. A
			// null or empty result falls through to the bundled default.
			candidateFiles = fileUtil.listFiles(AppConfig.defaultDrive + AppConfig.bgImageDir,
				new String[] {".jpg", ".kpg"}, 1);
			int length;
			if (candidateFiles != null
				&& (length = candidateFiles.length) > 0) {
				// Clearing the default first means a failed decode below leaves defaultBackground
				// null while background keeps its earlier image.
				defaultBackground = null;
				// The unsigned shift clears the sign bit so that the remainder is never negative.
				// For example, nextInt() = -2 becomes 2147483647, and with 3 files 2147483647 % 3
				// = 1.
				final int index = (random.nextInt() >>> 1) % length;
				// A one-element array that openInputStream fills with the file's length, which the
				// .kpg branch uses to size its buffer.
				final int[] outputLength = new int[1];
				final InputStream bgFile = FileUtil.openInputStream(candidateFiles[index], outputLength);
				try {
					// A .kpg file is read in full, passed through FileDecryptor, and decoded from
					// the resulting bytes. A .jpg file is decoded straight from the stream.
					if (candidateFiles[index].endsWith(".kpg")) {
						buffer = new byte[outputLength[0]];
						new DataInputStream(bgFile).readFully(buffer);
						final FileDecryptor fileDecryptor = new FileDecryptor();
						buffer = fileDecryptor.decrypt(buffer);
						background = Image.createImage(buffer, 0, buffer.length);
					} else {
						background = Image.createImage(bgFile);
					}
				} finally {
					// The stream is closed even when decoding throws. The exception then reaches
					// the outer catch, which only prints it.
					bgFile.close();
				}
			} else {
				// With no files to choose from, an already loaded default is kept rather than
				// decoded again.
				if (defaultBackground != null) {
					return;
				}
				background = null;
				defaultBackground = Image.createImage("".getClass().getResourceAsStream("/bg.jpg"));
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
