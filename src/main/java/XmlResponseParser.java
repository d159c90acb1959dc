/*
 * Parses an XML server reply with a reusable kXML pull parser into the single LyricInfo held in
 * result. Each parse clears the previous values, then walks the start tags: errcode sets
 * errorValue, update sets updateValue and updateUrl, and each Item adds a url and MD5 pair to
 * items. Other tags and events are ignored, and parse errors are only logged, leaving whatever was
 * read so far.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlResponseParser {

  private KXmlParser parser = new KXmlParser();

  /**
   * Reused by every call, so callers read it after parse returns and before the next parse
   * overwrites it.
   */
  LyricInfo result;

  public XmlResponseParser() {
    this.result = new LyricInfo();
  }

  /**
   * If the input is null, the previous result is left untouched. Otherwise errorValue, updateUrl,
   * updateValue and items are cleared first.
   */
  public final void parse(InputStream stream) {
    int count;
    String tag;
    if ( (this.parser == null) || (this.result == null) ||
        (stream == null)) {
      return;
    }
    this.result.errorValue = null;
    this.result.updateUrl = null;
    this.result.updateValue = null;
    this.result.items.removeAllElements();
    try {
      // A null encoding lets the parser detect it from the stream.
      this.parser.setInput(stream, null);
      //循环遍历所有节点
      while (this.parser.next() != XmlPullParser.END_DOCUMENT) {
        switch (this.parser.getEventType()) {
          case XmlPullParser.START_TAG: //节点开始
            tag = this.parser.getName();
            log(this.parser.getName());

            if (tag != null) {
              // The error code from "val" is stored in result.errorValue.
              if (tag.equals("errcode")) {
                count = this.parser.getAttributeCount();
                if (count <= 0) {
                  // This break leaves the switch only, so parsing goes on with the next event.
                  break;
                }
                String attrName = null;
                for (int m = 0; m < count; m++) {
                  attrName = this.parser.getAttributeName(m);
                  if (attrName.equals("val")) {
                    this.result.errorValue = this.parser.getAttributeValue(m);
                  }
                  else if (attrName.equals("desc")) {
                    // The desc value here and ImgSubject's name are read but not stored.
                    this.parser.getAttributeValue(m);
                  }
                }
              }
              else if (tag.equals("ImgSubject")) {
                count = this.parser.getAttributeCount();
                if (count <= 0) {
                  break;
                }
                String attrName = null;
                for (int m = 0; m < count; m++) {
                  attrName = this.parser.getAttributeName(m);
                  if (attrName.equals("name")) {
                    this.parser.getAttributeValue(m);
                  }
                }
              }
              else if (tag.equals("Item")) {
                // Each Item with attributes adds one entry even if url or MD5 is absent, which
                // then stays null; an attribute repeated in one tag keeps its last value.
                String url = null;
                String md5 = null;
                count = this.parser.getAttributeCount();
                if (count <= 0) {
                  break;
                }
                String attrName = null;
                for (int m = 0; m < count; m++) {
                  attrName = this.parser.getAttributeName(m);
                  if (attrName.equals("url")) {
                    url = this.parser.getAttributeValue(m);
                  }
                  else if (attrName.equals("MD5")) {
                    md5 = this.parser.getAttributeValue(m);
                  }
                }
                System.out.println(url);
                // Entries are appended in document order.
                this.result.items.addElement(new NameValue(url, md5));
              }
              else if (tag.equals("update")) {
                count = this.parser.getAttributeCount();
                if (count <= 0) {
                  break;
                }
                String attrName = null;
                for (int m = 0; m < count; m++) {
                  attrName = this.parser.getAttributeName(m);
                  if (attrName.equals("val")) {
                    this.result.updateValue = this.parser.getAttributeValue(m);
                  }
                  else if (attrName.equals("url")) {
                    this.result.updateUrl = this.parser.getAttributeValue(m);
                  }
                }
              }
            }
            break;
        }

      }
    }
    catch (XmlPullParserException e) {
      // An exception stops the walk; fields set before it stay in result.
      log(e.toString());
    }
    catch (IOException e) {
      log(e.toString());
    }
  }

  private static void log(String message) {
    System.out.println("XmlParser@" + message);
  }
}
