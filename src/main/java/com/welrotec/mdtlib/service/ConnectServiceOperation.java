package com.welrotec.mdtlib.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.annimon.stream.Optional;
import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.operation.SimpleOperation;

/**
 * Binds a local service (creating it if needed) for as long as the operation runs. The service's
 * binder is its API: it is cast to Api and handed to the receiver on every connection. Ending the
 * operation unbinds the service.
 *
 * @param <Api> type the service's binder implements.
 */
public class ConnectServiceOperation<Api> extends SimpleOperation {
    private final Context _context;
    private final Receiver<Api> _receiver;
    private Api _api;
    private final ServiceConnection _connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The platform delivers connection callbacks on the main thread.
            onConnected(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service process went away; the binding stays, so it connects again on restart.
            _api = null;
        }
    };

    public ConnectServiceOperation(Context context, Class<? extends Service> serviceClass, Receiver<Api> receiver) {
        _context = context;
        _receiver = receiver;
        // If binding fails, no connection ever arrives: the receiver is never called and api()
        // stays empty.
        _context.bindService(new Intent(_context, serviceClass), _connection, Context.BIND_AUTO_CREATE);
        selfEndedEvent().subscribe(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so api() is already empty for every endedEvent listener.
                _api = null;
                // Unbinds even if binding failed, as the platform asks; a connection the platform
                // doesn't know is only logged.
                try {
                    _context.unbindService(_connection);
                } catch (IllegalArgumentException e) {
                    Log.w("ConnectServiceOperation", "Failed to unbind service: " + e);
                }
            }
        });
    }

    /**
     * The service's API while connected, empty before the connection and after the end.
     */
    public Optional<Api> api() {
        return Optional.ofNullable(_api);
    }

    @SuppressWarnings("unchecked")
    private void onConnected(IBinder service) {
        // A connection delivered after the end is not passed on, so the receiver never hears from
        // an ended operation.
        if (isEnded()) {
            return;
        }
        // Unchecked cast: Api must match the binder the service returns from onBind.
        _api = (Api) service;
        // Called on every connection, including reconnects after a restart, so the receiver must
        // accept the API more than once.
        _receiver.receive(_api);
    }
}
