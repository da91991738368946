/*
 * Empty marker type; SocialLoginHelper casts every implementation to landenexLib.LoginHostImpl.
 */
package com.landenex.android.lib;

interface LoginHost
{

}
