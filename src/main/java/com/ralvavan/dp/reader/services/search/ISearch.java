package com.ralvavan.dp.reader.services.search;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The index service's interface, written by hand as the build has no AIDL step. The service runs in the app's
 * process, so the binder is the stub itself.
 */
public interface ISearch extends IInterface {

    void createIndex(String documentPath) throws RemoteException;

    void deleteIndex(String documentPath) throws RemoteException;

    abstract class Stub extends Binder implements ISearch {

        public static ISearch asInterface(IBinder binder) {
            return (ISearch) binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
