/*
 * Holds the program's shared state as public static fields that other classes read and write
 * directly, with no locking, next to constant tables for dialogs, audio types and a three-level
 * pop-up menu. The static initializer fills helpTexts and statusTexts once, after the field
 * initializers. The menu tables run in parallel: a top-level index i selects mainMenuIds[i] and
 * mainMenuItems[i], row i of subMenuIds and subMenuItems, and row i of menuOptionIds and
 * menuOptions, while the byte lists choose which top items a menu shows. Reference fields without
 * an initializer, such as the shared service objects, start as null.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Shared global state for the whole app; defaults here apply until loadSettings or
 * loadPlaylistState overwrites them.
 */
public final class AppConfig
{
  public static int screenWidth = 176;
  public static int screenHeight = 220;
  public static int connectionMode = 0;
  public static byte longPressTicks = 0;
  public static byte slideSteps = 0;
  public static boolean appRunning = false;
  public static boolean fileConnectionSupported = false;
  public static boolean playerFromUrl = true;
  public static boolean gb2312Supported = false;
  public static boolean gb2312FileNames = true;

  /**
   * Folder that RefreshTask2 scans; while it is null that task skips the scan and only sets
   * taskDone.
   */
  public static String selectedFolder = null;

  public static int pendingState = 0;
  public static boolean folderBrowserOpen = false;
  public static boolean attributeDialogOpen = false;
  public static boolean collectListOpen = false;
  public static boolean lyricFolderBrowserOpen = false;
  public static boolean sleepEditorOpen = false;
  public static String messageText = null;
  public static boolean messageShown = false;
  public static int messageDuration = 0;
  public static int messageTicks = 0;
  public static boolean volumeOverlayOpen = false;
  public static int fileCount = 0;
  public static int volumeOverlayTicks = 0;
  public static int volumeKeyState = 0;
  /**
   * None of these service objects is created in this class, so each stays null until assigned
   * elsewhere; RefreshTask2 calls reset and setActive on avatarLoader, so it must be set before
   * that task takes its title-match branch.
   */
  public static MenuNavigator2 popupMenu;
  public static SingerAvatarLoader avatarLoader;
  public static PlaybackService lyricService;
  public static DialogQueue dialogQueue;
  public static FileBrowser lyricFolderBrowser;
  public static BgImageLoader bgImageLoader;
  public static SongListLoader recommendations;

  /**
   * Dialog presets: title, text, left label, right label. DialogQueue tells the dialogs apart by
   * the text, so no two rows may share it; only the titles 警告, 错误, 关于, 操作成功 and 提示 answer keys.
   */
  public static String[][] dialogTexts = {
    {"错误", "无法播放该歌曲", "确定"},
    {"提示", "音乐库为空，请先扫描歌曲", "确定"},
    {"错误", "读取歌曲信息失败", "确定"},
    {"错误", "重命名失败", "确定"},
    {"提示", "该歌曲已不是当前播放的歌曲", "确定"},
    {"错误", "保存失败", "确定"},
    {"提示", "本机不支持文件重命名", "确定"},
    {"提示", "没有找到歌词，是否修改歌名和歌手后重新下载？", "确定", "取消"},
    {"提示", "启动时被打断，本次没有载入音乐库。以后启动被打断时是否仍跳过载入？", "否", "是"},
    {"错误", "联网失败，请稍后再试", "确定"},
    {"关于", "平台：Kjava\n版本：2.03\n官网：mobile.player.example\n版权：示例软件", "确定"},
    {"提示", "软件未激活，请输入激活码后按确定", "确定"},
    {"提示", "确定退出播放器吗？", "确定", "取消"},
    {"警告", "存储卡空间不足", "确定"},
    {"提示", "即将联网，会产生流量费用。是否继续？", "UC浏览器", "继续"},
    {"警告", "找不到存储卡", "确定"},
    {"错误", "播放器出错，无法播放", "确定"},
    {"提示", "发现新版本，是否现在升级？", "升级", "取消"}
  };
  public static final String[] platformInfo = {"平台：Kjava", "版本：2.05 公测版", "官网：mobile.player.example", "版权：示例软件"};

  public static String[] drivePaths = {"e:/", "c:/"};
  public static String defaultDrive = "e:/";
  public static String lyricFolder;
  public static String bgImageDir = "KuGou/bgimages/";

