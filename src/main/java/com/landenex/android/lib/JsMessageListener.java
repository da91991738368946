/*
 * Package-private alias of the shared JS message callback that adds no methods.
 */
package com.landenex.android.lib;

import com.landenex.android.share.callback.JsMessageCallback;

interface JsMessageListener extends JsMessageCallback
{

}
