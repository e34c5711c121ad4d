/*
 * Declares a top-level function with no parameters whose body does nothing.
 */
package id.web.aerostream.mobile

fun testClassAvailability() {
}
