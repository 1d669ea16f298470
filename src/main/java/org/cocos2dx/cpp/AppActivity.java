/*
 * Adds nothing to Cocos2dxActivity, so it behaves exactly as the engine's activity does.
 */
package org.cocos2dx.cpp;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
}
