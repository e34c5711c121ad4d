/*
 * Calls the zoom, exposure and live video bitrate setters on a GenericCamera2 with fixed values.
 */
package id.web.aerostream.mobile

import com.pedro.library.generic.GenericCamera2

fun test(cam: GenericCamera2) {
    cam.setZoom(2f)
    cam.setExposure(5)
    cam.setVideoBitrateOnFly(5000)
}
