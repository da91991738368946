/*
 * Sends JavaScript console output from the user-center WebView to landenexLog as text, line number
 * and source, logged at the level matching the console level. The dialog argument is not stored.
 */
package com.landenex.android.lib;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.landenex.android.share.utils.landenexLog;

class WebConsoleChromeClient extends WebChromeClient
{
  WebConsoleChromeClient(landenexUserCenterDialog dialog)
  {
  }

  @Override
  public boolean onConsoleMessage(ConsoleMessage message)
  {
    boolean handled = super.onConsoleMessage(message);
    // A message already consumed by the default handler is not logged again.
    if (handled)
      return true;

    StringBuilder strbuilder = new StringBuilder();
    strbuilder.append("[Web Console]");
    strbuilder.append(message.message());
    strbuilder.append(" line:");
    strbuilder.append(message.lineNumber());
    strbuilder.append(" source:");
    strbuilder.append(message.sourceId());

    ConsoleMessage.MessageLevel level = message.messageLevel();
    switch (level) {
    case TIP:
      landenexLog.v(strbuilder.toString());
      break;
    case LOG:
      landenexLog.i(strbuilder.toString());
      break;
    case WARNING:
      landenexLog.w(strbuilder.toString());
      break;
    case ERROR:
      landenexLog.e(strbuilder.toString());
      break;
    case DEBUG:
      landenexLog.d(strbuilder.toString());
      break;
    }
    // Returning true marks every message as handled, so the WebView does not also write it to the
    // system log.
    return true;
  }
}
