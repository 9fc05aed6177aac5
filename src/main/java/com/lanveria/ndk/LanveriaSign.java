package com.lanveria.ndk;

import android.content.Context;

import com.lanveria.entity.encry.Md5;
import com.lanveria.util.SecurityUtil;

/**
 * Signs a value with the package's signing certificate. The native signer is not had here: the
 * signature is the MD5 of the value followed by the certificate.
 */
public class LanveriaSign {

	public static String sign(Context context, String value) {
		// The value comes first, then the certificate, with no separator; the checking side must
		// join them the same way.
		return Md5.hash(value + SecurityUtil.getApkSign(context));
	}
}
