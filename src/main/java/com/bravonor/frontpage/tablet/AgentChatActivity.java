package com.bravonor.frontpage.tablet;

import android.app.Activity;

// pending: Front page, its widget and the launcher shell
public final class AgentChatActivity extends Activity {
}
