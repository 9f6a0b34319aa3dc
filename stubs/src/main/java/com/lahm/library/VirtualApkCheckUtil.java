/*
 * Stand-in for the class of the same name in an outside library that no registry here serves.
 * Written from its one caller, MutiAppPreventManager.isCloneBody, and from the method names:
 * each check looks for a sign of running inside a multi-open container. A check that cannot
 * read what it needs answers false.
 */
package com.lahm.library;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VirtualApkCheckUtil {
    private static final VirtualApkCheckUtil instance = new VirtualApkCheckUtil();
    private static final Pattern PACKAGE_NAME = Pattern.compile("[A-Za-z]\\w*(\\.[A-Za-z]\\w*)+(:.+)?");
    private static final Pattern DATA_DIR = Pattern.compile("/data/(?:data|user/\\d+)/([^/\\s]+)/");
    private static final Pattern UID = Pattern.compile("(?m)^Uid:\\s+(\\d+)");

    private VirtualApkCheckUtil() {

    }

    public static VirtualApkCheckUtil getSingleInstance() {
        return instance;
    }

    /**
     * true when the files folder does not lie in a folder named for the app's own package
     */
    public boolean checkByPrivateFilePath(Context context) {
        try {
            return !context.getFilesDir().getPath().contains("/" + context.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * true when the APK that the app runs from belongs to another package
     */
    public boolean checkByOriginApkPackageName(Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageArchiveInfo(context.getApplicationInfo().sourceDir, 0);
            return info != null && !context.getPackageName().equals(info.packageName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * true when this process maps files from another app's data folder
     */
    public boolean checkByMultiApkPackageName() {
        String own = ownPackageName();
        String maps = read("/proc/self/maps");
        if (own == null || maps == null) {
            return false;
        }
        Matcher matcher = DATA_DIR.matcher(maps);
        while (matcher.find()) {
            if (!matcher.group(1).equals(own)) {
                return true;
            }
        }
        return false;
    }

    /**
     * true when another process of this uid runs under another app's package name
     */
    public boolean checkByHasSameUid() {
        String own = ownPackageName();
        String uid = uidOf("self");
        File[] processes = new File("/proc").listFiles();
        if (own == null || !PACKAGE_NAME.matcher(own).matches() || uid == null || processes == null) {
            return false;
        }
        for (File process : processes) {
            String pid = process.getName();
            if (pid.matches("\\d+") && uid.equals(uidOf(pid))) {
                String name = processName(pid);
                if (name != null && PACKAGE_NAME.matcher(name).matches() && !packageOf(name).equals(own)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String ownPackageName() {
        String name = processName("self");
        return name == null ? null : packageOf(name);
    }

    private static String packageOf(String processName) {
        int colon = processName.indexOf(':');
        return colon < 0 ? processName : processName.substring(0, colon);
    }

    private static String processName(String pid) {
        String cmdline = read("/proc/" + pid + "/cmdline");
        if (cmdline == null) {
            return null;
        }
        int end = cmdline.indexOf('\0');
        return end < 0 ? cmdline.trim() : cmdline.substring(0, end);
    }

    private static String uidOf(String pid) {
        String status = read("/proc/" + pid + "/status");
        Matcher matcher = UID.matcher(status == null ? "" : status);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
