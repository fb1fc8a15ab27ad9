/*
 * Process-wide application object that exposes itself through a static instance, seeds AppConfig
 * with the application context and the racing car type, and loads the song list when storage
 * permission is held.
 */
package com.ellerio.truckcar;

import android.Manifest;
import android.app.Application;
import android.util.Log;

import com.ellerio.common.AppConfig;
import com.ellerio.common.FileUtils;
import com.ellerio.common.MusicListRefresher;
import com.ellerio.common.ResourceHelper;

import pub.devrel.easypermissions.EasyPermissions;

public class MyApplication extends Application {
    private static MyApplication instance;

    /* 需要权限 */
    private String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Does nothing without write-storage permission; MenuActivity calls it again after a grant so
     * the list is loaded then.
     */
    public void initMusicList() {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            ResourceHelper.getInstance(this.getApplicationContext()).init();
            //重新读取歌曲列表信息
            AppConfig.loadSongList(this.getApplicationContext(), FileUtils.getMusicDir(), null);
            Log.e("Dana", "AppInit->读取歌曲列表");
            //通知歌曲进行更新
            MusicListRefresher.refresh(this.getApplicationContext());
            Log.e("Dana", "AppInit->读取歌曲列表----END");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first in onCreate, so getInstance returns this object from then on.
        instance = this;
        Log.e("MyApplication", "MyApplication---onCreate");
        AppConfig.appContext = getApplicationContext();

        AppConfig.carType = 0;//初始化为赛车
        //初始化音乐列表:只在APP进程中初始化一次
        initMusicList();
    }
}
