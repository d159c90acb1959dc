import java.io.IOException;
import java.io.InputStream;

public final class UpdateParser {
	private XmlReader tokenizer;
	
	UpdateInfo info;

	public UpdateParser() {
		this.tokenizer = new XmlReader();
		this.info = new UpdateInfo();
	}
	
	public final void parse(InputStream source) {
		if (tokenizer == null || info == null || source == null) {
			return;
		}
		
		
		UpdateInfo result = this.info;
		result.errorValue = null;
		result.errorDesc = null;
		result.updateUrl = null;
		result.items.removeAllElements();
		
		try {
			this.tokenizer.setInput(source, null);
			
			// 1 marks the end of the document
			while (this.tokenizer.next() != 1) {
				String tag;
				int num;
				int event = tokenizer.getEventType();
				
				
				switch (event) {
				case 2: // start tag
					tag = this.tokenizer.getName();
					if (tag != null) {
						if (tag.equals("update")) {
							if ((num = this.tokenizer.getAttributeCount()) > 0) {
								for (int i=0; i<num; i++) {
									String attrName = this.tokenizer.getAttributeName(i);
									
									if (attrName.equals("val")) {
										this.tokenizer.getAttributeValue(i);
									}
									else if (attrName.equals("url")) {
										result.updateUrl = this.tokenizer.getAttributeValue(i);
									}
								}
							}
						}
						else if (tag.equals("item")) {
							if ((num = this.tokenizer.getAttributeCount()) > 0) {
								String url = null;
								String md5 = null;
								
								for (int i=0; i<num; i++) {
									String attrName = this.tokenizer.getAttributeName(i);
									
									if (attrName.equals("url")) {
										url = this.tokenizer.getAttributeValue(i);
									}
									else if (attrName.equals("MD5")) {
										md5 = this.tokenizer.getAttributeValue(i);
									}
								}
								
								result.items.addElement(new NameValue(url, md5));
							}
						}
						else if (tag.equals("errcode")) {
							if ((num = this.tokenizer.getAttributeCount()) > 0) {
								for (int i=0; i<num; i++) {
									String attrName = this.tokenizer.getAttributeName(i);
									
									if (attrName.equals("val")) {
										result.errorValue = this.tokenizer.getAttributeValue(i);
									}
									else if (attrName.equals("desc")) {
										result.errorDesc = this.tokenizer.getAttributeValue(i);
									}
								}
							}
						}
						else if (tag.equals("ImgSubject")) {
							if ((num = this.tokenizer.getAttributeCount()) > 0) {
								for (int i=0; i<num; i++) {
									String attrName = this.tokenizer.getAttributeName(i);
									
									if (attrName.equals("name")) {
										String val = this.tokenizer.getAttributeValue(i);
									}
								}
							}
						}
						else if (tag.equals("Item")) {
							if ((num = this.tokenizer.getAttributeCount()) > 0) {
								String url = null;
								String md5 = null;
								
								for (int i=0; i<num; i++) {
									String attrName = this.tokenizer.getAttributeName(i);
									
									if (attrName.equals("url")) {
										url = this.tokenizer.getAttributeValue(i);
									}
									else if (attrName.equals("MD5")) {
										md5 = this.tokenizer.getAttributeValue(i);
									}
								}
								
								result.items.addElement(new NameValue(url, md5));
							}
						}
						else if (tag.equals("ImgSinger")) {
							if ((num = this.tokenizer.getAttributeCount()) > 0) {
								for (int i=0; i<num; i++) {
									String attrName = this.tokenizer.getAttributeName(i);
									
									if (attrName.equals("Singer")) {
										String val = this.tokenizer.getAttributeValue(i);
									}
									else if (attrName.equals("song")) {
										String val = this.tokenizer.getAttributeValue(i);
									}
								}
							}
						}
					}
					break;
				}
			}
		} catch (XmlException e) {
		} catch (IOException e) {
		}
	}
}
