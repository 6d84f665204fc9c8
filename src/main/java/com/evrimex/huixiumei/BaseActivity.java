/*
 * Gives every activity in the app a common AppCompat base class.
 */
package com.evrimex.huixiumei;

import android.support.v7.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
