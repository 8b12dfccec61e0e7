/*
 * Checks the chat head that OverlayChatService draws over other apps, and the screen that asks for
 * the overlay permission. The service is built with Ben's user id and image URL, and its window is
 * read from Robolectric's window manager shadow. touch sends one event and then idles the main
 * looper, so work posted by the handlers runs before the next assertion. A short tap opens the
 * chat panel, a Home-key broadcast hides it, and a drag held past half a second and released over
 * the delete area stops the service. After destroy no window and no Home-key receiver remain.
 */
package de.valvodex.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.chat2.SyncScheduler;
import de.valvodex.app.AppDriver;
import de.valvodex.app.MainActivity;
import de.valvodex.app.PermissionRequestActivity;
import de.valvodex.app.R;
import de.valvodex.stub.StubClient;
import de.valvodex.stub.StubServer;
import de.valvodex.stub.User;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayChatServiceTest {

    /**
     * Each test gets a fresh instance, so the field holds the application of the current run.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Lists the views added through the window manager, in order, so the overlay is the first
     * entry.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Down time and event time are the same, and the meta state is 0.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Test
    public void aHeadOverOtherAppsOpensItsChatAndDraggedOntoTheDeleteAreaGoesAway() throws Exception {
        StubServer.reset();
        StubClient ben = StubClient.ben();
        Intent start = new Intent(app, OverlayChatService.class)
                .putExtra("user_id", ben.userId()).putExtra("imgsrc", User.profileImageUrl(Integer.parseInt(ben.userId())));
        ServiceController<OverlayChatService> controller = Robolectric.buildService(OverlayChatService.class, start).create().startCommand(0, 1);
        View overlay = windows().get(0);
        // TYPE_APPLICATION_OVERLAY is the window type for drawing over other apps.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);

        // The head view's id is Ben's numeric user id.
        View head = overlay.findViewById(Integer.parseInt(ben.userId()));
        touch(head, MotionEvent.ACTION_DOWN, 10, 10);
        // Down and up at the same point count as a tap, which shows the chat panel.
        touch(head, MotionEvent.ACTION_UP, 10, 10);
        View chat = overlay.findViewById(R.id.lay_chat_overlay_chat);
        assertEquals(View.VISIBLE, chat.getVisibility());
        chat.performClick();
        // Clicking the panel starts MainActivity with target "chat" and Ben's id as value.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("chat", opened.getStringExtra("target"));
        assertEquals(ben.userId(), opened.getStringExtra("value"));

        // "homekey" is the reason this system broadcast carries when the Home key is pressed.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        // The Home key hides the open chat panel.
        assertEquals(View.GONE, chat.getVisibility());

        touch(head, MotionEvent.ACTION_DOWN, 10, 10);
        // Moving 40 px down makes the touch a drag, which shows the delete area.
        touch(head, MotionEvent.ACTION_MOVE, 10, 50);
        View delete = overlay.findViewById(R.id.iv_delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        // The head is moved 35 dp right of the delete view's left edge and 10 px below its top,
        // over the delete area; dpToPx converts for the screen density.
        touch(head, MotionEvent.ACTION_MOVE, delete.getX() + SyncScheduler.dpToPx(app, 35), 10 + delete.getY());
        Thread.sleep(600); // a touch shorter than half a second (System.currentTimeMillis) counts as a tap
        touch(head, MotionEvent.ACTION_UP, delete.getX() + SyncScheduler.dpToPx(app, 35), 10 + delete.getY());
        // Releasing over the delete area makes the service stop itself; destroy is then run by
        // hand because Robolectric does not do so.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Destroying the service removes its overlay view from the window manager.
        assertTrue(windows().isEmpty());
        assertFalse("the Home key watcher is gone", shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)));
    }

    @Test
    public void thePermissionScreenAsksForTheOverlayWithTheRequestCodeItIsGiven() {
        // 14725 is passed in and must come back unchanged as the request code.
        Intent intent = new Intent(app, PermissionRequestActivity.class)
                .putExtra("permission", Manifest.permission.SYSTEM_ALERT_WINDOW).putExtra("requestcode", 14725);
        PermissionRequestActivity activity = AppDriver.launch(PermissionRequestActivity.class, intent);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(14725, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.SYSTEM_ALERT_WINDOW}, request.requestedPermissions);

        // The same intent is reused with another permission, so the screen asks for whatever
        // permission it is given.
        intent.putExtra("permission", Manifest.permission.ACCESS_FINE_LOCATION);
        activity = AppDriver.launch(PermissionRequestActivity.class, intent);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
