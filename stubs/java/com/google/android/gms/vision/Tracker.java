// Stand-in for com.google.android.gms.vision.Tracker (play-services-vision), which no reachable
// registry serves: the type only, as the project's models store it.
package com.google.android.gms.vision;

public class Tracker<T> {
}
