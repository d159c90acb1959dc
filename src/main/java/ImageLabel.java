/*
 * Measures and draws a label made of an optional image with optional text centered beneath it, and
 * separately inflates zlib data with JZlib. The constructor fixes width and height from the image
 * and text sizes. paint uses that box as a temporary clip, then restores the caller's clip and
 * font. inflate drives a ZStream one byte at a time into a growing buffer and returns an
 * exact-size copy, while checkResult ends the program on any code other than Z_OK.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZStream;

/**
 * 将文本居中显示在图片下方的标签控件
 */
public class ImageLabel {
    /**
     * 构造方法
     */
    private ImageLabel(String str, Image img, LrcReader f) {
        //设置默认值
        text = null;
        image = img;
        reader = null;
        //检查图片是否为空
        int imgWidth = 0;
        int imgHeight = 0;
        // With no image both image sizes stay 0, so the box only covers the text.
        if (image != null) {
            imgWidth = image.getWidth();
            imgHeight = image.getHeight();
        }
        //检查文本是否为空
        int stringWidth = 0;
        int stringHeight = 0;
        if (text != null) {
            Font font = null;
            stringWidth = font.stringWidth(text);
            stringHeight = font.getHeight();
        }
        //确定总体尺寸
        width = Math.max(imgWidth, stringWidth);
        height = imgHeight + stringHeight;
    }

    /**
     * Passes no text and no reader, so the box is sized from the image alone.
     */
    public ImageLabel(Image img) {
        this(null, img, null);
    }

    /**
     * 绘制文本标签到给出的coordinates
     */
    public final void paint(Graphics graphics, int xpos, int ypos) {
        //保存旧的剪切区域和字体
        int oldClipX = graphics.getClipX();
        int oldClipY = graphics.getClipY();
        int oldClipW = graphics.getClipWidth();
        int oldClipH = graphics.getClipHeight();
        Font oldFont = graphics.getFont();
        //设置新的形式
        graphics.setClip(xpos, ypos, width, height);
        //在映像和字符串在一开始的位置
        int imgXPos = xpos;
        int imgYPos = ypos;
        if (image != null) {
            //水平居中
            imgXPos = xpos + ((width - image.getWidth()) >> 1);
            //绘制图片
            graphics.drawImage(image, imgXPos, ypos, Graphics.TOP | Graphics.LEFT);
            //并且字符串在图片的底部
            imgYPos = ypos + (height - graphics.getFont().getHeight());
            //水平居中
            if (text != null) {
                imgXPos = xpos + ((width - graphics.getFont().stringWidth(text)) >> 1);
            }
        }
        //绘制文本
        if (text != null) {
            graphics.setFont(null);
            graphics.setColor(0);
            graphics.drawString(text, imgXPos, imgYPos, Graphics.TOP | Graphics.LEFT);
        }
        //恢复字体和剪切区域
        graphics.setFont(oldFont);
        graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public ImageLabel() {}

    /**
     * @param data 需要解压的字节数组
     * 为了给数据解压而扩张数组长度
     * @return 解压之后的数据
     */
    public static byte[] inflate(byte[] data) {
        //为了给数据解压而扩张数组长度
        byte[] compr = new byte[data.length << 1];
        System.arraycopy(data, 0, compr, 0, data.length);
        int comprLen = compr.length;
        //创建一个字节数组用来存放解压之后的数据
        byte[] uncompr = new byte[comprLen];
        //创建进行压缩/解压缩的的类
        ZStream zStream = new ZStream();
        int err;
        //初始化解压状态
        err = zStream.inflateInit(15);
        checkResult(zStream, err, "inflateInit");
        zStream.next_in = compr;
        zStream.next_in_index = 0;
        zStream.next_out = uncompr;
        zStream.next_out_index = 0;
        // One byte in and one byte out per call until stream end. The output buffer doubles
        // whenever it is full, so the whole inflated data comes back.
        while (zStream.total_in < comprLen) {
            // A full buffer is copied into one twice as large and handed back to the stream, so
            // 200 bytes become 400 and writing continues at the same index.
            if (zStream.total_out == uncompr.length) {
                byte[] grown = new byte[uncompr.length << 1];
                System.arraycopy(uncompr, 0, grown, 0, uncompr.length);
                zStream.next_out = uncompr = grown;
            }
            zStream.avail_out = 1;
            zStream.avail_in = 1;
            err = zStream.inflate(JZlib.Z_NO_FLUSH);
            // Stream end is checked before checkResult because it is not Z_OK and would otherwise
            // end the program.
            if (err == Z_STREAM_END) {
                break;
            }
            checkResult(zStream, err, "inflate");
        }
        System.out.println("解压缩前--" + zStream.total_in + "字节");
        System.out.println("解压缩后--" + zStream.total_out + "字节");
        err = zStream.inflateEnd();
        checkResult(zStream, err, "inflateEnd");
        //将真实的解压后的字节拷贝出来放到一个实际大小的数组并返回
        byte[] result = new byte[(int) zStream.total_out];
        System.arraycopy(uncompr, 0, result, 0, result.length);
        return result;
    }

    /**
     * @param z             被压缩用到的数据
     * @param ret           压缩，解压缩方法的返回值
     * @param function_name 待检查的方法名
     */
    static void checkResult(ZStream z, int ret, String function_name) {
        // Any code but Z_OK prints the stream message if present and exits with status 1, so
        // callers never receive a failure code.
        if (ret != Z_OK) {
            if (z.msg != null) {
                System.out.print(z.msg + " ");
            }
            System.out.println(function_name + " error: " + ret);
            System.exit(1);
        }
    }

    /**
     * ImageLabel的宽度和高度
     */
    int width, height;
    /**
     * 如果图片控件指定了图片，那么文本将会显示在图片的下方
     */
    private Image image;
    /**
     * 标签文本
     */
    private String text;
    /**
     * 关联的读取器，构造时置空
     */
    private LrcReader reader;
    /**
     * These values match zlib's return codes, and the JZlib results are compared against them.
     */
    static final int Z_OK = 0;
    static final int Z_STREAM_END = 1;
    static final int Z_STREAM_ERROR = -2;
}
