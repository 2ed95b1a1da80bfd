/*
 * Stand-in for the Play Store's install referrer service, which these machines do not have. It is
 * the Binder that the service hands to a client: transaction 1 reads the interface token, the
 * non-null mark and the Bundle with "package_name", and answers with the referrer that was recorded
 * for that package, or with none.
 */
package com.android.vending;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class InstallReferrerService extends Binder {

    private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

    // Transactions run on the client's worker thread while the referrers are set on another.
    private final Map<String, String> referrers = new HashMap<String, String>();

    public synchronized void record(String packageName, String referrer) {
        referrers.put(packageName, referrer);
    }

    private synchronized String referrerOf(String packageName) {
        return referrers.get(packageName);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }

        data.enforceInterface(DESCRIPTOR);
        Bundle args = data.readInt() == 0 ? new Bundle() : Bundle.CREATOR.createFromParcel(data);

        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrerOf(args.getString("package_name")));

        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

}
