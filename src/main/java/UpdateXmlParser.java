/*
 * Parses an XML reply with kXML and copies attributes of errcode, ImgSinger, item and update
 * elements into the UpdateInfo field info, which callers read after parse returns. Each call
 * clears earlier results, then walks the document once. A parse or read error is logged and ends
 * the walk.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UpdateXmlParser {
	/**
	 * The same parser and UpdateInfo are reused by every call to parse.
	 */
	private KXmlParser parser = new KXmlParser();
	UpdateInfo info = new UpdateInfo();

	public final void parse(InputStream in) {
		// A null stream returns before the reset, so info keeps the previous call's values.
		if (parser == null || info == null || in == null) {
			return;
		}
		// Clear earlier results so a reply without errcode, ImgSinger, update or item elements
		// doesn't report stale values.
		info.errorValue = null;
		info.errorDesc = null;
		info.singer = null;
		info.updateValue = null;
		info.updateUrl = null;
		info.items.removeAllElements();

		try {
			parser.setInput(in, null);
			// Reads events until next() returns END_DOCUMENT. Only a START_TAG with a known element
			// name is examined.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				switch (parser.getEventType()) {
					case XmlPullParser.START_TAG:

						String elementName = parser.getName();
						// Every start tag name is printed with the XmlParser@ prefix.
						log(parser.getName());
						if (elementName == null) {
							// nothing to do for events without a tag name
							break;
						}

						if (elementName.equals("errcode")) {
							int index = 0;
							int count = parser.getAttributeCount();
							if (count > 0) {
								// If an attribute name repeats, the last value wins; unknown
								// attributes are skipped.
								do {
									if (index >= count) {
										break;
									}
									String attrName = parser.getAttributeName(index);
									if (attrName.equals("val")) {
										this.info.errorValue = parser.getAttributeValue(index);
									
									} else if (attrName.equals("desc")) {
										this.info.errorDesc = parser.getAttributeValue(index);
									
									}
									index++;
								} while (true);
							}
						}

						else if (elementName.equals("ImgSinger")) {
							int index = 0;
							int count = parser.getAttributeCount();
							if (count > 0) {
								do {
									if (index >= count) {
										break;
									}
									String attrName = parser.getAttributeName(index);
									if (attrName.equals("Singer")) {
										this.info.singer = parser.getAttributeValue(index);
									
									} else if (attrName.equals("song")) {
										parser.getAttributeValue(index);
									
									}
									index++;
								} while (true);
							}

						} 

						else if (elementName.equals("item")) {
							String url = null;
							String md5 = null;
							int index = 0;
							int count = parser.getAttributeCount();
							// An item adds a NameValue only if it has at least one attribute. For
							// example, <item url="a"/> adds NameValue("a", null), and an item with
							// no attributes adds nothing.
							if (count > 0) {
								do {
									if (index >= count) {
										break;
									}
									String attrName = parser.getAttributeName(index);
									if (attrName.equals("url")) {
										url = parser.getAttributeValue(index);
									
									} else if (attrName.equals("MD5")) {
										md5 = parser.getAttributeValue(index);
									
									}
									index++;
								} while (true);
								this.info.items.addElement(new NameValue(url, md5));
							}
						}

						else if (elementName.equals("update")) {
							int index = 0;
							int count = parser.getAttributeCount();
							if (count > 0) {
								do {
									if (index >= count) {
										break;
									}
									String attrName = parser.getAttributeName(index);
									if (attrName.equals("val")) {
										this.info.updateValue = parser.getAttributeValue(index);
									
									} else if (attrName.equals("url")) {
										this.info.updateUrl = parser.getAttributeValue(index);
									
									}
									index++;
								} while (true);
							}
						}
					
						break;
					default:
						break;
				}
			}

		} catch (XmlPullParserException e) {
			log(e.toString());
		} catch (IOException e) {
			log(e.toString());
		}
	}

	private static void log(String message) {
		System.out.println((new StringBuffer("XmlParser@")).append(message).toString());
	}
}
