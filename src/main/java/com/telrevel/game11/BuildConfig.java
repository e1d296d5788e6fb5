package com.telrevel.game11;

public final class BuildConfig {
	public static final boolean DEBUG = Boolean.parseBoolean("true");
}
