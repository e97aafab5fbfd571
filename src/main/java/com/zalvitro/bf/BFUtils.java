/*
 * Opens a fixed web address in the external browser through the running BFActivity instance, after
 * printing a marker line.
 */
package com.zalvitro.bf;

import android.content.Intent;
import android.net.Uri;

public class BFUtils {
        public static void openWeb(){
                System.out.println("--------JNI-------");
                Uri uri = Uri.parse("http://www.baidu.com");  
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
                BFActivity.getInstance().startActivity(intent);  
        }

}
