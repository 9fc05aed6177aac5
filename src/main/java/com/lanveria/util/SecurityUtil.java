/*
 * Returns the app's first signing certificate as the character string from
 * Signature.toCharsString(), looked up for its own package with the signatures flag; on any
 * failure it prints the error and returns an empty string.
 */
package com.lanveria.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SecurityUtil {
	
	public static String getApkSign(Context context) {
		String ret = "";
		try {  
	        // 包管理操作管理类   
	        PackageManager pm = context.getPackageManager();  
	        // 获取包对象信息   	
		
	        String pkgName = context.getPackageName();
	        PackageInfo packageInfo = pm.getPackageInfo(pkgName,
	                PackageManager.GET_SIGNATURES);
	        Signature sig = packageInfo.signatures[0];
	        ret = sig.toCharsString();

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
		return ret;
	}
}
