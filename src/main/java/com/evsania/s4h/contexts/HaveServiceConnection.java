/*
 * Exposes the service interface an implementer holds to code that needs it.
 */
package com.evsania.s4h.contexts;

import com.evsania.s4h.service.EvsaniaServiceInterface;

public interface HaveServiceConnection {
    EvsaniaServiceInterface service();
}
