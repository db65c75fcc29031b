// Stand-in for Fabric's Kit (io.fabric.sdk.android, not served): the common type of the kits that
// Fabric.with starts. A kit gets onInit once Fabric has been started with it.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    /** Called by Fabric.with for every kit it is given, in the order given. */
    protected void onInit(Context context) {
    }
}
