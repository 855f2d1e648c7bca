/*
 * Checks how LifecycleManager tracks a headless app, using Robolectric activities. With no
 * activity the app counts as headless, but this is confirmed only once the main looper has run its
 * posted work. Listeners added with onHeadlessChange receive each change as a Boolean.
 * resetSingleton nulls the static instance so every test builds a new manager.
 */
package com.dorbefen.locationmanager.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleManagerTest {

    @After
    public void resetSingleton() {
        LifecycleManager.instance = null;
    }

    @Test
    public void headlessUntilAnActivityLivesAndAgainWhenItIsDestroyed() {
        LifecycleManager manager = LifecycleManager.getInstance(RuntimeEnvironment.getApplication());
        List<Boolean> changes = new ArrayList<>();
        // The listener is added before confirmation, so it sees true on confirmation, false when
        // the activity starts and true after it is destroyed.
        manager.onHeadlessChange(changes::add);

        assertTrue(manager.isHeadless());
        assertFalse("confirmed only after the main looper had its turn", manager.isHeadlessConfirmed());
        // idle runs every task queued on the main looper, which is where confirmation happens.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isHeadlessConfirmed());

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(manager.isHeadless());
        assertTrue(manager.isStarted());
        assertFalse(manager.isBackground());

        // A paused, stopped activity still exists, so the app is in the background without being
        // headless.
        controller.pause().stop();
        assertTrue(manager.isBackground());
        assertFalse(manager.isHeadless());

        controller.destroy();
        assertTrue(manager.isHeadlessConfirmed());
        assertEquals(List.of(true, false, true), changes);
    }

    @Test
    public void aRotationIsNotHeadless() {
        LifecycleManager manager = LifecycleManager.getInstance(RuntimeEnvironment.getApplication());
        // Confirmation is drained before the listener is added, so only changes caused by the
        // recreate could reach it.
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        List<Boolean> changes = new ArrayList<>();
        manager.onHeadlessChange(changes::add);

        // recreate destroys the activity and builds a new one; the empty list shows that this
        // brief gap with no activity is never reported as headless.
        controller.recreate();

        assertEquals(List.of(), changes);
        controller.destroy();
    }
}
