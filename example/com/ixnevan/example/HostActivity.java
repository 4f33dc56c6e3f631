package com.ixnevan.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ixnevan.sdk.screensharing.api.TVCreationError;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCallback;
import com.ixnevan.sdk.screensharing.api.TVSessionConfiguration;
import com.ixnevan.sdk.screensharing.api.TVSessionCreationCallback;
import com.ixnevan.sdk.screensharing.api.TVSessionError;
import com.ixnevan.sdk.screensharing.internal.ScreenSharingManager;

/**
 * The example host app: asks the SDK for a session with its SDK token (extra "token") and starts it
 * with a configuration id (extra "configId") or else a session code (extra "sessionCode").
 */
public class HostActivity extends Activity {
    static final String TAG = "HostActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String configId = getIntent().getStringExtra("configId");
        // With no "sessionCode" extra the code is 0; it is used only when "configId" is absent.
        final int sessionCode = getIntent().getIntExtra("sessionCode", 0);
        // A missing "token" extra is passed on as null.
        ScreenSharingManager.getInstance().createSession(this, getIntent().getStringExtra("token"),
                new TVSessionCreationCallback() {
                    @Override
                    public void onTVSessionCreationSuccess(TVSession session) {
                        Log.i(TAG, "session created");
                        // Set before start, so the callback is in place for any end or error that
                        // follows.
                        session.setTVSessionCallback(new TVSessionCallback() {
                            @Override
                            public void onTVSessionEnd() {
                                Log.i(TAG, "session ended");
                            }

                            @Override
                            public void onTVSessionError(TVSessionError error) {
                                Log.i(TAG, "session error " + error);
                            }
                        });
                        TVSessionConfiguration.Builder configuration = new TVSessionConfiguration.Builder();
                        // A config id takes precedence over the session code. Name and description
                        // are set only on this path, so on the other path they stay empty strings.
                        if (configId != null) {
                            configuration.setConfigId(configId).setSessionCodeName("Example host").setDescription("Help with the example");
                        } else {
                            configuration.setSessionCode(sessionCode);
                        }
                        session.start(configuration.build());
                    }

                    @Override
                    public void onTVSessionCreationFailed(TVCreationError error) {
                        Log.i(TAG, "session creation failed: " + error);
                    }
                });
    }
}
