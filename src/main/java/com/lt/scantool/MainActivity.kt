/*
 * Hosts the Flutter UI and, once the engine is configured, adds the share and OCR plugins so their
 * method channels exist before Dart calls them.
 */
package com.lt.scantool

import com.lt.scantool.plugin.OcrPlugin
import com.lt.scantool.plugin.RedBookPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(RedBookPlugin())
        flutterEngine.plugins.add(OcrPlugin())
    }
}
