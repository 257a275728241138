package com.valdefen

/**
 * Robolectric creates this in place of the manifest's MainApplication (its Test prefix). Under
 * Robolectric the ApplicationInfo has no nativeLibraryDir, on which SoLoader.init fails.
 */
class TestMainApplication : MainApplication() {
  override fun onCreate() {
    applicationInfo.nativeLibraryDir = cacheDir.path
    super.onCreate()
  }
}
