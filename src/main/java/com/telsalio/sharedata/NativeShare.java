/*
 * Builds a share intent carrying a subject, body text and optionally one file, then opens the
 * system chooser so the user picks the receiving app.
 */
package com.telsalio.sharedata;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

public class NativeShare {
    public void shareData(String body, String subject, String filePath, String mime, String authorities, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A null or empty mime falls back to plain text.
        if (!TextUtils.isEmpty(mime))
            intent.setType(mime);
        else
            intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);

        if(filePath!=null && !TextUtils.isEmpty(filePath)){
            Uri uri;
            // From Android 6.0 the file is exposed as a FileProvider content URI, which needs
            // authorities to match a declared provider; older versions send a raw file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                uri = FileProvider.getUriForFile(context, authorities, new File(filePath));
            } else {
                uri = Uri.fromFile(new File(filePath));
            }
            if (!TextUtils.isEmpty(mime))
                intent.setType(mime);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the chosen app read the attached URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(Intent.createChooser(intent, authorities));
    }

}
