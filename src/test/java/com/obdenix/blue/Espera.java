package com.obdenix.blue;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds: the app's work goes on in its own threads. */
class Espera {
    static void hasta(String que, Callable<Boolean> condicion) throws Exception {
        long limite = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < limite) {
            ShadowLooper.idleMainLooper();
            if (condicion.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("Sin " + que, condicion.call());
    }
}
