/*
 * Reads an update reply with a kXML pull parser and fills one reusable UpdateInfo. The url of an
 * update element becomes updateUrl, and val and desc of errcode become errorValue and errorDesc.
 * Each item or Item element with attributes adds a url/MD5 pair to items. parse clears these
 * fields first, so info reflects only the latest reply. On an XML or I/O error it returns quietly,
 * keeping whatever was read up to that point.
 */
import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UpdateParser {
	private KXmlParser parser;
	
	UpdateInfo info;

	public UpdateParser() {
		this.parser = new KXmlParser();
		this.info = new UpdateInfo();
	}
	
	public final void parse(InputStream source) {
		// parser and info are set in the constructor, so in practice only a null source returns
		// early, and info keeps the previous result.
		if (parser == null || info == null || source == null) {
			return;
		}
		
		
		this.info.errorValue = null;
		this.info.errorDesc = null;
		this.info.updateUrl = null;
		this.info.items.removeAllElements();
		
		try {
			// A null encoding lets the parser detect it from the document.
			this.parser.setInput(source, null);
			
			// next() advances before the check, so START_DOCUMENT is never handled. Only start
			// tags act; text, end tags and unknown tags pass by.
			while (this.parser.next() != XmlPullParser.END_DOCUMENT) {
				String tag;
				int num;
				int event = parser.getEventType();
				
				
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = this.parser.getName();
					if (tag != null) {
						if (tag.equals("update")) {
							if ((num = this.parser.getAttributeCount()) > 0) {
								for (int i=0; i<num; i++) {
									String attrName = this.parser.getAttributeName(i);
									
									if (attrName.equals("val")) {
										this.parser.getAttributeValue(i);
									}
									else if (attrName.equals("url")) {
										// A later update element overwrites an earlier url.
										this.info.updateUrl = this.parser.getAttributeValue(i);
									}
								}
							}
						}
						else if (tag.equals("item")) {
							if ((num = this.parser.getAttributeCount()) > 0) {
								String url = null;
								String md5 = null;
								
								for (int i=0; i<num; i++) {
									String attrName = this.parser.getAttributeName(i);
									
									if (attrName.equals("url")) {
										url = this.parser.getAttributeValue(i);
									}
									else if (attrName.equals("MD5")) {
										md5 = this.parser.getAttributeValue(i);
									}
								}
								
								// The pair is added even if url or MD5 is absent, with the missing
								// one left null; an element with no attributes adds nothing.
								this.info.items.addElement(new NameValue(url, md5));
							}
						}
						else if (tag.equals("errcode")) {
							if ((num = this.parser.getAttributeCount()) > 0) {
								for (int i=0; i<num; i++) {
									String attrName = this.parser.getAttributeName(i);
									
									if (attrName.equals("val")) {
										// With several errcode elements, the last one's values
										// win.
										this.info.errorValue = this.parser.getAttributeValue(i);
									}
									else if (attrName.equals("desc")) {
										this.info.errorDesc = this.parser.getAttributeValue(i);
									}
								}
							}
						}
						else if (tag.equals("ImgSubject")) {
							if ((num = this.parser.getAttributeCount()) > 0) {
								for (int i=0; i<num; i++) {
									String attrName = this.parser.getAttributeName(i);
									
									if (attrName.equals("name")) {
										this.parser.getAttributeValue(i);
									}
								}
							}
						}
						else if (tag.equals("Item")) {
							if ((num = this.parser.getAttributeCount()) > 0) {
								String url = null;
								String md5 = null;
								
								for (int i=0; i<num; i++) {
									String attrName = this.parser.getAttributeName(i);
									
									if (attrName.equals("url")) {
										url = this.parser.getAttributeValue(i);
									}
									else if (attrName.equals("MD5")) {
										md5 = this.parser.getAttributeValue(i);
									}
								}
								
								// Same handling as item: tag names compare case-sensitively, so
								// each spelling has its own branch.
								this.info.items.addElement(new NameValue(url, md5));
							}
						}
						else if (tag.equals("ImgSinger")) {
							if ((num = this.parser.getAttributeCount()) > 0) {
								for (int i=0; i<num; i++) {
									String attrName = this.parser.getAttributeName(i);
									
									if (attrName.equals("Singer")) {
										this.parser.getAttributeValue(i);
									}
									else if (attrName.equals("song")) {
										this.parser.getAttributeValue(i);
									}
								}
							}
						}
					}
					break;
				}
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}
}
