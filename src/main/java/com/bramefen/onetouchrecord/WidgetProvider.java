/*
 * Drives a one-button home-screen widget that toggles recording. onReceive maps each incoming
 * broadcast action onto the fields curAction and serviceExe, then calls onUpdate for every widget
 * of this provider. onUpdate picks the button icon from curAction and the "playType" value saved
 * in the "mainOption" preferences, and sets the button to send "com.bramefen.widget.click" back
 * here. When serviceExe is set, it also starts RecordService with "widget" plus the chosen
 * command. Both fields must be set before onUpdate runs, because it reads them rather than its
 * parameters to decide what to do.
 */
package com.bramefen.onetouchrecord;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Set only by onReceive, and true only for the widget-button action, so the other actions
     * redraw the widget without starting RecordService.
     */
    private boolean serviceExe = false;

    /**
     * Last action seen by onReceive; onUpdate compares it with the widget and app click actions to
     * choose which icon mapping applies.
     */
    private String curAction = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        lchUtil.log("WidgetProvider onReceive", intent.getAction());

        if ("com.bramefen.noti.click".equals(intent.getAction())) {
            curAction = "com.bramefen.noti.click";

            serviceExe = false;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // onUpdate has no case of its own for the notification action, so it redraws from the
            // saved playType like a plain update.
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));

        } else if ("com.bramefen.widget.click".equals(intent.getAction())) {
            curAction = "com.bramefen.widget.click";

            serviceExe = true;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));


        } else if ("com.bramefen.app.click".equals(intent.getAction())) {
            curAction = "com.bramefen.app.click";

            // The app action redraws the record icon but leaves serviceExe false, so RecordService
            // is not started from this path.
            serviceExe = false;
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));


        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) { //初始调用
            serviceExe = false;
            // The base class calls onUpdate from inside this call, and curAction is cleared only
            // afterwards, so that onUpdate sees the value curAction held before this broadcast.
            super.onReceive(context, intent);

            curAction = "";

        } else {
            curAction = "";
        }
    }

    /**
     * widget Update
     * <p>
     * onReceive(.ACTION_APPWIDGET_UPDATE) -> onUpdate
     * com.bramefen.widget.click -> onUpdate
     */
    @Override
    public void onUpdate(final Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty id array skips all work, so no service is started when no widget is placed.
        if (appWidgetIds.length > 0) {


            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_view);

            Intent intent = new Intent(context, WidgetProvider.class);
            intent.setAction("com.bramefen.widget.click");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            SharedPreferences sp = context.getSharedPreferences("mainOption", Activity.MODE_PRIVATE);
            String playType = sp.getString("playType", "background");


            // Command suffix for RecordService: "start" unless the saved state says recording is
            // running; an unknown playType leaves it empty, giving the action "widget".
            String serviceType = "start";
            // On a tap the saved playType still holds the state from before the tap, so this
            // branch shows the icon of the state the tap produces, the reverse of the plain-update
            // branch below; e.g. playType "background" shows stop and sends "widgetstart".
            if ( "com.bramefen.widget.click".equals(curAction) )
            {
                if ( "background".equals(playType) || "stop".equals(playType) || "widgetstop".equals(playType) )
                {
                    //시작
                    rv.setImageViewResource(R.id.widgetBtnOne, R.mipmap.stop);
                }
                else if ( "start".equals(playType) || "widgetstart".equals(playType) )
                {
                    //중지
                    rv.setImageViewResource(R.id.widgetBtnOne, R.mipmap.record);
                    serviceType = "stop";
                }
                else
                {
                    serviceType = "";
                }
            }
            else if ( "com.bramefen.app.click".equals(curAction) )
            {
                rv.setImageViewResource(R.id.widgetBtnOne, R.mipmap.record);
                serviceType = "stop";
            }
            else
            {
                if ( "background".equals(playType) || "stop".equals(playType) || "widgetstop".equals(playType) )
                {
                    //시작
                    rv.setImageViewResource(R.id.widgetBtnOne, R.mipmap.record);
                }
                else if ( "start".equals(playType) || "widgetstart".equals(playType) )
                {
                    //중지
                    rv.setImageViewResource(R.id.widgetBtnOne, R.mipmap.stop);
                    serviceType = "stop";
                }
                else
                {
                    serviceType = "";
                }
            }

           // A fixed request code with FLAG_UPDATE_CURRENT makes every refresh reuse one
           // PendingIntent and replace its extras with the current id array.
           PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2017100111, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.widgetBtnOne, pendingIntent);

            // The same RemoteViews is pushed to every widget id, so all instances show one icon.
            for (int widgetId : appWidgetIds) {
                appWidgetManager.updateAppWidget(widgetId, rv);
            }


            if ( serviceExe )
            {
                Intent in = new Intent(context, RecordService.class);
                in.setAction("widget" + serviceType);

                // From Android O a background app must use startForegroundService, which obliges
                // the started service to call startForeground shortly afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    lchUtil.log("WidgetProvider startForegroundService");
                    context.startForegroundService(in);

                } else
                {
                    lchUtil.log("WidgetProvider startService");
                    context.startService(in);
                }

            }
        }
    }
}
