/*
 * Calls WidgetProvider.onReceive directly after presetting the playType preference, then checks
 * the icon each placed widget shows and which RecordService action, if any, was started. A widget
 * click toggles: from a state that is not widgetstart it starts widgetstart and draws the stop
 * icon, and from widgetstart it starts widgetstop and draws the record icon. Notification clicks,
 * app clicks and plain updates only redraw from playType and start no service.
 */
package com.bramefen.onetouchrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    private Application app;
    private SharedPreferences pref;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("mainOption", Context.MODE_PRIVATE);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private int icon(int widgetId) {
        ImageView button = widgets.getViewFor(widgetId).findViewById(R.id.widgetBtnOne);
        // The icon is identified by the resource id its drawable was created from, not by
        // comparing bitmaps.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private void receive(String playType, String action) {
        pref.edit().putString("playType", playType).commit();
        // Earlier starts are cleared so that getNextStartedService sees only what this receive
        // caused.
        shadowOf(app).clearStartedServices();
        new WidgetProvider().onReceive(app, new Intent(action));
    }

    @Test
    public void widgetClickRedrawsEveryWidgetAndStartsOrStopsRecording() {
        // Two widgets are placed so the test can confirm every placed widget is redrawn, not just
        // one.
        int[] ids = widgets.createWidgets(WidgetProvider.class, R.layout.widget_view, 2);

        receive("background", "com.bramefen.widget.click");
        assertEquals(R.mipmap.stop, icon(ids[0]));
        assertEquals(R.mipmap.stop, icon(ids[1]));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.class.getName(), service.getComponent().getClassName());
        assertEquals("widgetstart", service.getAction());

        receive("widgetstart", "com.bramefen.widget.click");
        assertEquals(R.mipmap.record, icon(ids[1]));
        assertEquals("widgetstop", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void otherClicksAndUpdatesOnlyShowTheCurrentState() {
        int[] ids = widgets.createWidgets(WidgetProvider.class, R.layout.widget_view, 1);

        receive("start", "com.bramefen.noti.click");
        assertEquals(R.mipmap.stop, icon(ids[0]));
        receive("stop", "com.bramefen.noti.click");
        assertEquals(R.mipmap.record, icon(ids[0]));
        // An app click draws the record icon even though playType reads widgetstart. The update
        // below draws stop for the same stored value.
        receive("widgetstart", "com.bramefen.app.click");
        assertEquals(R.mipmap.record, icon(ids[0]));
        pref.edit().putString("playType", "widgetstart").commit();
        // An update carrying the widget ids redraws from playType alone and starts no service.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        assertEquals(R.mipmap.stop, icon(ids[0]));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void withNoWidgetPlacedAClickDoesNothing() {
        // With no widget placed, a widget click starts no service.
        receive("background", "com.bramefen.widget.click");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
