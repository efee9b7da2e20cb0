// Stand-in for the outside maglibs library, which no registry serves: the callbacks by which the
// set-top-box API (StalkerAPICall) hands the portal's calls on to the activity.
package com.iptvapp.maglibs;

public interface OnServerCommand {
    void Play(String playingUri, int topwin);

    void Pause();

    void ContinuePlay();

    void Stop();

    void SetPlayingWindow(int xsize, int ysize, int x, int y);

    void SetFullScreen();

    void SetPreviewWindow();

    void ExecAction(int height);

    void ShowMacDialog();
}
