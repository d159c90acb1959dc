/*
 * Reads LRC lyrics into static parallel arrays of line text and millisecond time stamps, plus up
 * to four header tag values and a time offset. load buffers the whole file through FileUtil and
 * hands the bytes to parse. parse decodes them as UTF-8 or GB2312 and scans character by character
 * for [mm:ss.xx] stamps and the text after them. It then copies the results into lyricLines and
 * timestamps, and sortByTime orders both together. All state is static, so a new parse replaces
 * the previous lyrics. A parse that fails in the scan has already reset tags and offset, while
 * lyricLines and timestamps still hold earlier data.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * LRC歌词读取器
 */
public class LrcReader {
    /**
     * 根据Lrc文件路径读入歌词数据
     * @return 是否读取成功
     */
    public static boolean load(String filepath) {
        log("获取数据流...");

        // One-element array so openInputStream can return the stream length through it.
        int[] len = new int[1];
        InputStream lrcin = null;
        //获取lrc文件数据流,并获取数据流大小
        try {
            new FileUtil();
            lrcin = FileUtil.openInputStream(filepath, len);
            if (lrcin == null) {
                log("打开文件失败");
                return false;
            }
            // A stream under 4 bytes is treated as empty, and any exception while opening also
            // yields false.
            if (len[0] < 4) {
                log("文件为空!!");
                return false;
            }
        } catch (Exception ex) {
            return false;
        }

        log("加载数据...");
        //加载数据文件到bytes中
        byte[] bytes;
        try {
            // The whole file is buffered at its reported length, and the stream is closed before
            // parsing.
            bytes = new byte[len[0]];
            lrcin.read(bytes);
            lrcin.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
        log("加载完毕.");

        //解析字节数据
        return parse(bytes);
    }

    /**
     * 解析字节数据
     */
    public static boolean parse(byte[] bytes) {

        //判断编码并转换
        log("编码判断...");
        String lrcText = null;
        try {
            // Mostly UTF-8 bytes are decoded as UTF-8; all others as GB2312, using the bundled
            // decoder when gb2312Supported is false.
            if (MediaUtils.isUtf8Bytes(bytes)) {
                log("UTF-8");
                lrcText = new String(bytes, "UTF-8");
            } else {
                log("GB2312");
                //判断机型是否支持GB2312
                if (!AppConfig.gb2312Supported) {
                    log("机型不支持,编码转换...");
                    GbkDecoder codec = new GbkDecoder();
                    lrcText = codec.decode(bytes);
                } else {
                    lrcText = new String(bytes, "GB2312");
                }
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        //去除首尾的空格回车等
        lrcText = lrcText.trim();
        //是否为xml文件
        if (lrcText.startsWith("<?xml")) {
            return false;
        }
        log("编码检测完毕，开始读取数据...");

        // Tags and offset are reset on every parse, before any line is read.
        tags = new String[4];
        //无offset标签时不偏移
        offset = 0;
        //歌词文本列表
        String[] texts = new String[256];
        //播放时间列表
        long[] times = new long[256];
        // headStartIndex marks where the current bracket or line content begins, and repCount
        // counts extra stamps waiting for one shared text.
        int timeCount = 0;
        int lineCount = 0;
        int headStartIndex = 0;
        int tagCount = 0;
        int repCount = 0;
        int msecVal = 0;
        try {
            int endPos = lrcText.length();
            char ch;
            for (int pos = 0; pos < endPos; pos++) {
                ch = lrcText.charAt(pos);
                switch (ch) {
                    case '\n':
                        //标签信息如[ar:Abba],首个字符[的位置
                        headStartIndex = pos + 1;
                        break;
                    case ':': {
                        //标签名称如[ar:Abba],:号位置
                        String str = lrcText.substring(headStartIndex, pos).toLowerCase();
                        if (str.equals("ar") || str.equals("ti") || str.equals("al") || str.equals("by")) {
                            int headEndIndex = lrcText.indexOf(']', pos);
                            // Only the first four ar, ti, al or by values are kept, in file order;
                            // later ones are dropped.
                            if (tagCount < tags.length) {
                                tags[tagCount++] = lrcText.substring(pos + 1, headEndIndex);
                            }
                            pos = headEndIndex + 1;
                            break;
                        }
                        // The offset applies at parse time, so [offset:500] lowers only the stamps
                        // read after it, each by 500 ms.
                        if (str.equals("offset")) {
                            int headEndIndex = lrcText.indexOf(']', pos);
                            String hms = lrcText.substring(pos + 1, headEndIndex);
                            // An empty value such as [offset:] counts as 0, while a non-number
                            // throws and fails the whole parse.
                            if (hms == null || hms.equals("")) {
                                //若不存在，则时间值设置为0
                                hms = "0";
                            }
                            //字符串转数字
                            offset = Long.parseLong(hms);
                            //输出信息
                            System.out.println(offset);

                            pos = headEndIndex + 1;
                            break;
                        }
                        if (str.equals(":")) {
                            pos = lrcText.indexOf('[', pos);
                            break;
                        }
                        //不是时间标签
                        if (!Character.isDigit(str.charAt(0))) {
                            //跳过此行
                            pos = lrcText.indexOf(']', headStartIndex);
                            if (pos == -1) {
                                //后面没有标签则滚至末尾
                                pos = endPos;
                            }
                            break;
                        }

                        //解析时间
                        if (headStartIndex + 2 < endPos) {
                            //开始时间:分钟
                            str = lrcText.substring(headStartIndex, headStartIndex + 2);
                            if (str == null || str.equals("")) {
                                //若不存在，则时间值设置为0
                                str = "0";
                            }
                            int min_val = Integer.parseInt(str);
                            // A negative field skips to the next bracket, while non-digits make
                            // parseInt throw and the whole parse fail.
                            if (min_val < 0) {
                                //跳过此行
                                pos = lrcText.indexOf('[', headStartIndex);
                                break;
                            }
                            //开始时间:秒
                            headStartIndex += 3;
                            if (headStartIndex + 2 < endPos) {
                                str = lrcText.substring(headStartIndex, headStartIndex + 2);
                                if (str == null || str.equals("")) {
                                    //若不存在，则时间值设置为0
                                    str = "0";
                                }
                                int sec_val = Integer.parseInt(str);
                                if (sec_val < 0) {
                                    //跳过此行
                                    pos = lrcText.indexOf('[', headStartIndex);
                                    break;
                                }
                                //开始时间:毫秒
                                headStartIndex += 3;
                                if (headStartIndex + 2 < endPos) {
                                    str = lrcText.substring(headStartIndex, headStartIndex + 2);
                                    if (str == null || str.equals("")) {
                                        //若不存在，则时间值设置为0
                                        str = "0";
                                    }
                                    //若存在小数点则解析此位(时间精确到1/100s)
                                    msecVal = 0;
                                    // Hundredths count only when a dot comes before the next
                                    // bracket; [01:23] gives 83000 and leaves headStartIndex at
                                    // the text after the bracket.
                                    int dotIndex = lrcText.indexOf('.', pos);
                                    if (dotIndex != -1 && dotIndex < lrcText.indexOf(']', pos)) {
                                        msecVal = Integer.parseInt(str) * 10;
                                        if (msecVal < 0) {
                                            //跳过此行
                                            pos = lrcText.indexOf('[', headStartIndex);
                                            break;
                                        }
                                        headStartIndex += 3;
                                    }
                                    pos = headStartIndex;

                                    if (headStartIndex < endPos) {

                                        //以毫秒计算时间轴
                                        times[timeCount++] = min_val * 60 * 1000
                                                + sec_val * 1000 + msecVal - offset;

                                        // A bracket right after a stamp means one text with
                                        // several stamps: [00:10.00][01:20.00]Chorus stores two
                                        // times and the same text twice.
                                        if (lrcText.charAt(pos) == '[') {
                                            //同一段歌词、不同时间轴
                                            repCount++;
                                            headStartIndex++;
                                            pos++;
                                            break;
                                        }
                                        // The text runs from after the last stamp to the next
                                        // newline or the end of the file.
                                        int lineEnd = lrcText.indexOf('\n', headStartIndex);
                                        if (lineEnd == -1) {
                                            lineEnd = endPos;
                                        }

                                        String lineStr = "";

                                        if (headStartIndex < lineEnd) {
                                            lineStr = lrcText.substring(headStartIndex, lineEnd);
                                        }

                                        // The text is stored once per collected time stamp so
                                        // lyricLines and timestamps stay parallel.
                                        for (int repIndex = 0; repIndex <= repCount; repIndex++) {
                                            texts[lineCount++] = lineStr.trim();
                                        }

                                        pos = lineEnd;
                                        // repCount is cleared so the next line's stamps are
                                        // counted afresh.
                                        repCount = 0;
                                        //后面没有标签则滚至末尾
                                        if (lrcText.indexOf('[', lineEnd) == -1) {
                                            pos = lrcText.length();
                                        }
                                    }// 解析时间结束
                                }
                            }
                        }
                        break;
                    }
                    case '[':
                        //标签信息开始
                        headStartIndex = pos + 1;
                        break;
                    default:
                        break;
                }
            }

            //开始拷贝数据
            System.gc();
            lyricLines = new String[lineCount];
            System.arraycopy(texts, 0, lyricLines, 0, lyricLines.length);
            timestamps = new long[timeCount];
            System.arraycopy(times, 0, timestamps, 0, timestamps.length);
        } catch (Exception ex) {
            return false;
        }

        log("读取成功!进行歌词排序...");
        //歌词排序
        sortByTime();
        log("排序完毕");

        return true;
    }

    /**
     * 使用希尔排序法按时间排序歌词
     */
    static void sortByTime() {
        // Shell sort with gaps from the 3h+1 series: the first gap is the first value above a
        // third of the length, so 20 lines use gaps 13, 4 and 1.
        int i, j, delta, stepCount;
        String tmpText;
        long tmpTime;
        //初始化增量
        delta = 1;
        // The sort runs over lyricLines.length and indexes timestamps with it, so both must be the
        // same length.
        stepCount = lyricLines.length;
        //计算第一步需要的步数
        while (delta <= stepCount / 3) {
            delta = delta * 3 + 1;
        }
        //设置增量
        while (delta > 0) {
            for (j = delta; j < stepCount; j++) {
                //按delta个区间分类,对各区间内排序
                tmpTime = timestamps[j];
                tmpText = lyricLines[j];
                i = j;
                // Each shift moves a time and its text together, which keeps the two arrays
                // paired.
                while ((i - delta >= 0) && (timestamps[i - delta] > tmpTime)) {
                    timestamps[i] = timestamps[i - delta];
                    lyricLines[i] = lyricLines[i - delta];
                    i = i - delta;
                }
                //插入到正确位置
                timestamps[i] = tmpTime;
                lyricLines[i] = tmpText;
            }
            //设置下一步的增量
            delta = (delta - 1) / 3;
        }
    }

    /**
     * 输出日志
     */
    static void log(String str) {
        // Every message carries the same prefix on standard output.
        System.out.println("LRCreader@ " + str);
    }

    /**
     * 歌词内容
     */
    static String[] lyricLines;
    /**
     * 时间序列
     */
    static long[] timestamps;
    static int[][] segmentLengths;
    static int[] lineCounts;
    /**
     * 文件头信息
     */
    static String[] tags;//ar, ti, al, by 标签的值
    /**
     * 时间偏移量
     */
    static long offset;
}
