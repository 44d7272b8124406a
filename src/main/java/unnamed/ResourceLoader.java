/*
 * Loads images and data streams from the root of the application's resources, adding a leading
 * slash to every name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 读取 jar 中的资源。
 */
public final class ResourceLoader {

	/**
	 * 载入图片，名字可带或不带 .png 后缀。
	 * @return 图片，读取失败时为 null。
	 */
	public static Image loadImage(String name) {
		if( !name.endsWith( ".png" ) )
			name = name + ".png";
		try {
			// Only an IOException turns into a null result; other exceptions reach the caller.
			return Image.createImage( "/" + name );
		} catch( IOException e ) {
			System.out.println( "image " + name + ": " + e );
			return null;
		}
	}

	/**
	 * 打开资源的数据流。
	 */
	public static DataInputStream open(String name) throws IOException {
		// A missing resource becomes an IOException rather than a null stream.
		InputStream in = ResourceLoader.class.getResourceAsStream( "/" + name );
		if( in == null )
			throw new IOException( "no resource " + name );
		return new DataInputStream( in );
	}
}
