/*
 * Builds the app key sent to the SDS server: the package name's UTF-8 bytes hashed with SHA-256,
 * as 64 lowercase hex characters, or null when hashing fails.
 */
package calvizo.sds.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import calvizo.core.R2Constants;
import calvizo.core.util.ConfigUtil;

/**
 * SDSサーバーへの送信情報ユーティリティ.<br>
 */
public class ReportUtil {

	protected ReportUtil() {
	}

	/**
	 * アプリキーを作成.<br>
	 * 
	 * @param packageName パッケージ名
	 * @return パッケージ名のSHA-256(16進小文字)、作成できない場合はnull
	 */
	public static String createAppKey(String packageName) {
		try {
			MessageDigest md = MessageDigest.getInstance(R2Constants.SHA256);
			byte[] digest = md.digest(packageName.getBytes(R2Constants.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// The mask makes each byte unsigned so it prints as exactly two digits: byte -1
				// becomes 255 and prints ff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			if (ConfigUtil.isDebug()) {
				Log.d("r2core", "Failed to create app key.", e);
			}
			return null;
		}
	}
}
