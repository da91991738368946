/*
 * Passes each JavaScript message name and payload unchanged to the callback of the target library
 * instance.
 */
package com.landenex.android.lib;

class JsMessageBridge implements JsMessageListener
{
  final landenexLib lib;

  JsMessageBridge(landenexLib owner, landenexLib target)
  {
    lib = target;
  }

  @Override
  public void onJsMessage(final String name, final String message) {
    lib.callback.onJsMessage(name, message);
  }
}
