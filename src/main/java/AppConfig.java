import java.util.Vector;

public final class AppConfig
{
  /**
   * Shared global state for the whole app; defaults here apply until loadSettings or
   * loadPlaybackState overwrites them.
   */
  public static int screenWidth = 176;
  public static int screenHeight = 220;
  public static byte fontSize = 0;
  public static byte listStyle = 0;
  public static byte sortMode = 0;
  public static boolean inPlayback = false;
  public static boolean isPaused = false;
  public static boolean showHints = true;
  public static boolean isLoading = false;
  public static boolean soundEnabled = true;

  public static String currentPath = null;

  public static int currentIndex = 0;
  public static boolean repeatOn = false;
  public static boolean shuffleOn = false;
  public static boolean isExiting = false;
  public static boolean isBusy = false;
  public static boolean isOnline = false;
  public static String userAgent = null;
  public static boolean hasError = false;
  public static int volumeLevel = 0;
  public static int maxItems = 0;
  public static boolean isLocked = false;
  public static int fileCount = 0;
  public static int pageIndex = 0;
  public static MenuView playerCore;
  public static NowPlaying playlistView;
  public static ItemStack menuScreen;
  public static PagedText canvasView;
  public static String[][] menuItems;
  public static final String[] platformInfo = {"平台：Kjava", "版本：2.05 公测版", "官网：mobile.player.example", "版权：示例软件"};

  public static String[] rootPaths = {"e:/", "c:/"};
  public static String defaultRoot = "e:/";
  public static String currentRoot;
  public static String bgImageDir = "KuGou/bgimages/";

  /**
   * Lined up by index with audioMimes, so both arrays must keep the same length and order.
   */
  public static final String[] audioExts = {".mp3", ".mp3", ".aac", ".wma", ".wma", ".wav", ".wav", ".amr", ".m4a", ".mid", ".midi"};

  /**
   * Duplicate extensions map to different MIME spellings of the same format.
   */
  public static final String[] audioMimes = {"audio/mpeg", "audio/mpeg3", "audio/aac", "audio/ms-wma", "audio/x-ms-wma", "audio/wav", "audio/x-wav", "audio/amr", "audio/mp4", "audio/midi", "audio/midi"};

  public static int playMode = 0;
  public static int playOrder = 0;
  public static int stateMode = 0;
  public static int stateIndex = 0;
  public static String lastTitle = null;
  public static int lastPosition = 0;
  public static long lastTime = 0L;
  public static boolean restoreState = false;
  public static int skinId = 0;
  public static int sortOrder = 0;
  public static int listOffset = 0;
  public static boolean autoPlay = false;
  public static int scrollMode = 0;
  public static boolean isNightMode = false;
  public static boolean isFirstRun = false;
  public static long sessionStart = 0L;
  public static boolean hasNetwork = false;
  public static String cachePath = null;
  public static int retryCount = 0;
  public static boolean showCover = false;
  public static boolean useProxy = false;
  public static boolean isRecording = false;
  public static boolean wifiOnly = false;
  public static int bufferSize = 0;
  public static boolean isSeeking = false;
  public static boolean isScanning = false;
  public static boolean isDownloading = false;
  public static boolean isUpdating = false;
  public static long lastUpdate = 0L;
  public static String[] menuTitles;
  public static String[] menuIcons;
  public static String[] tabNames;
  /**
   * Values in settingsBytes reappear split into groups inside keyMapNested; changing one means
   * checking the other.
   */
  public static final byte[] settingsBytes = {64, 17, 10, 59, 53, 54, 49, 37, 18, 1, 0, 44, 27, 13, 46};

  public static final int[] settingsKeys = {41, 61, 14, 36, 57, 57, 58, 23, 56, 31, 65, 57};

  /**
   * Indexed in parallel with keyMapNested; both have 12 outer entries, and the empty ones must
   * stay in place.
   */
  public static final int[][] keyMap = {
    {29, 53, 6, 43}, {36, 39, 38}, {16, 15, 34}, {11, 28, 45}, {40, 33, 7, 48, 22}, {40, 7, 47, 22}, {32, 20, 51, 52, 46}, {26, 19, 12}, new int[0], {30, 2, 4, 24, 25, 62, 63}, new int[0], {40, 48, 22}
  };

  public static final int[][][] keyMapNested = {
    {new int[0], new int[0], new int[0], {54, 49, 37}}, {{11, 28, 45}, new int[0], new int[0]}, {new int[0], new int[0], new int[0]}, {new int[0], new int[0], new int[0]}, {new int[0], new int[0], new int[0], new int[0], new int[0]}, {new int[0], new int[0], new int[0], new int[0]}, {{64, 17, 10, 59}, {18, 42}, {1, 0}, {44, 27, 13}, new int[0]}, {new int[0], new int[0], new int[0]}, new int[0][], {new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]}, new int[0][], {new int[0], new int[0], new int[0]}
  };

  public static final byte[] keyA = {9, 0, 6, 7, 8};

  public static final byte[] keyB = {9, 0, 6, 7, 8};

  public static final byte[] keyC = {9, 3, 6, 7, 8};

  public static final byte[] keyD = {9, 1, 6, 7, 8};

  public static final byte[] keyE = {9, 4, 3, 6, 7, 8};

  public static final byte[] keyF = {9, 4, 1, 6, 7, 8};

  public static final byte[] keyG = {9, 2, 3, 6, 7, 8};

  public static final byte[] keyH = {9, 5, 1, 6, 7, 8};

  public static final byte[] keyI = {9, 11, 1, 6, 7, 8};

  /**
   * Filled by PlayerStorage.loadSettings, one flag per menu option.
   */
  public static boolean[] menuEnabled;

  public static BitmapFont currentTrack;

  public static boolean isVisible = false;
  public static int prevIndex = 0;
  public static int prevOffset = 0;
  public static int tempIndex = 0;
  public static int nextIndex = 0;
  public static int pendingCount = 0;
  public static int activeCount = 0;
  public static boolean taskDone = false;
  public static boolean isArmed = false;
  public static boolean isLinked = false;
  public static byte colorTheme = 0;
  public static boolean signChecked = false;
  public static boolean debugOn = true;

  public static String lastPath = null;
  public static boolean isCached = false;
  public static String lastName = null;
  public static boolean isReady = false;
  public static boolean isPending = false;
  public static boolean isFocused = false;
  public static boolean isDirty = false;
  public static int zoomCounter = 0;
  public static boolean isMuted = false;
  public static boolean isLooping = false;
  public static int zoomLevel = 1;
  public static int tickCount = 0;
  public static boolean isPlaying = false;
  public static String searchText = "";
  public static Vector recentList;
  public static int historyIndex = 0;
  public static int historyCount = 0;
  public static long lastSeen = -1L;
  public static long lastUsed = 0L;
  public static boolean isPinned = false;
  public static int lineCount;
  public static int pageCount;
  public static String[] helpTexts;

  static
  {
    // This local array is not kept after class initialisation.
    String[] imageExts = {".jpg", ".kpg", ".JPG", ".KPG"};

    helpTexts = new String[] { 
      "按键 4 上一首/快退", 
      "按键 6 下一首/快进", 
      "按键 5 - 播放/暂停", 
      "按键 1 - 上翻页", 
      "按键 3 - 下翻页", 
      "按键 2 - 音量+", 
      "按键 8 - 音量-", 
      "按键 # - 设为彩铃" };
  }
}
