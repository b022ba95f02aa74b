// Stand-in for Flutter's engine: it only holds the Dart executor, whose messenger carries the channels.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Built without a Context, unlike Flutter's engine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
