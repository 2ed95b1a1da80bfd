/*
 * Tests InstallReferrer.read against a Binder that Robolectric's shadow application returns for
 * the referrer bind intent. The cases are a recorded referrer, an empty one, a service that cannot
 * be bound, one that throws, and one that answers too late. Each test registers a binder with
 * serve, then starts one read whose callback appends to answers and clears onMainThread if it runs
 * off the main looper. It then drives the main looper until the answer arrives. Across the tests,
 * each read gets exactly one callback, and null stands for every failure.
 */
package com.belrifen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.vending.InstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    /**
     * declareActionUnbindable and the intent built in serve both key on this action, so it must be
     * the one InstallReferrer binds with for either to take effect.
     */
    private static final String BIND = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<String>();
    /**
     * Starts true and is only ever ANDed, so a single callback off the main looper leaves it false
     * for the rest of the test.
     */
    private boolean onMainThread = true;

    @Test
    public void readsTheRecordedReferrerOnceOnTheMainThread() throws Exception {
        InstallReferrerService service = new InstallReferrerService();
        service.record(app.getPackageName(), "utm_source=test");
        // A referrer recorded for a second package shows that the read asks for this app's package
        // name and not for just any entry.
        service.record("other.app", "utm_source=other");
        serve(service);

        read();
        awaitAnswer();
        // Ten more seconds of looper time carry the clock past the five-second timeout, so a
        // second callback from that timer would make answers.size() 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(1, answers.size());
        assertEquals("utm_source=test", answers.get(0));
        assertTrue(onMainThread);
    }

    @Test
    public void answersNullForAnEmptyReferrer() throws Exception {
        InstallReferrerService service = new InstallReferrerService();
        service.record(app.getPackageName(), "");
        serve(service);

        read();
        awaitAnswer();
        // The recorded referrer is "", so the expected null shows that an empty referrer is turned
        // into null rather than handed on.
        assertNull(answers.get(0));
    }

    @Test
    public void answersNullAtOnceWhenTheServiceCannotBeBound() {
        shadowOf(app).declareActionUnbindable(BIND);

        read();
        // No binding means no worker thread, so one idle() of the main looper is enough for the
        // answer, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void answersNullWhenTheServiceThrows() throws Exception {
        serve(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // The reply carries an exception instead of a result, and the read must turn it
                // into a null answer.
                reply.writeException(new IllegalStateException("no referrer here"));
                return true;
            }
        });

        read();
        awaitAnswer();
        assertNull(answers.get(0));
    }

    @Test
    public void answersNullAfterFiveSecondsAndDropsTheLateAnswer() throws Exception {
        // asked signals that the transaction has begun, late holds it open until the test releases
        // it, and worker keeps its thread so the test can join it.
        final CountDownLatch asked = new CountDownLatch(1);
        final CountDownLatch late = new CountDownLatch(1);
        final Thread[] worker = new Thread[1];
        final InstallReferrerService service = new InstallReferrerService() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                worker[0] = Thread.currentThread();
                asked.countDown();
                try {
                    late.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.onTransact(code, data, reply, flags);
            }
        };
        service.record(app.getPackageName(), "utm_source=late");
        serve(service);

        read();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        // Awaiting asked ensures the empty list at 4900 ms comes from the held transaction, not
        // from a call that had not started yet.
        asked.await();
        assertEquals(0, answers.size());
        // These 100 ms bring the looper clock to exactly 5000 ms, which fires the timeout and
        // delivers null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        // Releasing the transaction lets the worker post the real referrer; after join and idle, a
        // size still at 1 shows the late answer was dropped.
        late.countDown();
        worker[0].join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
    }

    private void serve(IBinder binder) {
        Intent intent = new Intent(BIND).setComponent(new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private void read() {
        InstallReferrer.read(app, new InstallReferrer.Done() {
            @Override
            public void with(String referrer) {
                answers.add(referrer);
                onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            }
        });
    }

    // The Binder call runs on a worker thread that posts its answer to the main looper.
    private void awaitAnswer() throws InterruptedException {
        // The deadline is wall-clock time because the worker is a real thread; if nothing arrives
        // within 5000 ms, the assertion below fails instead of the loop spinning forever.
        long deadline = System.currentTimeMillis() + 5000;
        while (answers.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, answers.size());
    }

}
