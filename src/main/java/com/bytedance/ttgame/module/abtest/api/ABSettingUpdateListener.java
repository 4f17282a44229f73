/*
 * A game's callback. The tests expect only the last one registered to be called, once per
 * registration.
 */
package com.bytedance.ttgame.module.abtest.api;

/**
 * Told once the settings, and so the experiment values, have been updated.
 */
public interface ABSettingUpdateListener {

    void onSettingUpdate();
}
