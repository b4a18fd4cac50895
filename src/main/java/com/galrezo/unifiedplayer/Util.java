/*
 * Resolves the directory or in-APK path from which the app's native libraries can be loaded,
 * always ending in a slash. It first tries the data directory's lib folder, then falls back to the
 * package's nativeLibraryDir. When the package keeps libraries unextracted, it replaces the result
 * with an APK path followed by "!/lib/" and the device's primary ABI.
 */
package com.galrezo.unifiedplayer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class Util {
  private static String TAG="UniqTV-Util";
  public static String getUserNativeLibPath(Context context) {
    String ret = "";
    String pkg = context.getPackageName();

      try {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        ret = applicationInfo.dataDir + "/lib";
        Log.d(TAG, "getUserNativeLibPath stage1  "+ret);
      } catch (PackageManager.NameNotFoundException e) {
        Log.e(TAG, "Cannot find the default directory assigned to the package." );
        ret = "/data/data/" + pkg + "/lib/";
      }
      File libDir = new File(ret);
      // listFiles returns null when the path is not a readable directory, so a missing or
      // unlistable lib folder also triggers the nativeLibraryDir fallback.
      if (!libDir.exists() || libDir.listFiles() == null) {
        try {
          PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
          ApplicationInfo applicationInfo = packageInfo.applicationInfo;
          ret = applicationInfo.nativeLibraryDir;
        } catch (PackageManager.NameNotFoundException e) {
          Log.e(TAG, "Cannot find the native JNI libraries.");
        }

      }


    if (!isExtractNativeLibs(context)) { //暂不考虑低于6.0的版本
      String splitUserPath = getSplitUserPath(context);
      if (splitUserPath != null) {
        ret = splitUserPath;
      } else {
        ApplicationInfo info = context.getApplicationInfo();
        if (info != null)
          ret =  info.sourceDir;
      }
      // Example: ".../base.apk" plus this suffix gives ".../base.apk!/lib/arm64-v8a", and the
      // slash added below completes it.
      ret += "!/lib/" + getCPU_ABI();
    }

    ret += "/";

    Log.i(TAG, "getUserNativeLibPath: " + ret);

    return ret;
  }

  /**
   * 判断是否在安装时，将so文件提取到本地
   */
  public static boolean isExtractNativeLibs(Context context) {
    // A null context or an API level below 23 is treated as if libraries were extracted.
    if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      Log.e(TAG, "context is null");
      return true;
    }

    return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTRACT_NATIVE_LIBS) != 0;
  }

  private static String getSplitUserPath(Context context) {
    if (context == null) {
      Log.e(TAG, "context is null");
      return null;
    }

    ApplicationInfo info = context.getApplicationInfo();
    if (info.splitSourceDirs == null) {
      Log.i(TAG, "info.splitSourceDirs is null");
      return null;
    }
    // The ABI is matched in underscore form, e.g. arm64-v8a as arm64_v8a, and the first split path
    // containing it wins.
    String cpuName = getCPU_ABI().replace("-", "_");
    for (String s : info.splitSourceDirs) {
      if (s.contains(cpuName))
        return s;
    }
    return null;
  }

  private static String getCPU_ABI() {
    // The first entry is the ABI the device prefers most.
    return Build.SUPPORTED_ABIS[0];
  }
}
