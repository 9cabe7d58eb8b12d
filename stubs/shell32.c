/*
 * Stand-in for the Windows library shell32, which Main registers through JNA.
 * It holds only the function Main calls; on Linux there is no taskbar
 * AppUserModelID to set, so it reports success (S_OK = 0).
 */
long SetCurrentProcessExplicitAppUserModelID(const void *appID) {
    (void) appID;
    return 0;
}
