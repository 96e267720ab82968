/*
 * Forwards createIndex and deleteIndex from anywhere in the process to
 * DocumentsIndexManagerService through the ISearch interface. Queued calls are replayed in the
 * order they were queued once onServiceConnected delivers the interface. A disconnect clears the
 * interface and rebinds, at most three times in a row, because only a successful connection resets
 * the count. When a call fails because the remote object is dead, the request goes back into the
 * queue.
 */
package com.ralvavan.dp.reader.services.search;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide client for DocumentsIndexManagerService. It binds on creation and queues the
 * requests made while unbound.
 */
public class DocumentsIndexMangerClient {

    private static DocumentsIndexMangerClient _instance;

    private ISearch _search;
    List<AsyncRequest> _pendingRequests = new ArrayList<AsyncRequest>();
    Context _context;
    /**
     * Number of disconnects since the last successful connection.
     */
    int _retryConnection = 0;

    ServiceConnection _connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _search = null;
            // Rebinding happens only on the first three disconnects after a connection: counts 0,
            // 1 and 2 rebind, and 3 or more do not.
            if (_retryConnection < 3) {
                bindService();
            }
            _retryConnection++;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _retryConnection = 0;
            _search = ISearch.Stub.asInterface(service);
            // The pending requests are cleared before they are processed, so each runs only once.
            List<AsyncRequest> requests = new ArrayList<AsyncRequest>(_pendingRequests);
            _pendingRequests.clear();
            for (AsyncRequest request : requests) {
                request.process(_search);
            }
        }
    };

    private DocumentsIndexMangerClient(Context context) {
        _context = context;
        bindService();
    }

    /**
     * Only the first context is kept. Later calls reuse the existing instance with that context.
     */
    public static DocumentsIndexMangerClient getInstance(Context context) {
        if (_instance == null) {
            _instance = new DocumentsIndexMangerClient(context);
        }
        return _instance;
    }

    private void bindService() {
        // isBound reads only _search, which is set on connection, not when binding starts.
        if (!isBound()) {
            Intent i = new Intent(_context, DocumentsIndexManagerService.class);
            _context.bindService(i, _connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds and drops the singleton, so the next getInstance binds again.
     */
    public void release() {
        _context.unbindService(_connection);
        _instance = null;
    }

    public boolean isBound() {
        return _search != null;
    }

    public void createIndex(final String documentPath) {
        try {
            if (_search != null)
                _search.createIndex(documentPath);
            else {
                // Requests made while unbound are kept in order.
                _pendingRequests.add(new AsyncRequest() {

                    @Override
                    public void process(ISearch search) {
                        try {
                            search.createIndex(documentPath);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            // The remote process has died. With _search cleared, the recursive call queues the
            // request for the next connection. Any other RemoteException drops the request after
            // printing it.
            if (e instanceof DeadObjectException) {
                _search = null;
                createIndex(documentPath);
            }
        }
    }

    public void deleteIndex(final String documentPath) {
        try {
            if (_search != null)
                _search.deleteIndex(documentPath);
            else {
                _pendingRequests.add(new AsyncRequest() {

                    @Override
                    public void process(ISearch search) {
                        try {
                            search.deleteIndex(documentPath);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            // Same handling as createIndex: a dead object re-queues the request, and any other
            // error is only printed.
            if (e instanceof DeadObjectException) {
                _search = null;
                deleteIndex(documentPath);
            }
        }
    }

    /**
     * A call deferred until the interface is available. Failures inside it are only printed.
     */
    interface AsyncRequest {
        void process(ISearch search);
    }
}