  /**
   * Parallel to audioMimes: entry i of one pairs with entry i of the other, so both must keep
   * their 11 entries in the same order. An extension repeats where a type has two MIME names;
   * ".wma" at indices 3 and 4 pairs with "audio/ms-wma" and "audio/x-ms-wma", so a search by
   * extension that stops at the first hit yields the first of the two.
   */
  public static final String[] audioExts = {".mp3", ".mp3", ".aac", ".wma", ".wma", ".wav", ".wav", ".amr", ".m4a", ".mid", ".midi"};

  /**
   * The last two entries are both "audio/midi", matching ".mid" and ".midi", so a search by MIME
   * that stops at the first hit returns ".mid".
   */
  public static final String[] audioMimes = {"audio/mpeg", "audio/mpeg3", "audio/aac", "audio/ms-wma", "audio/x-ms-wma", "audio/wav", "audio/x-wav", "audio/amr", "audio/mp4", "audio/midi", "audio/midi"};

  /**
   * PlayerStorage.loadSettings sets 1 here when the settings store holds a single record,
   * otherwise the value of slot 2.
   */
  public static int playMode = 0;
  public static int lyricDisplayMode = 0;
  public static int lastScreen = 0;
  public static int lastListKind = 0;
  public static String lastList = null;
  public static int lastIndex = 0;
  /**
   * loadPlaylistState sets -1 here when its store holds a single record; after a restore it writes
   * 0 into the stored slot, so the next load with no save in between reads 0, not -1.
   */
  public static long lastTime = 0L;
  public static boolean autoDownloadLyrics = false;
  public static int lyricType = 0;
  public static int backgroundMode = 0;
  /**
   * loadSettings sets 50 when the settings store holds a single record, otherwise slot 1, which
   * saveSettings writes back.
   */
  public static int volume = 0;
  public static boolean autoPlay = false;
  public static int backlightMode = 0;
  public static boolean sleepTimerArmed = false;
  public static boolean sleepTargetNextDay = false;
  public static long sleepTargetTime = 0L;
  public static boolean warnBeforeNetwork = false;
  public static String updateUrl = null;
  public static int seekPlayState = 0;
  public static boolean showCover = false;
  public static boolean useProxy = false;
  public static boolean nextButtonLit = false;
  public static boolean wifiOnly = false;
  public static int bufferSize = 0;
  public static boolean isSeeking = false;
  public static boolean isScanning = false;
  public static boolean isDownloading = false;
  public static boolean isUpdating = false;
  public static long resumePosition = 0L;
  public static String[] statusTexts;
  public static String[] basicTexts;
  public static String[] menuLabels;
  /**
   * Values in optionIds reappear split into groups inside menuOptionIds; changing one means
   * checking the other.
   */
  public static final byte[] optionIds = {64, 17, 10, 59, 53, 54, 49, 37, 18, 1, 0, 44, 27, 13, 46};

  /**
   * One id per mainMenuItems entry, 12 in each; the three "歌曲操作" items at indices 4, 5 and 11 all
   * carry 57, so the id alone does not tell them apart.
   */
  public static final int[] mainMenuIds = {41, 61, 14, 36, 57, 57, 58, 23, 56, 31, 65, 57};

  /**
   * Indexed in parallel with menuOptionIds; both have 12 outer entries, and the empty ones must
   * stay in place.
   */
  public static final int[][] subMenuIds = {
    {29, 53, 6, 43}, {36, 39, 38}, {16, 15, 34}, {11, 28, 45}, {40, 33, 7, 48, 22}, {40, 7, 47, 22}, {32, 20, 51, 52, 46}, {26, 19, 12}, new int[0], {30, 2, 4, 24, 25, 62, 63}, new int[0], {40, 48, 22}
  };

