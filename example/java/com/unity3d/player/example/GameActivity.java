package com.unity3d.player.example;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.helpers.share.ShareHelper;

/**
 * Stands in for the Unity game's Activity (Unity itself is not rebuilt): it forwards onResume and
 * onActivityResult to the ShareHelper that the game's scripts created, as ShareHelper asks.
 */
public class GameActivity extends Activity {
    public ShareHelper shareHelper;

    @Override
    protected void onResume() {
        super.onResume();
        if (shareHelper != null) {
            shareHelper.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareHelper != null) {
            shareHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
}
