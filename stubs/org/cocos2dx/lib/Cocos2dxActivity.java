// Stand-in for the Cocos2d-x host activity (Cocos2d-x game engine): a plain Activity with no
// engine view, so AppActivity's own life-cycle code runs. The engine's native library is not
// loaded here: Robolectric stands in for it (instrumentedPackages in
// src/test/resources/robolectric.properties).
package org.cocos2dx.lib;

import android.app.Activity;

public abstract class Cocos2dxActivity extends Activity {
}
