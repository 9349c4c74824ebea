package com.zj.alarm;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void everyScreenOpens() {
        Class<?>[] screens = { MainActivity.class, AddDeviceActivity.class, AlarmIndSumActivity.class,
                AlarmOverview.class, AlarmDefActivity.class, BeepSettingActivity.class, DeviceInfoActivity.class,
                ServiceActivity.class, History.class, More.class, Wifi.class };
        for (Class<?> c : screens) {
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) c, new Intent().putExtra("user_id", ""))
                    .setup().get();
            assertNotNull(a);
            System.out.println("opened " + c.getSimpleName());
        }
    }
}
