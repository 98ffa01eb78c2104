/*
 * Adds no members, so it runs CameraActivity's capture flow unchanged.
 */
package com.quasarix.otoreport;

public class Camera2Activity extends CameraActivity {
}
