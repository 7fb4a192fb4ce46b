/*
 * Stand-in for the native library bbbdraw1.3 that application and FlutterLantalixPenPlugin load
 * with System.loadLibrary. No Java method of the project is native, so the library only needs to
 * load: it defines nothing beyond this marker.
 */
int bbbdraw_stand_in = 1;
