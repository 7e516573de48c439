/*
 * Shares the platform file separator and a UTF-8 charset; charset refers to the same object as
 * utf8.
 */
package zip.util;

import java.io.File;
import java.nio.charset.Charset;

public abstract class ZipConstants {

	public final static String fileSeparator = File.separator;
	public final static Charset utf8 = Charset.forName("UTF-8");
	public final static Charset charset = utf8;
}
