/*
 * Turns the calls recorded in ShadowIAP.callbacks into strings for assertEquals, draining the
 * record on each call.
 */
package com.rennoto.plugin.iap;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Reads what the native-side stand-in recorded: one line a callback, a product as id=price. */
public class Callbacks {
    public static List<String> received() {
        // Runs work queued on the main looper first, so callbacks posted there are recorded before
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> lines = new ArrayList<>();
        for (List<Object> callback : ShadowIAP.callbacks) {
            StringBuilder line = new StringBuilder();
            for (Object argument : callback) {
                if (line.length() > 0) line.append(' ');
                if (argument instanceof Product[]) {
                    // Arguments 2 and [coins, gems] give '2 coins=$0.99;gems=$1.99;', each product
                    // followed by ';'.
                    for (Product product : (Product[]) argument) line.append(text(product)).append(';');
                } else {
                    line.append(argument instanceof Product ? text((Product) argument) : argument);
                }
            }
            lines.add(line.toString());
        }
        // Clearing makes each call return only what arrived since the last one.
        ShadowIAP.callbacks.clear();
        return lines;
    }

    private static String text(Product product) {
        return product == null ? "null" : product.getId() + "=" + product.getPrice();
    }
}
