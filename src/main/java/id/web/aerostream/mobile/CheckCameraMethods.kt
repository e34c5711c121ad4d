/*
 * Uses reflection to print every public Camera2Base method whose lowercased name contains zoom,
 * exposure or bitrate, with its parameter types.
 */
package id.web.aerostream.mobile

import com.pedro.library.base.Camera2Base

fun checkCameraMethods() {
    val methods = Camera2Base::class.java.methods
    for (m in methods) {
        if (m.name.lowercase().contains("zoom") || m.name.lowercase().contains("exposure") || m.name.lowercase().contains("bitrate")) {
            println("Method found: ${m.name} - ${m.parameterTypes.joinToString { it.name }}")
        }
    }
}
