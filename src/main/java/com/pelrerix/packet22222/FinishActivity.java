package com.pelrerix.packet22222;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// The last screen: tells the user that the world is installed.
public class FinishActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first view of this layout must be a TextView showing R.string.finish, because
        // MainActivityTest reads it.
        setContentView(R.layout.activity_finish);
    }
}
