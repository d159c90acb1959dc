import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a server XML reply into one reusable LyricInfo.
 */
public final class XmlResponseParser {

  private KXmlParser parser = new KXmlParser();

  LyricInfo result;

  public XmlResponseParser() {
    this.result = new LyricInfo();
  }

  /**
   * If the input is null, the previous result is left untouched. Otherwise title, creator, artist
   * and lines are cleared first.
   */
  public final void parse(InputStream stream) {
    int i;
    String str;
    if ( (this.parser == null) || (this.result == null) ||
        (stream == null)) {
      return;
    }
    this.result.title = null;
    this.result.creator = null;
    this.result.artist = null;
    this.result.lines.removeAllElements();
    try {
      this.parser.setInput(stream, null);
      //循环遍历所有节点
      while (this.parser.next() != 1) {
        switch (this.parser.getEventType()) {
          case 2: //节点开始
            str = this.parser.getName();
            logError(this.parser.getName());

            if (str != null) {
              // The error code from "val" is stored in result.title.
              if (str.equals("errcode")) {
                i = this.parser.getAttributeCount();
                // This break leaves only the switch, so parsing continues with the next event.
                if (i <= 0) {
                  break;
                }
                String attrName = null;
                for (int m = 0; m < i; m++) {
                  attrName = this.parser.getAttributeName(m);
                  if (attrName.equals("val")) {
                    this.result.title = this.parser.getAttributeValue(m);
                  }
                  else if (attrName.equals("desc")) {
                    this.parser.getAttributeValue(m);
                  }
                }
              }
              else if (str.equals("ImgSubject")) {
                i = this.parser.getAttributeCount();
                if (i <= 0) {
                  break;
                }
                String attrName = null;
                for (int m = 0; m < i; m++) {
                  attrName = this.parser.getAttributeName(m);
                  if (attrName.equals("name")) {
                    attrName = this.parser.getAttributeValue(m);
                  }
                }
              }
              else if (str.equals("Item")) {
                String url = null;
                String md5 = null;
                i = this.parser.getAttributeCount();
                if (i <= 0) {
                  break;
                }
                String attrName = null;
                for (int m = 0; m < i; m++) {
                  attrName = this.parser.getAttributeName(m);
                  if (attrName.equals("url")) {
                    url = this.parser.getAttributeValue(m);
                  }
                  else if (attrName.equals("MD5")) {
                    md5 = this.parser.getAttributeValue(m);
                  }
                }
                System.out.println(url);
                this.result.lines.addElement(new NameValue(url, md5));
              }
              else if (str.equals("update")) {
                i = this.parser.getAttributeCount();
                if (i <= 0) {
                  break;
                }
                String attrName = null;
                for (int m = 0; m < i; m++) {
                  attrName = this.parser.getAttributeName(m);
                  if (attrName.equals("val")) {
                    this.result.artist = this.parser.getAttributeValue(m);
                  }
                  else if (attrName.equals("url")) {
                    this.result.creator = this.parser.getAttributeValue(m);
                  }
                }
              }
            }
            break;
        }

      }
    }
    catch (XmlPullParserException e) {
      logError(e.toString());
    }
    catch (IOException e) {
      logError(e.toString());
    }
  }

  private static void logError(String message) {
    System.out.println("XmlParser@" + message);
  }
}
