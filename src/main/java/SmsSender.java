/*
 * Sends one text message in two steps. prepare opens a message connection to the number and builds
 * the message. send transmits it, closes the connection and clears both fields. send returns false
 * unless a prepare has succeeded since the last successful send, and errors in either step are
 * printed and reported as false.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements MessageListener {
	private MessageConnection connection;
	
	private TextMessage message;
	
	public SmsSender() {
		this.connection = null;
		this.message = null;
	}
	
	public final boolean prepare(final String number, final String content) {
		try {
			// The third argument asks Connector to raise timeout exceptions instead of blocking.
			this.connection = (MessageConnection) Connector.open("sms://" + number, 
					Connector.READ_WRITE, true);
			
			if (this.connection == null) {
				return false;
			}
			
			this.message = (TextMessage) this.connection.newMessage(MessageConnection.TEXT_MESSAGE);
			this.message.setAddress("sms://" + number);
			this.message.setPayloadText(content);
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public final boolean send() {
		if (this.connection == null || this.message == null) {
			return false;
		}
		
		try {
			this.connection.send(this.message);
			// If send throws, the connection stays open and the message stays set, so send can be
			// tried again.
			this.connection.close();
			this.connection = null;
			this.message = null;
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	public final void notifyIncomingMessage(MessageConnection connection) {
	}
}
