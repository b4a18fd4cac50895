/*
 * Stand-in for Qt's QtSurface: the surface the native Qt UI draws on, which is not in this
 * repository. The player code only looks for it inside the QtLayout.
 */
package org.qtproject.qt5.android;

import android.content.Context;
import android.view.SurfaceView;

public class QtSurface extends SurfaceView {
    public QtSurface(Context context) {
        super(context);
    }
}
