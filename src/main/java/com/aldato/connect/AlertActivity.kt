package com.aldato.connect

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

/** The alert screen for a calendar event that is about to start. */
class AlertActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert)
        findViewById<TextView>(R.id.alert_title).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.alert_body).text = intent.getStringExtra("time")
        findViewById<Button>(R.id.alert_ok).setOnClickListener { finish() }
    }
}
