/*
 * Shows the crash layout with two buttons. One sends the problem report through AppUtils with this
 * activity as the context; the other just finishes the screen.
 */
package eu.alvavan.common.android.ui.exception;

import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.util.AppUtils;

import eu.alvavan.zonescan.install.R;

/**
 * Crash screen, started after an uncaught exception: it offers the problem report (which attaches
 * the log that holds the exception) and closes.
 */
public class ExceptionHandlerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_handler);

        Button report = findViewById(R.id.bSendProblemReport);
        report.setOnClickListener(v -> AppUtils.sendProblemReport(this));
        Button close = findViewById(R.id.bCloseCrashScreen);
        // finish closes only this activity; the process keeps running.
        close.setOnClickListener(v -> finish());
    }
}
