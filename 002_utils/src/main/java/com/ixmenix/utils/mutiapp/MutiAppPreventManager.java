/*
 * Detects whether the app is running inside a multi-instance container, and records which known
 * cloner packages are installed. init stores the Application, fills a fixed table of
 * package/display-name pairs, then starts a background scan of installed packages against that
 * table. isCloneBody runs the path and VirtualApkCheckUtil checks on demand, and
 * getInstalledMutiApp reports what the scan has found. init must be called first: isCloneBody
 * throws without it, and the scan needs the table filled before it starts.
 */
package com.ixmenix.utils.mutiapp;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.lahm.library.VirtualApkCheckUtil;
import com.ixmenix.utils.Jackson;
import com.ixmenix.utils.string.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 多开拦截管理器</P>
 */
public class MutiAppPreventManager {
    private Application mContext;
    private static MutiAppPreventManager instance = new MutiAppPreventManager();
    private List<MutiAppInfo> mutiAppInfos = new ArrayList<>();
    /**
     * Filled from the scan thread and read by any caller, hence a copy-on-write list. Calling init
     * again appends the table once more and starts another scan, so names can repeat.
     */
    private List<String> mutiApps = new CopyOnWriteArrayList<>();

    private MutiAppPreventManager() {

    }

    public static MutiAppPreventManager getInstance() {
        return instance;
    }

    /**
     * 初始化一下
     */
    public void init(Application context) {
        mContext = context;
        initMutiAppData();
        initInstalledMutiApp();
    }

    /**
     * 判断是不是在被多开
     */
    public boolean isCloneBody() {
        if (mContext == null) {
            throw new NullPointerException("请先在Application中初始化该类");
        }
        // Checks run in order and the first positive one wins, so the VirtualApkCheckUtil checks
        // only run when the files directory passes.
        if (checkFileDir()) {
            return true;
        }
        //通过私有文件进行判断
        if (VirtualApkCheckUtil.getSingleInstance().checkByPrivateFilePath(mContext)) {
            return true;
        }
        //通过初始包名进行判断
        if (VirtualApkCheckUtil.getSingleInstance().checkByOriginApkPackageName(mContext)) {
            return true;
        }
        //判断是否存在多开的包名
        if (VirtualApkCheckUtil.getSingleInstance().checkByMultiApkPackageName()) {
            return true;
        }
        //判断uid 是否一致
        if (VirtualApkCheckUtil.getSingleInstance().checkByHasSameUid()) {
            return true;
        }
        return false;
    }

    /**
     * 获取安装的多开器app
     */
    public String getInstalledMutiApp() {
        // Holds only what the background scan has added so far, so a call right after init may get
        // null or a partial list. Null also means none of the table's packages is installed.
        if (mutiApps.size() > 0) {
            return Jackson.toJson(mutiApps);
        }
        return null;
    }

    /**
     * 初始当前安装的多开器名称列表
     */
    private void initInstalledMutiApp() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mContext == null) {
                        return;
                    }
                    PackageManager pm = mContext.getPackageManager();
                    List<PackageInfo> pkgs = pm.getInstalledPackages(0);
                    // The break lets each installed package add at most one name. Any exception
                    // ends the scan and keeps the names already added.
                    for (PackageInfo info : pkgs) {
                        for (MutiAppInfo mutiAppInfo : mutiAppInfos) {
                            if (mutiAppInfo.pkg.equals(info.packageName)) {
                                mutiApps.add(mutiAppInfo.name);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }).start();
    }

    /**
     * 验证文件路径
     *
     * @return true 存在多开器; false 不存在
     */
    private boolean checkFileDir() {
        String fileDir = mContext.getFilesDir().getAbsolutePath();
        if (TextUtils.isEmpty(fileDir)) {
            return false;
        }
        // Flags the app when its own files directory contains either marker substring, or when
        // StringUtil.appearNumber reports more than 6 slashes, meaning a path with many nested
        // segments.
        if (fileDir.contains("virtual")) {
            return true;
        }
        if (fileDir.contains("dkplugin")) {
            return true;
        }
        if (StringUtil.appearNumber(fileDir, "/") > 6) {
            return true;
        }
        return false;
    }

    /**
     * 初始市面上多开器app信息
     */
    private void initMutiAppData() {
        // Package names are matched exactly against installed packages; each carries the display
        // name that getInstalledMutiApp reports.
        mutiAppInfos.add(new MutiAppInfo("com.bly.dkplat", "多开分身"));
        mutiAppInfos.add(new MutiAppInfo("com.lbe.parallel", "平行空间"));
        mutiAppInfos.add(new MutiAppInfo("com.excelliance.dualaid", "双开助手"));
        mutiAppInfos.add(new MutiAppInfo("com.lody.virtual", "VirtualApp"));
        mutiAppInfos.add(new MutiAppInfo("com.qihoo.magic", "360分身大师"));
        mutiAppInfos.add(new MutiAppInfo("com.sheep2.xyfs", "应用多开分身"));
        mutiAppInfos.add(new MutiAppInfo("com.tyzhzxl.wxdkdsqd04", "多开大师"));
        mutiAppInfos.add(new MutiAppInfo("com.tyzhzxl.multiopen", "多开秘书"));
        mutiAppInfos.add(new MutiAppInfo("com.duokaiqi.virtual", "多开助手"));
        mutiAppInfos.add(new MutiAppInfo("com.utangic.webusiness", "徽商多开分身"));
        mutiAppInfos.add(new MutiAppInfo("com.rinzz.avatar", "分身术多开神器"));
        mutiAppInfos.add(new MutiAppInfo("com.bfire.da.nui", "超级双开助手"));
    }

    class MutiAppInfo {
        private String pkg;
        private String name;

        public MutiAppInfo(String pkg, String name) {
            this.pkg = pkg;
            this.name = name;
        }
    }
}
