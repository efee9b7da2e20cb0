// Stand-in for the outside maglibs library, which no registry serves: puts on the web view, as "Proxy",
// the few MAG set-top-box calls the portal uses, each handed on to the OnServerCommand.
package com.iptvapp.maglibs;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class StalkerAPICall {
    final OnServerCommand command;
    final String mac;
    int topWin;

    public StalkerAPICall(OnServerCommand command, String user, String pass, String mac, WebView webView) {
        this.command = command;
        this.mac = mac;
        webView.addJavascriptInterface(new Proxy(), "Proxy");
    }

    class Proxy {
        @JavascriptInterface
        public void Play(String url) {
            command.Play(url, topWin);
        }

        @JavascriptInterface
        public void SetTopWin(int win) {
            topWin = win;
        }

        @JavascriptInterface
        public void Pause() {
            command.Pause();
        }

        @JavascriptInterface
        public void Continue() {
            command.ContinuePlay();
        }

        @JavascriptInterface
        public void Stop() {
            command.Stop();
        }

        @JavascriptInterface
        public void SetViewport(int xsize, int ysize, int x, int y) {
            command.SetPlayingWindow(xsize, ysize, x, y);
        }

        @JavascriptInterface
        public void SetPIG(int state, int scale, int x, int y) {
            if (state == 1) {
                command.SetFullScreen();
            } else if (state == 0) {
                command.SetPreviewWindow();
            }
        }

        @JavascriptInterface
        public void ExecAction(String action) {
            if (action.equals("graphicres 1920")) {
                command.ExecAction(1080);
            } else if (action.equals("graphicres 1280")) {
                command.ExecAction(720);
            } else if (action.equals("graphicres 720")) {
                command.ExecAction(576);
            }
        }

        @JavascriptInterface
        public String GetDeviceMacAddress() {
            return mac;
        }

        @JavascriptInterface
        public void ShowMacDialog() {
            command.ShowMacDialog();
        }
    }
}
