/*
 * Subclass of BenchmarkResult that adds no fields or methods.
 */
package com.miraria.globalmessenger.model.whisper_bootstrap;

import app.messenger.BenchmarkResult;

public class WhisperWriteModel extends BenchmarkResult {
}
