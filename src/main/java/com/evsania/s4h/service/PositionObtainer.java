/*
 * Keeps one location request running on the GPS and network providers while any caller has an open
 * request, and turns the most accurate fix into a domain location. Each requestPosition call
 * raises a request count, registers its receiver and an operation, and arms a timer. The first
 * open request starts provider updates and the last one to end stops them. Fixes replace the
 * candidate when at least as accurate; a candidate under 25 is persisted, given to every receiver,
 * and every open operation is terminated. On timeout a candidate under 200 goes to that caller
 * only; otherwise the persisted good flag is cleared.
 */
package com.evsania.s4h.service;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.operation.Operation;
import com.welrotec.mdtlib.operation.SimpleOperation;
import com.welrotec.mdtlib.operation.TimerOperation;
import com.welrotec.mdtlib.persistence.PersistentBoolean;
import com.welrotec.mdtlib.persistence.PersistentSerializable;
import com.welrotec.mdtlib.subscription.RunnableSubscription;
import com.welrotec.mdtlib.subscription.interfaces.Subscription;
import com.evsania.debug.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Obtain phone position which meets defined accuracy criteria. Implemented as a singleton.
 * <p>
 * Implemented features:
 * - Start and stop Android location service as needed,
 * - Reject new location if its accuracy is worse than the current candidate location,
 * - Stop location service when needed accuracy is got,
 * - Give up requesting location after some timeout.
 * <p>
 * Warning: must have ACCESS_FINE_LOCATION permissions.
 * <p></p>
 * TODO: should use saved position till new one get
 */

public class PositionObtainer {

    /**
     * Android reports accuracy as a radius in metres, so a lower value is better; a candidate
     * under this is accepted at once.
     */
    private static final float ACCURACY_TO_ACCEPT = 25;
    /**
     * A fix without accuracy, or with accuracy at or above this, is never used as a candidate.
     */
    private static final float ACCURACY_TO_DROP = 200;

    private static PositionObtainer _sharedInstance;

    private PersistentSerializable<com.evsania.domain.Location> _lastApprovedLocation;
    private PersistentBoolean _lastApprovedLocationGood;

    /**
     * Creates the instance on first call; later calls ignore their context.
     */
    public static PositionObtainer instance(Context context) {
        if (_sharedInstance == null)
            _sharedInstance = new PositionObtainer(context);
        return _sharedInstance;
    }

    private PositionObtainer(Context context) {
        // The application context is kept so the long-lived singleton does not hold an activity.
        _context = context.getApplicationContext();
        // Both values are persisted under fixed keys, defaulting to null and false.
        _lastApprovedLocation = new PersistentSerializable<>(_context, "PositionObtainer.lastAcceptedPosition", null);
        _lastApprovedLocationGood = new PersistentBoolean(_context, "PositionObtainer.lastApprovedLocationGood", false);
    }

    public enum ProviderStatus {
        NotPresent,
        Disabled,
        Enabled
    }

