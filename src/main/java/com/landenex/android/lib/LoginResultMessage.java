/*
 * Builds the JSON text of a login result for the page's otherLoginResult handler, made of a fixed
 * handlerName, the login type, a message and an optional flat string map.
 */
package com.landenex.android.lib;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

class LoginResultMessage{
    public String loginType;
    public String message;
    public Hashtable<String, String> data;

    @Override
    public String toString() {
        StringBuilder strbuilder = new StringBuilder();
        strbuilder.append("{");
        strbuilder.append("\"handlerName\":\"otherLoginResult\",");
        strbuilder.append("\"loginType\":" + "\""+ loginType + "\""+",");
        strbuilder.append("\"message\":" + "\""+ message + "\"");
        // When data is null the data key is left out, giving for example
        // {"handlerName":"otherLoginResult","loginType":"google","message":"x"}.
        if(data != null) {
            strbuilder.append(",").append("\"data\":{");
            int index = 0;
            // length is the last index. With two entries, the first is followed by a comma; the
            // second, at index 1, closes the inner object and ends the loop.
            int length = data.size() - 1;

            Iterator<Map.Entry<String, String>> iterator = data.entrySet().iterator();
            while(true) {
                Map.Entry<String, String> elem = iterator.next();
                strbuilder.append("\"" + elem.getKey() + "\":\"" + elem.getValue() + "\"");
                if (index == length) {
                    strbuilder.append("}");
                    break;
                } else {
                    index++;
                    strbuilder.append(",");
                }
            }
        }
        strbuilder.append("}");
        return strbuilder.toString();
    }
}
