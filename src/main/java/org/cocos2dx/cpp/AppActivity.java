package org.cocos2dx.cpp;

import com.galvotor.slope.Cocos2dxMyActivity;

/**
 * The launcher activity.
 */
public class AppActivity extends Cocos2dxMyActivity {
}
