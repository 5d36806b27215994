/*
 * Tests the InAppUpdateManager singleton inside a MainActivity launched under Robolectric.
 * Creating the activity already builds the Play update manager, and without a Play Store the check
 * reports no update with version -1. The second test puts the Play library's FakeAppUpdateManager
 * behind a reflection proxy, so the immediate flow can run and its request code can be checked.
 * Private fields are reached by reflection, and the singleton is cleared after each test so no
 * state carries over.
 */
package com.rennenia.applib.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.rennenia.bubblelevel.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateManagerTest {

    /**
     * Opens a private field for reading and writing; a field that does not exist makes this throw
     * NoSuchFieldException.
     */
    private static Field field(String name) throws Exception {
        Field f = InAppUpdateManager.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    @After
    public void resetSingleton() throws Exception {
        // The field is static, so the target object is null.
        field("instance").set(null, null);
    }

    @Test
    public void checkedOnCreateAndWithoutPlayStoreReportsNoUpdate() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        InAppUpdateManager manager = InAppUpdateManager.getInstance();
        assertNotNull("checked on create", field("appUpdateManager").get(manager));

        int[] result = {0, 0};
        manager.checkForUpdate(a, (available, version) -> {
            // 1 means available and 2 means not; a 0 left in place would show the callback never
            // ran.
            result[0] = available ? 1 : 2;
            result[1] = version;
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[]{2, -1}, result);
        assertFalse(manager.isUpdateAvailable());
    }

    @Test
    public void updateAvailableStartsTheImmediateFlowWithRequest900() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Play library's fake in place of the manager the check made; it drops the request
        // code, so it is noted on the way through.
        FakeAppUpdateManager fake = new FakeAppUpdateManager(a);
        fake.setUpdateAvailable(42, AppUpdateType.IMMEDIATE);
        int[] requestCode = {0};
        // The proxy passes every call on to the fake, but first notes the fourth argument of
        // startUpdateFlowForResult, the request code.
        field("appUpdateManager").set(InAppUpdateManager.getInstance(), Proxy.newProxyInstance(
                AppUpdateManager.class.getClassLoader(), new Class<?>[]{AppUpdateManager.class},
                (p, m, args) -> {
                    if (m.getName().equals("startUpdateFlowForResult")) requestCode[0] = (Integer) args[3];
                    return m.invoke(fake, args);
                }));
        String[] outcome = {null};
        InAppUpdateManager.UpdateFlowListener listener = new InAppUpdateManager.UpdateFlowListener() {
            public void onUpdateStarted() { outcome[0] = "started"; }
            public void onUpdateError(String error) { outcome[0] = error; }
        };

        InAppUpdateManager.getInstance().startUpdate(a, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("started", outcome[0]);
        assertTrue(fake.isImmediateFlowVisible());
        assertEquals(900, requestCode[0]);

        fake.setUpdateNotAvailable();
        // With no update now, a second start must report the error text through the listener
        // instead of starting a flow.
        InAppUpdateManager.getInstance().startUpdate(a, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Update not available", outcome[0]);
    }
}
