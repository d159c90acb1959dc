import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an update-check XML reply into the reusable UpdateInfo held in info. Each call overwrites
 * the previous result rather than building a new object.
 */
public final class UpdateXmlParser {
	private KXmlParser parser = new KXmlParser();
	UpdateInfo info = new UpdateInfo();

	public final void parse(InputStream in) {
		// A null stream returns at once and leaves the previous result untouched.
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
			// Reads events until next() returns 1. Only event type 2 with a known element name is
			// examined.
			while (parser.next() != 1) {
				switch (parser.getEventType()) {
					case 2:

						String elementName = parser.getName();
						log(parser.getName());
						if (elementName == null) {
							// nothing to do for events without a tag name
							break;
						}

						if (elementName.equals("errcode")) {
							String keyValue = null;
							int index = 0;
							int count = parser.getAttributeCount();
							if (count > 0) {
								// Walks attributes 0..count-1. A repeated attribute name
								// overwrites the earlier value.
								do {
									if (index >= count) {
										break;
									}
									String attrName = parser.getAttributeName(index);
									if (attrName.equals("val")) {
										keyValue = parser.getAttributeValue(index);
										this.info.errorValue = keyValue;
									
									} else if (attrName.equals("desc")) {
										keyValue = parser.getAttributeValue(index);
										this.info.errorDesc = keyValue;
									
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
										String singer = parser.getAttributeValue(index);
										this.info.singer = singer;
									
									} else if (attrName.equals("song")) {
										parser.getAttributeValue(index);
									
									}
									index++;
								} while (true);
							}

						} 

						else if (elementName.equals("item")) {
							String keyValue = null;
							String keyValue1 = null;
							int index = 0;
							int count = parser.getAttributeCount();
							if (count > 0) {
								do {
									if (index >= count) {
										break;
									}
									String attrName = parser.getAttributeName(index);
									if (attrName.equals("url")) {
										keyValue = parser.getAttributeValue(index);
									
									} else if (attrName.equals("MD5")) {
										keyValue1 = parser.getAttributeValue(index);
									
									}
									index++;
								} while (true);
								// Added only when the element has at least one attribute. A
								// missing url or MD5 stays null in the NameValue.
								this.info.items.addElement(new NameValue(keyValue, keyValue1));
							}
						}

						else if (elementName.equals("update")) {
							String keyValue = null;
							String keyValue1 = null;
							int index = 0;
							int count = parser.getAttributeCount();
							if (count > 0) {
								do {
									if (index >= count) {
										break;
									}
									String attrName = parser.getAttributeName(index);
									if (attrName.equals("val")) {
										keyValue = parser.getAttributeValue(index);
										this.info.updateValue = keyValue;
									
									} else if (attrName.equals("url")) {
										keyValue1 = parser.getAttributeValue(index);
										this.info.updateUrl = keyValue1;
									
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

		} catch (XmlPullParserException ex2) {
			log(ex2.toString());
		} catch (IOException ex3) {
			log(ex3.toString());
		}
	}

	private static void log(String message) {
		System.out.println((new StringBuffer("XmlParser@")).append(message).toString());
	}
}
