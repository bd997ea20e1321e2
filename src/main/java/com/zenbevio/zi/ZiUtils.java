/*
 * Exposes a static init taking a Context; its body does nothing.
 */
package com.zenbevio.zi;

import android.content.Context;

public class ZiUtils {
    public static void init(Context context) {}
}
