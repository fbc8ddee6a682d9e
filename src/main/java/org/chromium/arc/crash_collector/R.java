package org.chromium.arc.crash_collector;

public final class R {}
