/*
 * Offers one static factory for the operation that binds to EvsaniaService, so callers supply only
 * a context and a receiver for the bound interface.
 */
package com.evsania.s4h.dispatch;

import android.content.Context;

import com.welrotec.mdtlib.functional.Receiver;
import com.welrotec.mdtlib.service.ConnectServiceOperation;
import com.evsania.s4h.service.EvsaniaService;
import com.evsania.s4h.service.EvsaniaServiceInterface;

public class Services {
    /**
     * Builds the bind operation for EvsaniaService; onBindResultFunc receives the bound service
     * interface.
     */
    public static ConnectServiceOperation<EvsaniaServiceInterface> connectService(Context context,
                                                                                          Receiver<EvsaniaServiceInterface> onBindResultFunc) {
        // A new operation is built on every call, with the service class fixed here.
        return new ConnectServiceOperation<>(context, EvsaniaService.class, onBindResultFunc);
    }
}