  /**
   * Entry [i][j] lists the third-level ids under subMenuIds[i][j]. For example [6][0] is {64, 17,
   * 10, 59}, one id per play mode in menuOptions[6][0], and [0][3] is {54, 49, 37} for the three
   * lyric types. Rows 8 and 10 have no columns, like rows 8 and 10 of subMenuItems. [1][0] repeats
   * subMenuIds row 3, {11, 28, 45}, the same three scan items that the top-level 歌曲扫描 menu holds.
   */
  public static final int[][][] menuOptionIds = {
    {new int[0], new int[0], new int[0], {54, 49, 37}}, {{11, 28, 45}, new int[0], new int[0]}, {new int[0], new int[0], new int[0]}, {new int[0], new int[0], new int[0]}, {new int[0], new int[0], new int[0], new int[0], new int[0]}, {new int[0], new int[0], new int[0], new int[0]}, {{64, 17, 10, 59}, {18, 42}, {1, 0}, {44, 27, 13}, new int[0]}, {new int[0], new int[0], new int[0]}, new int[0][], {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]}, new int[0][], {new int[0], new int[0], new int[0]}
  };

  /**
   * Pop-up menu: mainMenuItems[i] is a top item, subMenuItems[i][j] its second level and
   * menuOptions[i][j][k] the third. A trailing "$" makes an item a check item; the items of
   * "播放控制" carry their key after '['. The byte tables list the top items of each menu.
   */
  public static final String[] mainMenuItems = {"歌词", "音乐库", "列表管理", "歌曲扫描", "歌曲操作", "歌曲操作", "设置", "帮助", "退出", "播放控制", "关闭菜单", "歌曲操作"};

  /**
   * Rows 8 and 10, for 退出 and 关闭菜单, are empty, so those top items have no second level. At this
   * level only "自动下载歌词$" and "睡眠模式$" are check items; their ids in subMenuIds, 53 and 46, are the
   * two optionIds values that appear in no group of menuOptionIds.
   */
  public static final String[][] subMenuItems = {
    {"歌词匹配下载", "自动下载歌词$", "下载本曲歌词", "歌词类型"},
    {"歌曲扫描", "歌曲名排序", "歌手名排序"},
    {"删除列表", "列表重命名", "新建列表"},
    {"全部更新", "指定目录", "添加歌曲"},
    {"歌曲重命名", "收藏到列表", "下载歌词", "移出音乐库", "设置为彩铃", "属性"},
    {"歌曲重命名", "下载歌词", "移出当前列表", "设置为彩铃", "属性"},
    {"播放模式", "常规设置", "联网方式", "背光设置", "睡眠模式$", "背景设置"},
    {"快捷键提示", "关于", "在线更新", "意见反馈"},
    {},
    {"播放/暂停[5]", "上一首[4]", "下一首[6]", "快进[长按6]", "快退[长按4]", "音量+[2]", "音量-[8]"},
    {},
    {"歌曲重命名", "移出音乐库", "设置为彩铃", "属性"}
  };

  /**
   * Every third-level list outside rows 0, 1 and 6 is empty. Items ending in "$" come in groups
   * under one second-level item, such as the four play modes in row 6 column 0 or the three
   * backlight modes in column 3.
   */
  public static final String[][][] menuOptions = {
    {{}, {}, {}, {"自动选择$", "KRC歌词$", "LRC歌词$"}},
    {{"全部更新", "指定目录", "添加歌曲"}, {}, {}},
    {{}, {}, {}},
    {{}, {}, {}},
    {{}, {}, {}, {}, {}, {}},
    {{}, {}, {}, {}, {}},
    {{"顺序播放$", "单曲循环$", "循环播放$", "随机播放$"}, {"启动自动播放$", "歌词目录"}, {"CMWAP$", "CMNET$"}, {"歌词界面常亮$", "始终常亮$", "系统默认$"}, {}, {"动态背景$", "默认背景$"}},
    {{}, {}, {}, {}},
    {},
    {{}, {}, {}, {}, {}, {}, {}},
    {},
    {{}, {}, {}, {}}
  };

  /**
   * Check item names in menuFlags order (SettingsStore.loadSettings).
   */
  public static final String[] optionLabels = {"顺序播放", "单曲循环", "循环播放", "随机播放", "自动下载歌词", "自动选择", "KRC歌词", "LRC歌词", "动态背景", "默认背景", "启动自动播放", "CMWAP", "CMNET", "歌词界面常亮", "始终常亮", "系统默认", "睡眠模式"};

  /**
   * Each of these lists starts with 9, 播放控制, and ends with 6, 7 and 8, that is 设置, 帮助 and 退出; only
   * the middle entries differ. For example songMenuItems {9, 4, 3, 6, 7, 8} shows 播放控制, 歌曲操作,
   * 歌曲扫描, 设置, 帮助, 退出. Index 10, 关闭菜单, is in none of the lists.
   */
  public static final byte[] lyricMenuItems = {9, 0, 6, 7, 8};

  public static final byte[] playMenuItems = {9, 0, 6, 7, 8};

  public static final byte[] scanMenuItems = {9, 3, 6, 7, 8};

  public static final byte[] libraryMenuItems = {9, 1, 6, 7, 8};

  public static final byte[] songMenuItems = {9, 4, 3, 6, 7, 8};

  public static final byte[] librarySongMenuItems = {9, 4, 1, 6, 7, 8};

  public static final byte[] playlistMenuItems = {9, 2, 3, 6, 7, 8};

  /**
   * Index 5 is the 歌曲操作 variant that offers 移出当前列表 in place of 收藏到列表 and 移出音乐库.
   */
  public static final byte[] playlistSongMenuItems = {9, 5, 1, 6, 7, 8};

  /**
   * Index 11 is the four-item 歌曲操作 variant, without 收藏到列表 and 下载歌词.
   */
  public static final byte[] shortSongMenuItems = {9, 11, 1, 6, 7, 8};

  /**
   * Filled by SettingsStore.loadSettings, one flag per menu option.
   */
  public static boolean[] menuFlags;

  public static BitmapFont playTimeFont;

  public static boolean backBufferDirty = false;
  public static int songCountBeforeScan = 0;
  public static int shortSongCountBeforeScan = 0;
  public static int tempIndex = 0;
  public static int shortSongCount = 0;
  public static int playlistCount = 0;
  public static boolean scanDone = false;
  public static boolean scanCancelled = false;
  public static boolean seeking = false;
  public static boolean hasSong = false;
  public static boolean status = false;
  public static boolean isChannelActive = false;
  public static boolean isChannelOpen = false;
  public static int layoutParam = 0;
  public static int floatParam = 0;
  public static int lastDataPos = 0;
  public static int platformType = 0;
  public static boolean skipLoadOnInterrupt = false;
  public static boolean startupUninterrupted = true;

  public static String skinSet = null;
  public static boolean forcedUpdate = false;
  public static String unknownArtistName = null;
  public static boolean fullRedraw = false;
  public static boolean bufferFrozen = false;
  public static boolean fullPageShown = false;
  public static boolean fullPageRequested = false;
  public static int fullPageIndex = 0;
  public static boolean isMuted = false;
  public static boolean lyricsPending = false;
  public static int loadingAnimSize = 1;
  public static int tickCount = 0;
  public static boolean prevButtonLit = false;
  public static String lyricStatusText = "";
  public static Vector statusQueue;
  public static int statusQueueIndex = 0;
  public static int historyCount = 0;
  public static long seekPosition = -1L;
  public static long lastUsed = 0L;
  public static boolean highlightPainted = false;
  public static int songCount;
  public static int skipDebounceTicks;
  public static String[] helpTexts;

  public static Image maskTile;
  public static int maskTileRows;
  public static int maskTileCols;
  public static String[] lyricPaths;
  public static boolean updatePromptShown = false;
  public static boolean avatarLoaded = false;
  public static boolean avatarTaskDone = false;
  public static boolean lyricDownloaded = false;
  public static boolean recommendScreenOpen = false;
  public static boolean dirty = false;
  // Soft-key touch areas {x, y, width, height}; empty until the skin is loaded.
  public static int[] leftKeyBounds = {0, 0, -1, -1};
  public static int[] rightKeyBounds = {0, 0, -1, -1};
  public static int seekHoldTicks = 0;
  public static int playButtonTicks = 0;
  public static int ringtoneHintTicks = 0;
  public static boolean playButtonLit = false;
  public static boolean restartTipScroll = false;

  // Activation gate: visible stays false, and unlockSequence holds no key.
  public static boolean visible;
  public static byte[] unlockSequence;
  public static byte[] dataBuffer = new byte[16];
  public static int bufferLength = 0;
  public static boolean launchPending = false;
  public static int launchMode;
  public static String launchUrl;
  public static String launchTarget;
  public static String launchParam;

  /**
   * Runs once when the class is initialized, after every field initializer above, so from then on
   * helpTexts and statusTexts are set.
   */
  static
  {
    // Eight key hints; keys 2, 4, 5, 6 and 8 match the bracketed keys of the 播放控制 items in
    // subMenuItems row 9, while 1, 3 and # appear only here.
    helpTexts = new String[] { 
      "按键 4 上一首/快退", 
      "按键 6 下一首/快进", 
      "按键 5 - 播放/暂停", 
      "按键 1 - 上翻页", 
      "按键 3 - 下翻页", 
      "按键 2 - 音量+", 
      "按键 8 - 音量-", 
      "按键 # - 设为彩铃" };

    // Status texts by index; UpdateChecker shows 14 to 16.
    statusTexts = new String[] {
      "", "", "", "", "", "", "", "", "", "", "", "", "", "",
      "正在检查更新...", "检查更新失败", "已是最新版本" };
  }
}
