/*
 * Reads the Play Store install referrer by binding to its referrer service, running one blocking
 * Binder transaction on a worker thread and handing the string to a callback. Binding, the
 * timeout, the service callbacks and the final answer all run on the main thread, so the answered
 * and bound flags are only touched there. The order is fixed: start posts bind, a successful bind
 * arms the timeout, and whichever of result, disconnect or timeout comes first wins. After that
 * the binding is released.
 */
package com.belrifen.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

// Google Play Install Referrer: reads the raw install referrer string from the
// Play Store's (com.android.vending) install referrer service.
//
// No SDK dependency: the Binder transaction is implemented by hand.
//   Descriptor "com.google.android.finsky.externalreferrer.IGetInstallReferrerService",
//   transaction #1 = getInstallReferrer(Bundle), Bundle key "install_referrer".
//
// On every failure the callback still fires exactly once, with null.
final class InstallReferrer {

    /**
     * Only the static read entry point is used, so no instances are made.
     */
    private InstallReferrer() {}

    private static final String BIND = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

    private static final String PLAY_STORE = "com.android.vending";
    private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";

    // Upper bound on how long the bound service may take to answer.
    private static final long WAIT_MS = 5000;

    interface Done {

        // referrer is null whenever Play could not provide one.
        void with(String referrer);

    }

    // Owns one binding for its whole life and unbinds once it has answered.
    private static final class Asking implements ServiceConnection, Runnable {

        private final Context app;
        private final Done done;
        private final Handler main = new Handler(Looper.getMainLooper());

        /**
         * Guards single delivery: once true, late results from the worker or a timeout firing
         * afterwards are dropped.
         */
        private boolean answered;
        private boolean bound;

        Asking(Context app, Done done) {
            this.app = app;
            this.done = done;
        }

        private void answer(String referrer) {
            if (answered) return;
            answered = true;

            // Cancels the pending timeout so it cannot call answer again after a real result.
            main.removeCallbacks(this);

            // Unbinding is attempted only when bindService reported success; an
            // IllegalArgumentException from an already dropped binding is swallowed so the
            // callback still fires.
            if (bound) {
                try {
                    app.unbindService(this);
                } catch (IllegalArgumentException ignored) { }
            }

            done.with(referrer);
        }

        private void bind() {
            Intent intent = new Intent(BIND).setComponent(new ComponentName(PLAY_STORE, SERVICE));

            try {
                // A false return means no connection will ever arrive, so the callback gets null
                // right away below.
                bound = app.bindService(intent, this, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                bound = false;
            }

            if (bound) {
                // The timeout is armed only when a connection is expected; if none arrives within
                // 5000 ms, run() answers null and unbinds.
                main.postDelayed(this, WAIT_MS);
            } else {
                answer(null);
            }
        }

        // IBinder.transact blocks until the Play Store answers; never on the UI thread.
        @Override
        public void onServiceConnected(ComponentName name, final IBinder binder) {
            // Read on the main thread before the worker starts, so the worker only touches the
            // binder and this string.
            final String packageName = app.getPackageName();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String referrer = ask(binder, packageName);
                    // Hops back to the main thread so answer runs on the same thread as the
                    // timeout and connection callbacks.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            answer(referrer);
                        }
                    });
                }
            }, "indie-ads-referrer").start();
        }

        @Override public void onServiceDisconnected(ComponentName name) { answer(null); }
        @Override public void onBindingDied(ComponentName name) { answer(null); }
        @Override public void onNullBinding(ComponentName name) { answer(null); }

        // Timeout.
        @Override
        public void run() {
            answer(null);
        }

        void start() {
            // Defers binding to the main thread whatever thread read was called from.
            main.post(new Runnable() {
                @Override
                public void run() {
                    bind();
                }
            });
        }

    }

    // Kicks off a referrer read; done always fires exactly once, possibly with
    // null, on the main thread.
    static void read(Context context, Done done) {
        // The application context keeps the binding from depending on an Activity that may finish
        // first.
        new Asking(context.getApplicationContext(), done).start();
    }

    // Blocking (IBinder.transact) — off the UI thread. Returns null instead of
    // an empty referrer.
    private static String ask(IBinder binder, String packageName) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
            Bundle args = new Bundle();
            args.putString("package_name", packageName);

            // The interface token, then 1 to mark a non-null Bundle, then the Bundle itself is the
            // layout the service reads for transaction 1.
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            args.writeToParcel(data, 0);

            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // Rethrows an exception reported by the service; the catch below turns it into null.
            reply.readException();

            // A leading 0 means the service returned no Bundle.
            if (reply.readInt() == 0) return null;

            String referrer = Bundle.CREATOR.createFromParcel(reply).getString("install_referrer");
            return referrer == null || referrer.isEmpty() ? null : referrer;
        } catch (Exception e) {
            return null;
        } finally {
            // Both parcels go back to the pool on every path, including early returns and
            // exceptions.
            data.recycle();
            reply.recycle();
        }
    }

}
