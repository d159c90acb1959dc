import javax.microedition.lcdui.Image;

/**
 * One row of a ScrollableList: text (the first line, also compared with "返回" and "新建播放列表"),
 * subtitle (the second line), an icon, two side widgets and, for the recommendation list, the
 * address that the row opens.
 */
public final class MenuItem {
    String text;
    String subtitle;
    String url;
    Image icon;
    ImageLabel leftIcon;
    ImageLabel rightIcon;

    public MenuItem(String text, String subtitle) {
        this(text, subtitle, null, null, null, null);
    }

    public MenuItem(String text, String subtitle, String url) {
        this(text, subtitle, null, null, null, url);
    }

    public MenuItem(String text, String subtitle, Image icon, ImageLabel leftIcon, ImageLabel rightIcon, String url) {
        this.text = text;
        this.subtitle = subtitle;
        this.icon = icon;
        this.leftIcon = leftIcon;
        this.rightIcon = rightIcon;
        this.url = url;
    }
}