    /**
     * Separates a provider absent from the device from one present but switched off.
     */
    private static ProviderStatus providerStatus(Context context, String name) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm.getAllProviders().contains(name))
            if (lm.isProviderEnabled(name))
                return ProviderStatus.Enabled;
            else
                return ProviderStatus.Disabled;
        return ProviderStatus.NotPresent;
    }

    public Operation requestPosition(int timeoutInSeconds) {
        return requestPosition(null, null, timeoutInSeconds);
    }

    /**
     * Receiver and onTimeout may be null. The returned operation ends on an accepted fix, on
     * timeout, or when the caller terminates it.
     */
    public Operation requestPosition(Receiver<com.evsania.domain.Location> positionReceiver, Runnable onTimeout, int timeoutInSeconds) {
        onRequestAdded();
        if (positionReceiver != null)
            _receivers.add(positionReceiver);
        SimpleOperation op = new SimpleOperation();
        _operations.add(op);
        // Undoes this request's registration whichever way the operation ends; when the count
        // reaches zero updates stop.
        op.endedEvent().subscribe(() -> {
            if (positionReceiver != null)
                _receivers.remove(positionReceiver);
            _operations.remove(op);
            onRequestRemoved();
            _positionRequestEvent.run(); //Position requested state changed
        });
        // Converts seconds to milliseconds, e.g. 30 gives 30000.
        Operation timeoutOperation = new TimerOperation(timeoutInSeconds * 1000, () -> {
            // A usable but not accepted candidate, e.g. accuracy 80, goes only to this caller;
            // other requests keep waiting.
            if (isGood(_candidateLocation)) {
                Logger.i("PositionObtainer", timeTag() + " timing out with last candidate.");
                //position successfully got
                if (positionReceiver != null)
                    positionReceiver.receive(createLocation(_candidateLocation));
            } else {
                Logger.i("PositionObtainer", timeTag() + " timing out without location.");
                // The stored location itself stays; only its good flag is cleared.
                _lastApprovedLocationGood.set(false);
                if (onTimeout != null)
                    onTimeout.run();
            }
            // Terminating fires endedEvent, which unregisters this request.
            op.terminate();
        });
        // If the operation ends first, the timer is cancelled so its callback cannot fire
        // afterwards.
        op.endedEvent().subscribe(timeoutOperation::terminate);
        return op;
    }


    //
    //-------- Internals
    //

    private Context _context;

    /**
     * Open requests; provider updates run while this is above zero.
     */
    private int _requestsCount;

    /**
     * Millisecond time updates started, 0 when stopped; used only in log tags.
     */
    private long _requestStartTime;

    /**
     * Best fix since updates last started.
     */
    private Location _candidateLocation;

    private List<Operation> _operations = new ArrayList<>();
    private List<Receiver<com.evsania.domain.Location>> _receivers = new ArrayList<>();

    private static boolean isGood(Location location) {
        return location != null && location.hasAccuracy() && location.getAccuracy() < ACCURACY_TO_DROP;
    }

    private static boolean isGoodEnought(Location location) {
        return isGood(location) && location.getAccuracy() < ACCURACY_TO_ACCEPT;
    }

    /**
     * Ties favour the newer fix: base 40 and candidate 40 replaces, candidate 50 keeps the base. A
     * missing or unusable base is replaced by any usable candidate.
     */
    private static boolean isBetter(Location base, Location candidate) {
        if (base != null && isGood(base))
            return isGood(candidate) && base.getAccuracy() >= candidate.getAccuracy();
        else
            return isGood(candidate);
    }

    /**
     * Only fixes are handled; provider state callbacks do nothing.
     */
    private LocationListener _locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Counts satellites by iterating the current GPS status and takes the fix's own time. Every
     * call, including the timeout path, overwrites the stored location, sets its good flag and
     * fires the request event.
     */
    private com.evsania.domain.Location createLocation(Location location) {
        LocationManager lm = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        GpsStatus status = lm.getGpsStatus(null);
        int count = 0;
        for (GpsSatellite satellite: status.getSatellites())
            count++;
        com.evsania.domain.Location loc = new com.evsania.domain.Location(
                location.getLatitude(),
                location.getLongitude(),
                count,
                status.getMaxSatellites(),
                new Date(location.getTime())
        );
        _lastApprovedLocation.set(loc);
        _lastApprovedLocationGood.set(true);
        //TODO: generate less events
        _positionRequestEvent.run();
        return loc;
    }

    /**
     * Get last position got by this singleton or null if none was got.
     */
    public com.evsania.domain.Location lastLocation() {
        return _lastApprovedLocation.get();
    }

    public boolean lastApprovedLocationGood() {
        return _lastApprovedLocationGood.get();
    }

    private void onLocation(Location location) {
        Logger.d(getClass().getSimpleName(), "got location");
        // A fix that is not better is dropped, but the existing candidate is still checked below.
        if (isBetter(_candidateLocation, location)) {
            Logger.i("PositionObtainer", timeTag() + " Candidate location: accuracy: " + location.getAccuracy());
            _candidateLocation = location;
        }
        if (isGoodEnought(_candidateLocation)) {
            Logger.i("PositionObtainer", timeTag() + "Accepting last candidate location");
            com.evsania.domain.Location result = createLocation(_candidateLocation);
            {
                // Copied because terminating operations removes their receivers from the list
                // being delivered to.
                List<Receiver<com.evsania.domain.Location>> receivers = new ArrayList<>(_receivers);
                for (Receiver<com.evsania.domain.Location> receiver: receivers)
                    receiver.receive(result);
            }
            {
                // Each terminate removes the operation from _operations through its ended handler,
                // so the loop runs over a copy.
                List<Operation> ops = new ArrayList<>(_operations);
                for (Operation op: ops)
                    op.terminate();
            }
        }
    }

    /**
     * Only the change from zero to one open request starts the providers.
     */
    private void onRequestAdded() {
        boolean wasFirst = _requestsCount == 0;
        _requestsCount++;

        if (wasFirst) {
            startPositionRequest();
            _positionRequestEvent.run(); //Position requested state changed
        }
    }

    private void onRequestRemoved() {
        boolean wasActive = _requestsCount > 0;
        _requestsCount--;

        // Only the change from one to zero stops the providers.
        if (wasActive && _requestsCount == 0) {
            stopPositionRequest();
            _positionRequestEvent.run(); //Position requested state changed
        }
    }

    public boolean isRequestingNow() {
        return _requestsCount > 0;
    }

    /**
     * Fires when requesting starts or stops and whenever a location is created.
     */
    private RunnableSubscription _positionRequestEvent = new RunnableSubscription();

    public Subscription<Runnable> positionRequestEvent() {
        return _positionRequestEvent;
    }

    private void startPositionRequest() {
        // Cleared so a fix from an earlier session cannot be accepted or delivered.
        _candidateLocation = null;
        _requestStartTime = System.currentTimeMillis();
        // Both providers feed the same listener; a missing or disabled provider is skipped, and
        // with neither enabled requests can only end by timeout.
        requestLocationUpdates(_context, LocationManager.GPS_PROVIDER, _locationListener);
        requestLocationUpdates(_context, LocationManager.NETWORK_PROVIDER, _locationListener);
    }

    private void stopPositionRequest() {
        _requestStartTime = 0;
        //Stop location updates.
        LocationManager lm = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
        // Unregisters the listener from both providers at once.
        lm.removeUpdates(_locationListener);
    }
    private String timeTag() {
        String s;
        // E.g. updates started 1500 ms ago gives "Request time: 1500:".
        if (_requestStartTime > 0) {
            long timeOfRequest = System.currentTimeMillis() - _requestStartTime;
            s = "Request time: " + timeOfRequest + ":";
        }
        else {
            s = "Not in request: ";
        }
        return s;
    }
    private void requestLocationUpdates(Context context, String provider, LocationListener locationListener) {
        if (providerStatus(context, provider) == ProviderStatus.Enabled) {
            LocationManager lm = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
            // Zero minimum time and distance ask for every update the provider produces.
            lm.requestLocationUpdates(provider, 0, 0, locationListener);
        }
    }
}
