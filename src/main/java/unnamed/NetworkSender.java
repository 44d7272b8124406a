/*
 * Sends one text message per send call on a new thread through the wireless messaging API. The
 * outcome goes in a static status shared by every instance: 0 while sending, then 1 on success or
 * -1 on any throwable.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 在单独线程中通过 WMA 发送一条短信。
 */
public final class NetworkSender implements Runnable {
	// 发送状态：0 发送中，1 已发送，-1 失败
	private static int status = 0;
	private String address;
	private String text;

	public static int getStatus() {
		return status;
	}

	public final void send(String address, String text) {
		this.address = address;
		this.text = text;
		// The status is reset before the thread starts, so a poller never reads the previous
		// send's result after send returns.
		status = 0;
		new Thread( this ).start();
	}

	public final void run() {
		MessageConnection conn = null;
		try {
			String url = "sms://" + address;
			conn = (MessageConnection) Connector.open( url );
			TextMessage msg = (TextMessage) conn.newMessage( MessageConnection.TEXT_MESSAGE, url );
			msg.setPayloadText( text );
			conn.send( msg );
			status = 1;
		} catch( Throwable e ) {
			System.out.println( "sms: " + e );
			status = -1;
		} finally {
			// The connection is closed whether or not sending succeeded, and errors from closing
			// are ignored.
			try {
				if( conn != null )
					conn.close();
			} catch( Exception e ) {
			}
		}
	}
}
