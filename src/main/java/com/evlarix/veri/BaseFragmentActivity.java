package com.evlarix.veri;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens shown before or outside a user's session (start, onboarding, upgrade, legal).
 */
public class BaseFragmentActivity extends AppCompatActivity {
}
