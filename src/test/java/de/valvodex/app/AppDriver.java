/*
 * Drives the app under Robolectric the way a device's system would. Most helpers poll through
 * waitFor, which idles the main looper so that callbacks posted by the app's worker threads run,
 * and then tests a condition. settle and leaveBeforeReply tie that idling to StubServer's quiet
 * periods and to its held and released replies. The activity and service helpers take intents off
 * Robolectric's queues of started components, so each started intent is seen by only one helper
 * call. All helpers act on static Robolectric and StubServer state.
 */
package de.valvodex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import de.valvodex.stub.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Runs the app as its host does: the main looper is idled while the app's requests run on their
 * own threads against the stand-in server, and the activities it starts are started in turn.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Idles the main looper until the condition holds (or fails after 30 seconds, for a loaded machine). */
    public static <T> T waitFor(String what, Supplier<T> condition) {
        // The deadline is measured with System.currentTimeMillis and checked before each round. A
        // round idles once, tests the condition once and then sleeps 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever the app's threads posted to the main looper since the
            // last round, so the condition sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            // Any non-null value other than Boolean.FALSE ends the wait. A Boolean condition
            // succeeds on TRUE and an object condition succeeds once found, and that value, such
            // as an intent or a view, is handed back to the caller.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure because waitFor declares no checked
                // exception.
                throw new AssertionError(e);
            }
        }
        // This is reached only when the deadline passes without a matching value, and the message
        // names what was awaited.
        throw new AssertionError("timed out waiting for " + what);
    }

    /**
     * Lets the replies still on their way land within the test that asked for them: idles until
     * the stand-in server was quiet for 300 ms (5 s at most).
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 5000;
        // The loop stops as soon as StubServer.quietFor(300) reports a quiet spell, or after five
        // seconds. Unlike waitFor, running out of time here does not fail the test.
        while (System.currentTimeMillis() < end && !StubServer.quietFor(300)) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs after the loop, so callbacks posted by the last replies still run
        // even when the loop ended at once because the server was already quiet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds the replies to the path while the screen is opened and left, then lets them land; fails
     * when the app's request thread threw meanwhile (on a device that ends the app).
     */
    public static void leaveBeforeReply(String path, Runnable openAndLeave) {
        // A copy-on-write list is used because the handler adds from the crashing worker thread
        // while the test thread reads the list afterwards.
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Replacing the default handler collects exceptions from threads that have no handler of
        // their own, instead of letting them pass unnoticed. The previous handler is kept so it
        // can be restored.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            // The order matters. Replies are held before the screen opens, so its request cannot
            // be answered early. They are released only after the screen was left, and settle then
            // lets them land on the closed screen.
            StubServer.holdReplies(path);
            openAndLeave.run();
            StubServer.releaseReplies();
            settle();
        } finally {
            // The handler is restored even when the runnable or settle throws, so later tests keep
            // the usual handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // This check runs after the handler is restored, and only the first collected throwable
        // becomes the cause.
        if (!thrown.isEmpty()) throw new AssertionError("a late reply crashed the app", thrown.get(0));
    }

    /** The tab pages of the screen the main activity shows (a profile's or the stream's). */
    public static List<Fragment> pages(FragmentActivity activity) {
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        // The method returns an empty list when nothing sits in R.id.fragment_main or that
        // fragment has no host. The child fragment manager is therefore only asked while the
        // fragment is attached.
        return screen == null || screen.getHost() == null ? List.of() : screen.getChildFragmentManager().getFragments();
    }

    /** Starts an activity as the launcher does, in an app installed with a signing key as on a device. */
    public static <A extends Activity> A launch(Class<A> activity, Intent intent) {
        // Fetches the running app's mutable package info so that a signature can be set on it
        // before the activity is built.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Signatures are filled in only when there are none, so any set earlier are kept. Code
        // reading the signing key then finds one entry.
        if (info.signatures == null) info.signatures = new Signature[] {new Signature("0123456789abcdef")};
        // setup() takes the activity through create, start, post-create, resume and visible, so it
        // is on screen when returned.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Waits for the next activity the app starts and starts it as the system would. */
    @SuppressWarnings("unchecked")
    public static <A extends Activity> A follow(Class<A> expected) {
        // getNextStartedActivity removes the intent from the queue, so the next wait sees only
        // activities started after this one.
        Intent intent = waitFor(expected.getSimpleName() + " to be started",
                () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A different activity fails the test, and its intent has already been consumed.
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        // The activity is built from the same intent, so the extras the app put in reach it.
        return launch(expected, intent);
    }

    /**
     * Waits for the app to start a service of this class and runs it as the system does: created,
     * then handed the intent. Services of other classes started meanwhile are passed over.
     */
    public static <S extends Service> S startService(Class<S> service) {
        Intent intent = waitFor(service.getSimpleName() + " to be started", () -> {
            // Drains the queue. Started services of other classes are taken off and lost, while a
            // matching one ends the scan and leaves later entries queued.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (service.getName().equals(next.getComponent().getClassName())) return next;
            }
            return null;
        });
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as for a first
        // start.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** Runs the job the app scheduled under this id, as the job scheduler does once it is due. */
    public static JobService runJob(int jobId) throws ClassNotFoundException {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        // getPendingJob gives null when nothing is scheduled under the id, which fails the test at
        // once.
        JobInfo job = scheduler.getPendingJob(jobId);
        if (job == null) throw new AssertionError("no job " + jobId + " scheduled");
        // The job is cancelled before it runs, so afterwards it is no longer pending, as after a
        // one-shot run by the scheduler.
        scheduler.cancel(jobId);
        // The service class is loaded from the job's component name, so any JobService subclass
        // the app scheduled can be built.
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        // The job starts with null parameters, so this helper suits only job services that do not
        // read them. The return value of onStartJob is ignored.
        service.onStartJob(null);
        return service;
    }

    /** Waits for the next activity the app starts, checks which one it is and returns its intent unstarted. */
    public static Intent started(Class<? extends Activity> expected) {
        Intent intent = waitFor(expected.getSimpleName() + " to be started",
                () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The check is the same as in follow, but the caller gets the intent to inspect its extras
        // without the activity being created.
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        return intent;
    }

    /** Saves what the activity's window shows as target/screens/<name>.png (needs native graphics). */
    public static File screenshot(Activity activity, String name) throws IOException {
        // Idles first so that layout and drawing posted by earlier steps are done before the
        // view's size is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A view with zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The result of mkdirs is not checked, and an existing folder is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * For a test that takes a photo: as on a device, the public folders (the camera's DCIM) lie on
     * the external storage, here at the same place in every test, and the roots that the app's
     * file provider keeps once read (a static cache) are read again.
     */
    public static void deviceStorage() throws IOException, ReflectiveOperationException {
        // createDirectories also succeeds when the folder already exists, so every test gets the
        // same absolute path.
        java.nio.file.Path storage = java.nio.file.Files.createDirectories(java.nio.file.Paths.get("target", "external-storage").toAbsolutePath());
        // The app's external storage and the public folders both point to this one directory.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(storage);
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        // FileProvider's private static field sCache is cleared by reflection, so the provider
        // reads its roots again against the paths just set. A missing field surfaces as the
        // declared ReflectiveOperationException.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
