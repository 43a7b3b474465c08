/*
 * Maps cloud game ids to bundled background and icon drawables, draws star ratings, and launches
 * an external cloud game player for the connected device. The three arrays are parallel: the game
 * id at position i owns the background and icon at the same position. hashMap, built once when the
 * class loads, turns an id into that position. startCloudGame first makes sure the player app is
 * installed, then passes the game id and the device MAC without colons to the player's activity.
 */
package com.pridelix.phonehelper.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pridelix.jni.WsJni;
import com.pridelix.jni.util.DeviceInfo;
import com.pridelix.phonehelper.R;
import com.pridelix.phonehelper.model.Game;

import java.util.HashMap;

public class CloudGameUtils {

    public static final int MAX_STARS = 5;

    /**
     * Adding a game means adding its id here and its two drawables at the same position in both
     * arrays below.
     */
    private static final String[] gameIds = { "WRCPowerslide", "LEGOHarry2", "LEGOMarvelSuperHeros",
            "LEGOTheHobbit", "GloriousMission", "FinalFantasy13", "RealBoxing",
            "BatmanAC", "SuperStreetFighter4AE", "SWD5WaiChuan1SCN" };

    private static final int[] cloudBgIds = { R.drawable.game1, R.drawable.game2,
            R.drawable.game3, R.drawable.game4, R.drawable.game5,
            R.drawable.game6, R.drawable.game7, R.drawable.game8, R.drawable.game9,
            R.drawable.game10 };

    private static final int[] cloudIconIds = { R.drawable.game_icon_1, R.drawable.game_icon_2,
            R.drawable.game_icon_3, R.drawable.game_icon_4,
            R.drawable.game_icon_5, R.drawable.game_icon_6,
            R.drawable.game_icon_7, R.drawable.game_icon_8, R.drawable.game_icon_9,
            R.drawable.game_icon_10 };

    private static HashMap<String, Integer> hashMap = null;
    
    private static void init(){
        hashMap = new HashMap<String, Integer>();
        for(int i = 0 ; i < gameIds.length; i ++){
            hashMap.put(gameIds[i], i);
        }
    }

    static {
        init();
    }
    
    public static int getIcon(String gameid){
        // Returns -1 for a null or empty id, otherwise the icon stored at the id's position.
        return TextUtils.isEmpty(gameid)? -1 : cloudIconIds[hashMap.get(gameid)];
    }
    
    public static int getThumbnail(String gameid){
        return TextUtils.isEmpty(gameid) ? -1 : cloudBgIds[hashMap.get(gameid)];
    }

    /**
     * Replaces the layout's children with MAX_STARS square images sized by star_width, the first
     * star of them highlighted. With star 3 the row shows three highlighted and two plain stars; 0
     * or less highlights none, and above 5 highlights all.
     */
    public static void displayRank(Context context, LinearLayout rankLl, int star) {
        int width = context.getResources().getDimensionPixelSize(R.dimen.star_width);
        int height = width;

        rankLl.removeAllViews();

        for (int i = 0; i < MAX_STARS; i++) {
            ImageView iv = new ImageView(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            iv.setLayoutParams(layoutParams);

            iv.setImageResource(i < star ? R.drawable.star_hover : R.drawable.star);

            rankLl.addView(iv);
        }
    }

    /**
     * Drops every colon, so "a1:b2:c3" becomes "a1b2c3"; null or empty input is returned
     * unchanged.
     */
    private static String formatMac(String mac){
        if(!TextUtils.isEmpty(mac)){
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < mac.length(); i ++){
                char c = mac.charAt(i);
                if(c != ':'){
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        return mac;
    }
    
    public static void startCloudGame(final Context context, Game game) {
        InstallAssetsApp installAssetsApp = new InstallAssetsApp(context, context.getString(R.string.gc_player_package),context.getString(R.string.gc_player_apk_name));
        if(installAssetsApp.isAppInstalled()){
            DeviceInfo deviceInfo = WsJni.GetConnectDevice();
            // With no connected device there is nothing to play on, so the user is asked to link
            // one first.
            if(deviceInfo==null){
                Toast.makeText(context, context.getString(R.string.link_device_first), Toast.LENGTH_SHORT).show();
            }else{
                String gameMac = deviceInfo.getDeviceMac();
                gameMac = formatMac(gameMac);
                WS_Log.i("CloudGameUtils", "gameId:"+game.getId()+",gameMac:"+gameMac);
                // The colon-free MAC is sent as the account field, together with the fixed
                // location "WEST".
                triggerUbApk(context, "http://10.64.32.11" , game.getId(),"WEST", gameMac);
            }
            
        }else{
            Toast.makeText(context, "开始安装云游戏大厅", Toast.LENGTH_SHORT).show();
            installAssetsApp.install(new InstallAssetsApp.onInstallResultListener() {
                @Override
                public void onResult(int code) {
                    // Posts to the main looper so the toast runs on the UI thread, whatever thread
                    // calls onResult.
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "安装失败：文件丢失", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }
    
    /**
     * Starts the player's activity by explicit component name, passing the four values as string
     * extras.
     */
    private static void triggerUbApk(Context context, String url, String gameId,
            String agentLocation, String accountIdPrivileges) {
        // 增加调试打印UbApk参数
        WS_Log.d("CloudGameUtils", "triggerUbApk url="+url+",gameId = " + gameId + ", agentLocation =" + agentLocation);
        ComponentName comp = new ComponentName("com.ubitus.netcenter.player",
                "com.ubiLive.GameCloud.activity.MainActivity");

        Intent intent = new Intent();

        intent.putExtra("url", url);

        intent.putExtra("gameId", gameId);

        intent.putExtra("agentLocation", agentLocation);

        intent.putExtra("accountIdPrivileges", accountIdPrivileges);

        intent.setComponent(comp);

        context.startActivity(intent);
    
    }
}
