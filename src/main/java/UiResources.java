/*
 * Keeps the UI's shared look as static state: a small system font, fixed dialog and panel sizes
 * set in the static initializer, skin images, and integer parameter arrays for each skin element.
 * parseSkin reads the skin's kugou.skn resource into those arrays. loadSkin then loads images from
 * the skin directory and the common imgs directory and builds the play-time digit font from
 * playbarTimeFont, so calling parseSkin before loadSkin is what gives that font the skin's values.
 * loadLang fills the AppConfig text tables from lang resources through loadTextLines and
 * splitIndices, and drawBox paints a dialog frame at the static box size.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiResources {
	/**
	 * Small plain system font, set once in the static initializer; fontHeight caches its height.
	 */
	public static final Font font;

	public static final int fontHeight;

	/** 对话框宽度 */
	static int boxWidth;

	/** 对话框高度 */
	static int boxHeight;

	/**
	 * Three images, state0 to state2 from the skin directory, in that index order.
	 */
	public static Image[] stateIcons;
	/**
	 * Fixed label set assigned by loadSkin; it does not depend on the skin name.
	 */
	public static String[] menuLabels;

	// 皮肤目录下的图标
	public static Image tinyBg;

	/**
	 * This and the following layout sizes get fixed values in the static initializer and are not
	 * read from the skin file.
	 */
	public static int panelWidth;

	public static int panelGap;

	public static int listGap;

	public static int listMargin;

	public static int lyricsWidth;

	public static int lyricsGap;

	/**
	 * Rebuilt by loadPointer from the common imgs directory: index 0 is checkbox_off and index 1
	 * is checkbox_on.
	 */
	public static Image[] checkboxIcons;
	public static Image listbarBg;
	public static Image miniIcon;
	/**
	 * Index 0 is level_off_volume and index 1 is level_on_volume, both from the skin directory.
	 */
	public static Image[] levelOffIcons;

	public static Image pointerIcon;

	/**
	 * Order by index: volumeUp_off, volumeUp_on, volumeDown_off, volumeDown_on.
	 */
	public static Image[] volumeLevelIcons;
	public static Image[] volumeButtonIcons;
	public static Image arrowIcon;
	/**
	 * Order by index: prev, next, pause, play, shine.
	 */
	public static Image[] playControlIcons;
	/**
	 * Order by index: progress_off, progress_on, progress_node.
	 */
	public static Image[] progressIcons;

	public static Image iconBackList;
	public static Image[] playListIcons;
	public static Image[] linkIcons;
	public static Image[] searchIcons;
	public static Image[] downloadIcons;

	/** 皮肤相关的参数 */
	private static int[] sidebarBg = new int[2];
	/**
	 * Each array's length is the exact number of comma-separated values parseSkin reads for the
	 * matching tag, so changing a length changes how many values that tag must supply in the skin
	 * file.
	 */
	public static int[] volumebarBg = new int[2];
	public static int[] volumebarLevel = new int[7];
	public static int[] volumebarIcons = new int[4];
	public static int[] bottombarBg = new int[2];
	public static int[] bottombarMenuIcon = new int[2];
	public static int[] bottombarTime = new int[3];
	/**
	 * popmenu, toptips, listtips, lyricsMini, lyricsFull, listItem, searchBox, messageBox,
	 * fileSelectBox, mask and scrollBar read values of six or more characters as hexadecimal; the
	 * other arrays are parsed as decimal only.
	 */
	public static int[] popmenu = new int[4];
	public static int[] toptips = new int[5];
	public static int[] listtips = new int[4];
	public static int[] playbarBg = new int[2];
	public static int[] playbarGr = new int[2];
	public static int[] playbarIcons = new int[6];
	/**
	 * Read only by loadSkin, as the second and third BitmapFont constructor arguments for the time
	 * digits.
	 */
	private static int[] playbarTimeFont = new int[2];
	public static int[] playbarTimePlay = new int[3];
	public static int[] playbarTimeLeft = new int[3];
	public static int[] playbarVolume = new int[2];
	public static int[] lyricsDef = new int[3];
	public static int[] lyricsMini = new int[4];
	public static int[] lyricsFull = new int[6];
	public static int[] listItem = new int[11];
	private static int[] listPlayState = new int[2];
	public static int[] searchBox = new int[13];
	public static int[] messageBox = new int[13];
	public static int[] fileSelectBox = new int[14];
	private static int[] mask = new int[6];
	public static int[] sleepTime = new int[4];
	public static int[] scrollBar = new int[6];

	/**
	 * Loads the skin's images from the directory named skinName and the shared images from imgs,
	 * replacing the previous references; nothing is loaded when skinName is null, so the earlier
	 * images stay.
	 */
	public static void loadSkin(String skinName) {
		if (skinName == null) {
			return;
		}

		// The time digits come from one image; BitmapFont receives the playbarTimeFont values and
		// twelve glyphs in this order: digits 0 to 9, then ':' and '-'. The result is stored in
		// AppConfig.currentTrack.
		Image icon = ListItem.loadImage(skinName + '/'	+ "playTimeNumber");
		AppConfig.currentTrack = new BitmapFont(icon, playbarTimeFont[0],
				playbarTimeFont[1], new char[] {
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', '-' });
		miniIcon = ListItem
				.loadImage(skinName + '/' + "miniIcon");

		stateIcons = new Image[] {
				ListItem.loadImage(skinName + '/'
						+ "state0"),
				ListItem.loadImage(skinName + '/'
						+ "state1"),
				ListItem.loadImage(skinName + '/'
						+ "state2") };

		menuLabels = new String[] { "菜单", "选择", "取消", "返回", "确定",
				"刷新", "退出", "根目录" };

		// Five volume-level images, level_volumeIcon0 to level_volumeIcon4, in index order.
		volumeLevelIcons = new Image[] {
				ListItem.loadImage(skinName + '/'
						+ "level_volumeIcon0"),
				ListItem.loadImage(skinName + '/'
						+ "level_volumeIcon1"),
				ListItem.loadImage(skinName + '/'
						+ "level_volumeIcon2"),
				ListItem.loadImage(skinName + '/'
						+ "level_volumeIcon3"),
				ListItem.loadImage(skinName + '/'
						+ "level_volumeIcon4") };

		playControlIcons = new Image[] {
				ListItem.loadImage(skinName + "/prevIcon"),
				ListItem.loadImage(skinName + "/nextIcon"),
				ListItem.loadImage(skinName + "/pauseIcon"),
				ListItem.loadImage(skinName + "/playIcon"),
				ListItem.loadImage(skinName + "/shine") };

		progressIcons = new Image[] {
				ListItem.loadImage(skinName + '/'
						+ "progress_off"),
				ListItem.loadImage(skinName + '/'
						+ "progress_on"),
				ListItem.loadImage(skinName + '/'
						+ "progress_node") };

		iconBackList = ListItem.loadImage(skinName + '/'
				+ "icon_back_list");

		playListIcons = new Image[] {
				ListItem.loadImage(skinName + '/'
						+ "play_on_list"),
				ListItem.loadImage(skinName + '/'
						+ "play_off_list") };

		// The arrow, link, search and download icons come from the common imgs directory, so they
		// are the same for every skin.
		arrowIcon = ListItem.loadImage("imgs/arrow");

		linkIcons = new Image[] { ListItem.loadImage("imgs/links0"),
				ListItem.loadImage("imgs/links1"), ListItem.loadImage("imgs/links2"),
				ListItem.loadImage("imgs/links3"), ListItem.loadImage("imgs/links4") };

		searchIcons = new Image[] { ListItem.loadImage("imgs/search0"),
				ListItem.loadImage("imgs/search1"), ListItem.loadImage("imgs/search2"),
				ListItem.loadImage("imgs/search3"), ListItem.loadImage("imgs/search4") };

		downloadIcons = new Image[] { ListItem.loadImage("imgs/download0"),
				ListItem.loadImage("imgs/download1"), ListItem.loadImage("imgs/download2"),
				ListItem.loadImage("imgs/download3"), ListItem.loadImage("imgs/download4") };

		levelOffIcons = new Image[] {
				ListItem.loadImage(skinName + '/'
						+ "level_off_volume"),
				ListItem.loadImage(skinName + '/'
						+ "level_on_volume") };

		volumeButtonIcons = new Image[] {
				ListItem.loadImage(skinName + '/'
						+ "volumeUp_off"),
				ListItem.loadImage(skinName + '/'
						+ "volumeUp_on"),
				ListItem.loadImage(skinName + '/'
						+ "volumeDown_off"),
				ListItem.loadImage(skinName + '/'
						+ "volumeDown_on") };

		// Pointer, checkbox and list bar images are swapped by loadPointer, which drops the old
		// ones first.
		loadPointer(skinName);

		// Requests a collection so the images replaced above can be reclaimed.
		System.gc();
	}

	/**
	 * Drops the old pointer, checkbox and list bar references and requests a collection before
	 * loading the new ones, so the old and new images need not be held at the same time.
	 */
	private static void loadPointer(String skinName) {
		pointerIcon = null;

		// checkboxIcons is null before the first call, so only an existing array has its slots
		// cleared.
		if (checkboxIcons != null) {
			for (int i = 0; i < checkboxIcons.length; i++) {
				checkboxIcons[i] = null;
			}
		}

		listbarBg = null;

		System.gc();

		pointerIcon = ListItem.loadImage(skinName + '/'
					+ "pointer");

		checkboxIcons = new Image[] { ListItem.loadImage("imgs/checkbox_off"),
				ListItem.loadImage("imgs/checkbox_on") };

		listbarBg = ListItem
				.loadImage(skinName + '/' + "listbar_bg");
	}

	/**
	 * Reads /skinName/kugou.skn as UTF-8 and fills the static parameter arrays. The file is a
	 * series of tags shaped like <key v1,v2,...,vn>: the key runs from '<' to the first space,
	 * values are separated by commas and the last value ends at '>'. Tags with unknown keys are
	 * stepped over.
	 */
	public static void parseSkin(String skinName) {
		InputStream is = "instance".getClass().getResourceAsStream(
				'/' + skinName + '/' + "kugou.skn");
		byte[] input = null;

		try {
			// The whole resource is read into one buffer sized by available().
			input = new byte[is.available()];
			is.read(input);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// input stays null only when available() throws; in that case no array changes.
		if (input == null) {
			return;
		}

		try {
			String str = new String(input, "UTF-8");
			int strLen = str.length();
			int i = 0;
			int beginIndex = 0;
			int endIndex = 0;
			String key;
			char ch;

			// The loop ends when the text is used up, or when an indexOf found no further space,
			// comma or '>' and returned -1.
			while ((i < strLen) && (beginIndex != -1) && (endIndex != -1)) {
				beginIndex = Math.min(strLen - 1, beginIndex);
				endIndex = Math.min(strLen - 1, endIndex);

				// Characters outside a tag are skipped; only '<' starts a tag.
				ch = str.charAt(i++);

				if (ch == '<') {
					beginIndex = i;
					// key is the text between '<' and the next space, e.g. "popmenu" for "<popmenu
					// 0,0,FFFFFF,0>".
					endIndex = str.indexOf(' ', i);
					key = str.substring(beginIndex, endIndex);

					// name, maker and date are not stored: endIndex is moved to the closing '>' so
					// the whole tag is skipped.
					if (key.equals("name")) {
						beginIndex = endIndex + 1;
						endIndex = str.indexOf('>', beginIndex);
					} else if (key.equals("maker")) {
						beginIndex = endIndex + 1;
						endIndex = str.indexOf('>', beginIndex);
					} else if (key.equals("date")) {
						beginIndex = endIndex + 1;
						endIndex = str.indexOf('>', beginIndex);
					} else if (key.equals("sidebar_bg")) {
						// Each value loop works the same way, traced for "<sidebar_bg 4,30>":
						// endIndex starts on the space, so j=0 reads from after it up to ','
						// giving 4, and j=1 (the last) reads from after the comma up to '>' giving
						// 30. A tag must therefore hold exactly len values.
						int len = sidebarBg.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							sidebarBg[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("volumebar_bg")) {
						int len = volumebarBg.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							volumebarBg[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("volumebar_level")) {
						int len = volumebarLevel.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							volumebarLevel[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("volumebar_icons")) {
						int len = volumebarIcons.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							volumebarIcons[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("bottombar_bg")) {
						int len = bottombarBg.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							bottombarBg[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("bottombar_menuicon")) {
						int len = bottombarMenuIcon.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							bottombarMenuIcon[j] = Integer.parseInt(str
									.substring(beginIndex, endIndex));
						}
					} else if (key.equals("bottombar_time")) {
						int len = bottombarTime.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							bottombarTime[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("popmenu")) {
						int len = popmenu.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							// values of six or more characters are hex colours
							if ((endIndex - beginIndex) >= 6) {
								// For example "FFFFFF" is six characters and parses in base 16 to
								// 16777215, while "12" is two characters and parses as decimal 12.
								popmenu[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex), 16);
							} else {
								popmenu[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex));
							}
						}
					} else if (key.equals("toptips")) {
						int len = toptips.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							// Colour values must be written with at least six hex digits, such as
							// 00FFFF, to be parsed in base 16; shorter text is parsed as decimal.
							if ((endIndex - beginIndex) >= 6) {
								toptips[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex), 16);
							} else {
								toptips[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex));
							}
						}
					} else if (key.equals("listtips")) {
						int len = listtips.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							if ((endIndex - beginIndex) >= 6) {
								listtips[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex), 16);
							} else {
								listtips[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex));
							}
						}
					} else if (key.equals("playbar_bg")) {
						int len = playbarBg.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							playbarBg[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("playbar_gr")) {
						int len = playbarGr.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							playbarGr[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("playbar_icons")) {
						int len = playbarIcons.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							playbarIcons[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("playbar_timefont")) {
						// These two values become the BitmapFont arguments that loadSkin uses for
						// the time digits.
						int len = playbarTimeFont.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							playbarTimeFont[j] = Integer.parseInt(str
									.substring(beginIndex, endIndex));
						}
					} else if (key.equals("playbar_timeplay")) {
						int len = playbarTimePlay.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							playbarTimePlay[j] = Integer.parseInt(str
									.substring(beginIndex, endIndex));
						}
					} else if (key.equals("playbar_timeleft")) {
						int len = playbarTimeLeft.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							playbarTimeLeft[j] = Integer.parseInt(str
									.substring(beginIndex, endIndex));
						}
					} else if (key.equals("playbar_volume")) {
						int len = playbarVolume.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							playbarVolume[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("lyrics_def")) {
						int len = lyricsDef.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							lyricsDef[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("lyrics_mini")) {
						int len = lyricsMini.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							if ((endIndex - beginIndex) >= 6) {
								lyricsMini[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex), 16);
							} else {
								lyricsMini[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex));
							}
						}
					} else if (key.equals("lyrics_full")) {
						int len = lyricsFull.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							if ((endIndex - beginIndex) >= 6) {
								lyricsFull[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex), 16);
							} else {
								lyricsFull[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex));
							}
						}
					} else if (key.equals("list_item")) {
						// list_item supplies eleven values, and any of them may be a six-digit hex
						// colour.
						int len = listItem.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							if ((endIndex - beginIndex) >= 6) {
								listItem[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex), 16);
							} else {
								listItem[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex));
							}
						}
					} else if (key.equals("list_playstate")) {
						int len = listPlayState.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							listPlayState[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("searchbox")) {
						int len = searchBox.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							if ((endIndex - beginIndex) >= 6) {
								searchBox[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex), 16);
							} else {
								searchBox[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex));
							}
						}
					} else if (key.equals("messagebox")) {
						int len = messageBox.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							if ((endIndex - beginIndex) >= 6) {
								messageBox[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex), 16);
							} else {
								messageBox[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex));
							}
						}
					} else if (key.equals("fileselectbox")) {
						int len = fileSelectBox.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							if ((endIndex - beginIndex) >= 6) {
								fileSelectBox[j] = Integer.parseInt(str
										.substring(beginIndex, endIndex), 16);
							} else {
								fileSelectBox[j] = Integer.parseInt(str
										.substring(beginIndex, endIndex));
							}
						}
					} else if (key.equals("mask")) {
						int len = mask.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							if ((endIndex - beginIndex) >= 6) {
								mask[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex), 16);
							} else {
								mask[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex));
							}
						}
					} else if (key.equals("sleeptime")) {
						// sleeptime values are parsed as decimal regardless of their length.
						int len = sleepTime.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							sleepTime[j] = Integer.parseInt(str.substring(
									beginIndex, endIndex));
						}
					} else if (key.equals("scrollbar")) {
						int len = scrollBar.length;

						for (int j = 0; j < len; j++) {
							beginIndex = endIndex + 1;

							if (j == (len - 1)) {
								endIndex = str.indexOf('>', beginIndex);
							} else {
								endIndex = str.indexOf(',', beginIndex);
							}

							if ((endIndex - beginIndex) >= 6) {
								scrollBar[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex), 16);
							} else {
								scrollBar[j] = Integer.parseInt(str.substring(
										beginIndex, endIndex));
							}
						}
					}

					// Resumes scanning after the tag's closing '>'. For an unknown key, endIndex
					// still points at the space after the key, so scanning resumes there and looks
					// for the next '<'.
					i = endIndex + 1;
				}
			}

			System.gc();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the language tables. basic.txt needs at least 61 lines, because entry 60 is used as
	 * unknownArtistName.
	 */
	public static void loadLang() {
		// basic.txt is split on carriage returns, and loadTextLines skips the character after each
		// one.
		AppConfig.basicTexts = loadTextLines("lang/basic.txt",
			'\r');
		AppConfig.unknownArtistName = AppConfig.basicTexts[60];

		// The records in dialog.txt are separated by '#'.
		String[] dataLines = loadTextLines("lang/dialog.txt", '#');
		int linesCount = dataLines.length;
		// Each dialog record becomes an array of its '|'-separated fields: for "A|B|C" the
		// separators sit at 1 and 3, giving count 2 and the fields "A", "B" and "C".
		AppConfig.menuItems = new String[linesCount][];//for filter separator '|'

		for (int i = 0; i < linesCount; i++) {
			Vector separator = splitIndices(dataLines[i], '|');
			int count = separator.size();
			AppConfig.menuItems[i] = new String[count + 1];

			for (int j = 0; j < count; j++) {
				AppConfig.menuItems[i][j] = dataLines[i].substring(
						((j == 0) ? 0 : (((Integer) separator.elementAt(j - 1))
								.intValue() + 1)), ((Integer) separator
								.elementAt(j)).intValue());
			}

			// The last field runs from after the final separator to the end of the record, so
			// every record must contain at least one '|'.
			AppConfig.menuItems[i][count] = dataLines[i]
					.substring(((Integer) separator.elementAt(count - 1))
							.intValue() + 1);
			// The raw record is released once its fields are stored.
			dataLines[i] = null;
		}

		// menu.txt and tips.txt use the same carriage-return splitting as basic.txt.
		AppConfig.menuLabels = loadTextLines("lang/menu.txt", '\r');
		AppConfig.statusTexts = loadTextLines("lang/tips.txt", '\r');
	}

	/**
	 * Returns the separated entries of a UTF-8 resource, each trimmed, or null when the resource
	 * is absent. Only text that ends in a separator becomes an entry, so the file needs a trailing
	 * separator to keep its last line.
	 */
	public static String[] loadTextLines(String file, char splitChar) {
		InputStream is = "".getClass()
				.getResourceAsStream('/' + file);
		String[] lines = null;

		if (is == null) {
			return lines;
		}

		try {
			byte[] input = new byte[is.available()];
			is.read(input);

			String str = new String(input, "UTF-8");
			Vector linesIndex = splitIndices(str, splitChar);
			lines = new String[linesIndex.size()];

			for (int i = 0; i < lines.length; i++) {
				// skip the separator and the character after it
				int beginIndex = (i == 0) ? 0	: (((Integer) linesIndex
										.elementAt(i - 1)).intValue() + 2);
				// Trace for "ab\r\ncd\r\n" split on '\r': the separators are at 2 and 6, so entry
				// 0 is substring(0,2) "ab", and entry 1 starts at 2+2=4, giving substring(4,6)
				// "cd".
				lines[i] = str.substring(beginIndex, ((Integer) linesIndex
								.elementAt(i)).intValue()).trim();
			}
		} catch (IOException e) {
			// lines is still null here, because every source of IOException runs before the array
			// is allocated.
			e.printStackTrace();
		}

		return lines;
	}

	/**
	 * Lists the positions of c in src, in ascending order, as Integers. The search starts at
	 * offset+1, so a c at index 0 is never reported.
	 */
	private static Vector splitIndices(String src, char c) {
		Vector indices = new Vector();
		int offset = 0;

		while ((offset = src.indexOf(c, offset + 1)) != -1) {
			indices.addElement(new Integer(offset));
		}

		return indices;
	}

	/**
	 * Uses the configured AppConfig.skinSet rather than an argument, so it loads from whichever
	 * skin is set at call time.
	 */
	public static void loadTinyBg() {
		tinyBg = ListItem.loadImage(AppConfig.skinSet
				+ '/' + "tiny_bg");
	}

	/**
	 * Fills a boxWidth by boxHeight rectangle at the offset, outlines it in white, and draws a
	 * rule 20 pixels down, inset 10 pixels from each side. MIDP drawRect covers one pixel more
	 * than the width and height, so the outline reaches one pixel past the fill on the right and
	 * bottom.
	 */
	public static void drawBox(int xOff, int yOff, Graphics g) {
		g.setColor(0x00003366);
		g.fillRect(xOff, yOff, boxWidth, boxHeight);
		g.setColor(0x00FFFFFF);
		g.drawRect(xOff, yOff, boxWidth, boxHeight);
		g.drawLine(xOff + 10, yOff + 20, xOff + boxWidth - 10, yOff + 20);
	}

	static {
		// The font and the sizes below are fixed here rather than taken from the skin; fontHeight
		// is computed once from this font.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight();
		// instance is not kept; created for its constructor only
		new Config();

		// Dialog size in pixels, used by drawBox.
		boxWidth = 175;
		boxHeight = 96;

		// This class does not change these sizes after this point.
		panelWidth = 175;
		panelGap = 21;
		listGap = 26;
		listMargin = 123;
		lyricsWidth = 175;
		lyricsGap = 55;
	}
}
