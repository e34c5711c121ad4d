// Stand-in for the RootEncoder library (not served here); all behaviour is in Camera2Base.
package com.pedro.library.srt

import android.view.SurfaceView
import com.pedro.common.ConnectChecker
import com.pedro.library.base.Camera2Base

class SrtCamera2(surfaceView: SurfaceView, connectChecker: ConnectChecker) : Camera2Base(surfaceView, connectChecker)
